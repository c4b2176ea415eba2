/*
 * Supplies each cache entry with a usage object that counts read and write holds: acquire raises
 * the matching count, release lowers it but not below zero, and the entry counts as in use while
 * either count is positive. The tracker holds its storage and its listener through weak
 * references, so neither is kept reachable by the tracker.
 */
package com.talrania.android.utils.cache.usage;

import com.talrania.android.utils.cmis.document.CmisEntry;
import com.talrania.android.utils.cmis.document.CmisStorage;
import com.talrania.android.utils.job.Job;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;

public class DefaultUsageTracker implements UsageTracker
{
   protected WeakReference<CmisStorage> cache;
   /**
    * Null until setListener runs; getListener checks for that and also yields null once the
    * listener has been collected.
    */
   protected WeakReference<Listener>    listener = null;
   /**
    * Holds -1 until setLastTouched stores a timestamp.
    */
   protected long                       lastTouched = -1;

   public DefaultUsageTracker(CmisStorage cache)
   {
      super();
      this.cache = new WeakReference<CmisStorage>(cache);
   }

   @Override
   public Usage createUsage(CmisEntry entry, long timestamp)
   {
      // Each call builds a new counter with both counts at zero, so isInUse stays false until
      // acquire is called.
      return new CountingUsage(entry);
   }

   @Override
   public Listener getListener()
   {
      return listener == null ? null : listener.get();
   }

   @Override
   public void expire(long timestamp)
   {

   }

   @Override
   public void setListener(Listener listener)
   {
      this.listener = new WeakReference<Listener>(listener);
   }

   @Override
   public void onUpdate(Job job, long timestamp)
   {

   }

   @Override
   public boolean handleError(Throwable t)
   {
      return false;
   }

   @Override
   public boolean isRetryable(boolean forFiles)
   {
      return true;
   }

   @Override
   public LoadState findState(CmisEntry entry, long timestamp)
   {
      return null;
   }

   @Override
   public List<Usage> getUsages(boolean inUseOnly)
   {
      return null;
   }

   @Override
   public void setLastTouched(long timestamp)
   {
      this.lastTouched = timestamp;
   }

   /**
    * Reads and writes are counted independently; nothing here stops a write hold from being taken
    * while reads are held.
    */
   private static class CountingUsage implements Usage
   {
      private final CmisEntry entry;
      private int readCount = 0, writeCount = 0;

      private CountingUsage(CmisEntry entry)
      {
         this.entry = entry;
      }

      @Override
      public int process(Map<String,String> options)
      {
         return 0;
      }

      @Override
      public void reset(long timestamp)
      {
         this.readCount  = this.writeCount = 0;
      }

      @Override
      public void acquire(boolean write, long timestamp)
      {
         if (write)
            ++writeCount;
         else
            ++readCount;
      }

      @Override
      public boolean isInUse()
      {
         return readCount > 0 || writeCount > 0;
      }

      @Override
      public void release(boolean write, long timestamp)
      {
         if (write)
         {
            // The clamp keeps an unmatched release from going negative: releasing a fresh usage
            // leaves the count at 0, so a single later acquire still makes the entry in use.
            --writeCount;
            if (writeCount < 0)
               writeCount = 0;
         }
         else
         {
            --readCount;
            if (readCount < 0)
               readCount = 0;
         }
      }

      @Override
      public boolean isWriteHeld()
      {
         return writeCount > 0;
      }

      @Override
      public CmisEntry getEntry()
      {
         return this.entry;
      }
   }
}
