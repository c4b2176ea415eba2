/*
 * Parses a CMIS Atom feed for one collection into its child entries through SAX-style begin and
 * end callbacks. Each entry element gets a new entry, or the collection itself when nested. A
 * finished entry is merged into a known entry with the same id, given a usage from the root
 * store's tracker, and appended to a working list, which replaces the collection's children when
 * the feed ends. loadPage fills that list from entries already held instead.
 */
package com.talrania.android.utils.cmis.atom;

import com.talrania.android.utils.cmis.document.CmisEntry;
import com.talrania.android.utils.cmis.document.CmisItem;
import com.talrania.android.utils.cmis.document.CmisStorage;
import com.talrania.android.utils.xml.XmlElementHandler;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.xml.sax.Attributes;

public class CollectionParser extends CmisEntryParser
{
   protected CmisItem       collection;
   private   List<CmisEntry> entries;
   /**
    * Working list that is copied to the collection at feed end; it must be an ArrayList because
    * setNumItems pre-sizes it.
    */
   private   ArrayList<CmisEntry> cachedEntries;
   private boolean checkModified = false, 
                   includeEntries = true,
                   pendingLoad = true,
                   nested = false;
   private String currentName = null;

   public CollectionParser(CmisStorage cache, CmisItem collection, long retrieved)
   {
      super(cache, collection, retrieved);

      setCollection(collection);
      setEntries(collection.getChildren());
      // A negative sum, from a negative count or int overflow, is clamped to 0 because ArrayList
      // rejects a negative capacity.
      int initialCapacity = collection.getChildCount() + cache.getMaxItems();
      if (initialCapacity < 0)
        initialCapacity = 0;

      setCachedEntries(new ArrayList<CmisEntry>(initialCapacity));
   }

   private void        setEntries(List<CmisEntry> entries)       { this.entries = entries == null ? new ArrayList<CmisEntry>(30) : entries; }
   private void        setCachedEntries(List<CmisEntry> entries) { this.cachedEntries = entries == null ? new ArrayList<CmisEntry>(this.getBuilder().getMaxItems()) : (ArrayList<CmisEntry>) entries; }

   private List<CmisEntry>  getEntries()       { return this.entries; }
   private List<CmisEntry> getCachedEntries() { return this.cachedEntries; }

   @Override
   protected CmisEntry resolveEntry(CmisEntry entry)
   {
      // On a match, the known instance is given the parsed data through copyFrom and is returned
      // in place of the parsed one; with no match, the parsed entry is kept.
      CmisEntry cached = findEntry(entry.getId2());
      if (cached != null)
      {
         cached.copyFrom(entry);
         entry = cached;
      }
      return entry;
   }

   public void loadPage(int page)
   {
      int maxItems = getBuilder().getMaxItems();
      // A page is served from memory only when enough entries exist: with maxItems 25 and page 2,
      // at least 50 are needed, and the first 50 are copied into a list sized for 75. If neither
      // this list nor the collection's current children is long enough, nothing changes and
      // pendingLoad stays set.
      if (getEntries() != null && getEntries().size() >= page * maxItems)
      {
         setCachedEntries(new ArrayList<CmisEntry>(Math.max(0, (page+1) * maxItems)));
         for (int i=0; i<page*maxItems; i++)
           getCachedEntries().add(getEntries().get(i));

         getCollection().setDirty(false);
         pendingLoad = false;
      }
      else
      {
         List collectionEntries = getCollection().getChildren();
         if (collectionEntries != null && collectionEntries.size() >= page * maxItems)
         {
            setCachedEntries(new ArrayList<CmisEntry>(Math.max(0, (page+1) * maxItems)));
            for (int i=0; i<page*maxItems; i++)
               ((List) getCachedEntries()).add(collectionEntries.get(i));

            getCollection().setDirty(false);
            pendingLoad = false;
         }
      }
   }

   public void setCollection(CmisItem collection)
   {
      this.collection = collection;
   }

   @Override
   protected void applyModifiedDate(Date date)
   {
       // With checking on, a server date strictly later than the loaded collection's stored date
       // aborts the parse: a stored 10:00 against a reported 10:05 throws, while an equal date
       // passes.
       if (this.checkModified && entry == this.getCollection() && this.getCollection().isLoaded() &&
              this.getCollection().getModifiedDate() != null && date.after(this.getCollection().getModifiedDate()))
          throw new IllegalStateException("Directory has been modified");

      super.applyModifiedDate(date);
   }

   /**
    * When set, entries are parsed into the collection itself.
    */
   public void ensureFolderEntry(boolean folderEntry)
   {
      this.nested = folderEntry;
   }

   public void configure(boolean checkModified, boolean includeEntries)
   {
      this.checkModified = checkModified;
      this.includeEntries = includeEntries;
   }

   public CmisItem getCollection()
   {
      return this.collection;
   }

   @Override
   public XmlElementHandler beginElement(String qName, Attributes atts)
   {
      XmlElementHandler handler = null;

      // Collection markup only sets currentName. The entry element chooses the target, or clears
      // it when entries are excluded, so the children of that entry are not delegated.
      if (qNameMatches(qName, "collection"))
        this.currentName = "collection";
      else if (qNameMatches(qName,"entry"))
      {
         if (this.includeEntries)
         {
            if (this.isNested())
               entry = this.getCollection();
            else
               entry = new CmisEntry(this.getCollection().getWorkspaceId());
         }
         else
           entry = null;
      }
      else if (   qNameMatches(qName,"author") || 
              (entry != null && entry != this.getCollection()) || this.isNested())
         handler = super.beginElement(qName,atts);

      return handler;
   }

   @Override
   protected void setNumItems(int numItems)
   {
      super.setNumItems(numItems);

      if (entry == this.getCollection())
      {
         // Optimize the capacity
         ((ArrayList)getCachedEntries()).ensureCapacity(numItems);
      }
   }

   public boolean isPendingLoad()
   {
      return pendingLoad;
   }

   public boolean isNested()
   {
      return this.nested;
   }

   public void markDirty()
   {
      getCollection().setDirty(true);
   }

   protected CmisEntry findEntry(String itemKey)
   {
      CmisEntry cached = null;

      // Nested parsing always merges into the collection. A null or root key finds nothing;
      // otherwise the first entry with that id wins, and the builder lookup is tried only after
      // that.
      if (this.isNested())
         cached = this.getCollection();
      else
      {
         if (itemKey != null && !itemKey.equals("root"))
         {
            for (CmisEntry ce : this.getEntries())
            {
               if (ce.getId2() != null && ce.getId2().equals(itemKey))
               {
                  cached = ce;
                  break;
               }
            }

            if (cached == null)
               cached = this.builder.findById(itemKey);
         }
      }

      return cached;
   }

   @Override
   public boolean endsElement(String qName)
   {
      if (this.currentName != null && qNameMatches(qName, "collection"))
      {
         this.currentName = null;
      }
      else if (this.includeEntries && qNameMatches(qName, "feed"))
      {
         // Collection-level finishing runs once per pending load, and the children are replaced by
         // a copy, so later additions to the working list do not alter them.
         if (pendingLoad)
         {
            getCollection().setDirty(false);
            CmisEntryParser.fixEntryUrls(getCollection(), this.builder);
            pendingLoad = false;
         }

         getCollection().setChildren(new ArrayList<CmisEntry>(getCachedEntries()));
      }
      else if (super.endsElement(qName))
      {
         if (entry != null)
         {
            // Each finished entry receives a usage when a root store with a tracker exists. Nested
            // entries are not appended because they are the collection, and afterwards the target
            // falls back to the collection.
            if (this.builder.getRootStore() != null && this.builder.getRootStore().getUsageTracker() != null)
              entry.setUsage(this.builder.getRootStore().getUsageTracker().createUsage(entry, maxDepth));

            if (!this.isNested())
               getCachedEntries().add(entry);
         }
         entry = this.getCollection();
      }

      return false;
   }
}
