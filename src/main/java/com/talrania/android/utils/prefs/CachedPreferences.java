package com.talrania.android.utils.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;

import com.app.telemetry.EventLogger;
import com.app.telemetry.Telemetry;
import com.talrania.android.utils.BaseApplication;
import com.talrania.android.utils.bridge.ServiceRegistry;
import com.talrania.android.utils.job.BaseJob;
import com.talrania.android.utils.job.JobManager;
import com.talrania.android.utils.logging.Log2;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Wrapper on top of common default SharedPreferences to enable consistent reading of values regarding the write
 * buffer.
 * <p/>
 * This means the result for a get() based on all known updates. Updates are written directly or submitted as a sync
 * job if a job manager is set.
 *
 * @see JobManager
 */
public class CachedPreferences {

  /**
   * A buffered update for one fully prefixed key. Readers check pending entries before the stored
   * preferences, so an entry must report the key its value will be written under.
   */
  private static interface Entry {
    String getKey();

    Object getValue();

    void writeTo(SharedPreferences.Editor edit);
  }

  /**
   * Holds an untyped value taken from the stored map. A null value turns the write into a removal.
   */
  private static class BaseEntry implements Entry {
    protected final String key;
    protected final Object value;

    public BaseEntry(String key, Object value) {
      this.key = key;
      this.value = value;
    }

    @Override
    public String getKey() {
      return key;
    }

    @Override
    public void writeTo(Editor edit) {
      // Only types SharedPreferences stores natively keep their type. Anything else, such as a
      // Double, is written back as its toString() text.
      if (value instanceof Integer) {
        edit.putInt(getKey(), (Integer) getValue());
      } else if (value instanceof Long) {
        edit.putLong(getKey(), (Long) getValue());
      } else if (value instanceof Float) {
        edit.putFloat(getKey(), (Float) getValue());
      } else if (value instanceof Boolean) {
        edit.putBoolean(getKey(), (Boolean)getValue());
      } else if (value instanceof Set) {
        edit.putStringSet(getKey(), (Set<String>) getValue());
      } else if (value != null){
        // ultimate fallback...
        edit.putString(getKey(), getValue().toString());
      } else {
        edit.remove(getKey());
      }
    }

    @Override
    public Object getValue() {
      return value;
    }

  }

  private static class IntEntry implements Entry {
    private final String key;
    private final int value;

    public IntEntry(String key, int value) {
      this.key = key;
      this.value = value;
    }

    @Override
    public String getKey() {
      return key;
    }

    @Override
    public void writeTo(Editor edit) {
      edit.putInt(getKey(), (Integer) getValue());
    }

    @Override
    public Object getValue() {
      return value;
    }

  }

  private static class StringEntry implements Entry {
    private final String key;
    private final String value;

    public StringEntry(String key, String value) {
      this.key = key;
      this.value = value;
    }

    @Override
    public String getKey() {
      return key;
    }

    @Override
    public void writeTo(Editor edit) {
      edit.putString(getKey(), (String) getValue());
    }

    @Override
    public Object getValue() {
      return value;
    }

  }

  private static class BooleanEntry implements Entry {
    private final String key;
    private final boolean value;

    public BooleanEntry(String key, boolean value) {
      this.key = key;
      this.value = value;
    }

    @Override
    public String getKey() {
      return key;
    }

    @Override
    public void writeTo(Editor edit) {
      edit.putBoolean(getKey(), (Boolean) getValue());
    }

    @Override
    public Object getValue() {
      return value;
    }

  }

  private static class RemoveEntry implements Entry {
    private final String key;

    public RemoveEntry(String key) {
      this.key = key;
    }

    @Override
    public String getKey() {
      return key;
    }

    @Override
    public void writeTo(Editor edit) {
      edit.remove(key);
    }

    @Override
    public Object getValue() {
      return null;
    }
  }

  public static interface Transformer {
    public String transform(String raw);

    public Object transform(Object raw);
  }

  public static abstract class BaseTransformer implements Transformer {
    private boolean active = false;

    public boolean isActive() {
      return active;
    }

    public void activate() {
      active = true;
    }
  }

  /**
   * The transformer is shared by every entry created in one transformEntries() call. Each entry
   * passes its key and value through the transformer once, when created, and activates it, so
   * every such entry reports its transformed key and value.
   */
  private static class TransformedEntry extends BaseEntry {

    final BaseTransformer transformer;

    public TransformedEntry(String key, Object value, BaseTransformer transformer) {
      super(transformer.transform(key), transformer.transform(value));
      this.transformer = transformer;
      transformer.activate();
    }

    @Override
    public String getKey() {
      // Before activation the key is passed through the transformer; afterwards the stored key is
      // returned as is.
      return transformer.isActive() ? key : transformer.transform(super.getKey());
    }

    @Override
    public Object getValue() {
      final Object result;
      if (transformer.isActive()) {
        result = value;
      } else {
        transformer.activate();
        result = transformer.transform(super.getValue());
      }
      return result;
    }

  }

  /**
   * Drains the pending buffer on the job manager's thread. The job name carries the current time,
   * so successive jobs get distinct names.
   */
  private class SyncJob extends BaseJob {
    public SyncJob() {
      super(SyncJob.class.getSimpleName() + "_" + System.currentTimeMillis());
    }

    @Override
    public boolean execute() {
      boolean hasPending = true;

      while (hasPending) {

        storeLock.lock();
        try {
          // The empty check and the clearing of syncTask happen under one lock. A put that arrives
          // before this finds syncTask set and is drained by the next loop round. A put after it
          // finds syncTask null and schedules a new job.
          hasPending = !pending.isEmpty();
          if (!hasPending) {
            syncTask = null;
          }
        } finally {
          storeLock.unlock();
        }

        if (hasPending) {
          // Runs without storeLock held, so puts made during the commit can join the buffer and
          // are picked up by the next round.
          if (writePreferences2() == 0) {
            // Entries stay pending; the next update schedules a new job that writes them again.
            storeLock.lock();
            try {
              syncTask = null;
            } finally {
              storeLock.unlock();
            }
            // true, so the job manager drops this job's registration rather than keeping it.
            return true;
          }
        }
      }
      return true;
    }
  }

  /**
   * Null means keys are used as given; otherwise withPrefix() joins prefix and key with "_".
   */
  protected String prefix = null;
  /**
   * Separate from storeLock and not taken by any method here. It only orders callers that use
   * lock() and unlock() themselves.
   */
  private ReentrantLock userLock = new ReentrantLock();

  protected final SharedPreferences prefs;
  protected JobManager syncer = null;
  /**
   * Holds at most one entry per key, in first-insertion order. Guarded by storeLock.
   */
  protected final ArrayList<Entry> pending = new ArrayList<Entry>(20);
  protected final ReentrantLock storeLock = new ReentrantLock();
  protected SyncJob syncTask = null;

  /**
   * Create the preferences instance.
   *
   * @param ctx context to get access to storage.
   */
  public CachedPreferences(Context ctx) {
    super();
    // Uses the default preference file of the context's package. Without a job manager every
    // update is committed synchronously on the calling thread.
    prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
  }

  /**
   * Create the preferences instance.
   *
   * @param ctx     context to get access to storage.
   * @param syncTo  sync queue to submit updates to.
   */
  public CachedPreferences(Context ctx, JobManager syncTo) {
    this(ctx);
    setSyncer(syncTo);
  }

  /**
   * Ensure to prepare a clean state for update
   *
   * @param entry to process
   */
  private void addOrReplace(Entry entry) {
    // Replacing in place keeps one entry per key, so a later update wins and a read finds the
    // newest value with a single match. The caller must hold storeLock.
    boolean replaced = false;
    for (int i = 0; i < pending.size(); i++) {
      if (pending.get(i).getKey().equals(entry.getKey())) {
        pending.set(i, entry);
        replaced = true;
        break;
      }
    }
    if (!replaced) {
      pending.add(entry);
    }
  }

  /**
   * Add specified entries to write buffer.
   *
   * @param entries to be added / updated.
   */
  private void enqueueAll(List<TransformedEntry> entries) {
    // All entries are added under one lock hold and sync is scheduled once, so a sync never sees
    // only part of the batch.
    storeLock.lock();
    try {
      for (TransformedEntry entry : entries) {
        addOrReplace(entry);
      }
      scheduleSync();
    } finally {
      storeLock.unlock();
    }
  }

  /**
   * Adds remove requests to buffer.
   *
   * @param keys to be removed.
   */
  private void removeKeysLocked(String[] keys) {
    storeLock.lock();
    try {
      for (String key : keys) {
        addOrReplace(new RemoveEntry(key));
      }
      scheduleSync();
    } finally {
      storeLock.unlock();
    }
  }

  /**
   * Adds a remove request for a single key to buffer.
   *
   * @param key to be removed.
   */
  private void removeKeyLocked(String key) {
    storeLock.lock();
    try {
      addOrReplace(new RemoveEntry(key));
      scheduleSync();
    } finally {
      storeLock.unlock();
    }
  }

  /**
   * Syncs all collected items to disk.
   *
   * @return number of entries updates.
   */
  private int writePreferences2() {
    // The commit runs on a copy of the buffer. On the direct-write path the caller already holds
    // storeLock, which the reentrant lock allows.
    storeLock.lock();
    ArrayList<Entry> current;
    try {
      // copy all to sync
      current = new ArrayList<Entry>(pending.size());
      current.addAll(pending);
    } finally {
      storeLock.unlock();
    }
    try {
      final Editor edit = prefs.edit();
      for (Entry entry : current) {
        entry.writeTo(edit);
      }
      // commit() writes synchronously and blocks until the file is stored.
      if (!edit.commit()) {
        return 0;
      }

      // removeAll() matches by equals, which the entry classes inherit from Object. An entry
      // replaced during the commit is a different object, so it stays pending for the next write.
      storeLock.lock();
      try {
        // only remove current ones!
        pending.removeAll(current);
      } finally {
        storeLock.unlock();
      }
    } catch (Throwable err) {
      // On failure nothing is removed, so the whole snapshot stays pending and is written again on
      // the next sync.
      Log2.getLogger(CachedPreferences.class).error("writePreferences() " + err, err);
      return 0;
    }
    return current.size();
  }

  /**
   * Adds a sync of changes. This is either done direct or scheduled in sync queue.
   */
  private void scheduleSync() {
    // Must be called with storeLock held, since it reads and sets syncTask.
    if (syncer == null) {
      writePreferences2();
    } else {
      // A non-null syncTask means a job is queued or running and will also drain the entries just
      // added, so no second job is scheduled.
      if (syncTask == null) {
        syncTask = new SyncJob();

        final EventLogger local = getBackend().getLocal();
        // The telemetry handle opened here is always ended in the finally block, also when
        // scheduling fails.
        final long handle = Telemetry.logText(0L, getBackend().getCurrentUser());

        try {
          local.logWithArgs(handle, 1000L, (byte) 50, (byte) 1, new Object[0]);

          syncer.schedule(syncTask, handle);
        } catch (Exception err) {
          // fallback to direct write.
          syncTask = null;
          writePreferences2();
        } finally {
          local.log(handle, 1000L, (byte) 50, (byte) 2);
          Telemetry.end(handle);
        }
      }
    }
  }

  /**
   * @see SharedPreferences#getInt(String, int)
   */
  public int getInt(String property, int defVal) {
    return getInt(property, defVal, false);
  }

  /**
   * @see SharedPreferences#getInt(String, int)
   */
  public int getInt(String property, int defVal, boolean plain) {
    final String key;
    storeLock.lock();
    try {
      // The key is resolved under the lock because it depends on prefix. It is reused for the disk
      // lookup after the lock is released.
      key = plain ? property : withPrefix(property);
      
      // A pending update wins over the stored value. A pending removal or a non-numeric value
      // yields defVal. A numeric value is narrowed, so a pending Long 4294967297 reads as 1.
      for (Entry entry : pending) {
        if (entry.getKey().equals(key)) {
          Object result = entry.getValue();
          if ((result != null) && (result instanceof Number)) {
            return ((Number) result).intValue();
          }
          return defVal;
        }
      }
    } finally {
      storeLock.unlock();
    }
    return prefs.getInt(key, defVal);
  }

  /**
   * @see SharedPreferences#getString(String, String)
   */
  public String getString(String property, String defVal) {
    return getString(property, defVal, false);
  }

  /**
   * @see SharedPreferences#getString(String, String)
   */
  public String getString(String property, String defVal, boolean plain) {
    final String key;
    storeLock.lock();
    try {
      key = plain ? property : withPrefix(property);

      // A pending value of any type is returned as its text, so a pending int 5 reads as "5". A
      // pending removal yields defVal.
      for (Entry entry : pending) {
        if (entry.getKey().equals(key)) {
          final Object result = entry.getValue();
          if (result == null) {
            return defVal;
          }
          return result.toString();
        }
      }
    } finally {
      storeLock.unlock();
    }
    return prefs.getString(key, defVal);
  }

  /**
   * Forces sync of changes currently done.
   */
  public void flush() {
    // Cancels the queued job so the buffer is written once here rather than again on the job
    // thread.
    if ((syncer != null) && (syncTask != null)) {
      try {
        syncer.cancel(syncTask);
      } catch (Exception err) {
      }
    }

    storeLock.lock();
    try {
      // Writing while holding storeLock keeps new puts out until the commit is done.
      syncTask = null;
      if (!pending.isEmpty()) {
        writePreferences2();
      }
    } finally {
      storeLock.unlock();
    }
  }

  /**
   * @see SharedPreferences#getBoolean(String, boolean)
   */
  public boolean getBoolean(String property, boolean defVal) {
    return getBoolean(property, defVal, false);
  }

  /**
   * @see SharedPreferences#getBoolean(String, boolean)
   */
  public boolean getBoolean(String property, boolean defVal, boolean plain) {
    final String key;
    storeLock.lock();
    try {
      key = plain ? property : withPrefix(property);

      // Only a pending Boolean counts. A pending removal or another type yields defVal rather than
      // the stored value.
      for (Entry entry : pending) {
        if (entry.getKey().equals(key)) {
          final Object result = entry.getValue();
          if ((result != null) && (result instanceof Boolean)) {
            return ((Boolean) result).booleanValue();
          }
          return defVal;
        }
      }
    } finally {
      storeLock.unlock();
    }
    return prefs.getBoolean(key, defVal);
  }

  /**
   * Sets the job manager for usage when syncing changes to disk.
   *
   * @param syncer to use for queueing changes.
   */
  public void setSyncer(JobManager syncer) {
    this.syncer = syncer;
  }

  /**
   * Prefix to be used for all keys (if plain keys not used explicitely).
   *
   * @param prefix key prefix to be used.
   */
  public void setPrefix(String prefix) {
    this.prefix = prefix;
  }

  /**
   * Adds an update to clear value of specified key.
   *
   * @param key   with optional prefix (depending on plain vs. prefixable)
   * @param plain if plain key is used (otherweise its combined with current prefix).
   */
  public void remove(String key, boolean plain) {
    removeKeyLocked(!plain ? withPrefix(key) : key);
  }

  /**
   * Removes all properties which are using a prefix, but not specified in exceptions set.
   *
   * @param objPrefix prefix to determine area of entries (only valid for prefixable!)
   * @param exceptions set of keys which are blacklisted (only valid for prefixable!)
   */
  public void removeWithPrefix(String objPrefix, String[] exceptions) {
    storeLock.lock();
    try {
      // A null objPrefix falls back to "preference_". Otherwise "_" is appended, so "user" matches
      // keys starting with "user_".
      final String prefix = objPrefix == null ? "preference_" : (objPrefix + "_");
      // Only keys already stored are considered. Keys that exist only in the pending buffer are
      // not removed.
      final Set<String> allKeys = prefs.getAll().keySet();
      final ArrayList<String> keysToDelete = new ArrayList<String>();

      for (String existingKey : allKeys) {
        if (existingKey.startsWith(prefix)) {
          boolean excluded = false;
          if (exceptions != null) {
            for (String exception : exceptions) {
              // Exceptions match as suffixes of the whole key, so exception "id" keeps both
              // "user_id" and "user_userid".
              if (existingKey.endsWith(exception)) {
                excluded = true;
              }
            }
          }
          if (!excluded) {
            keysToDelete.add(existingKey);
          }
        }
      }

      final String[] keys = new String[keysToDelete.size()];
      keysToDelete.toArray(keys);
      // removeKeys() takes storeLock again; the reentrant lock allows this, so the scan and the
      // enqueue happen under one hold.
      removeKeys(keys);
    } finally {
      storeLock.unlock();
    }
  }

  /**
   * Either specify prefix or suffix optionally using exceptions (black list). This allows to handle
   * single entries or all.
   *
   * @param objPrefix  optional prefix to be used (only for prefixable with suffix exception)
   * @param exceptions optional exceptions to be used (only for prefixable with objPrefix)
   * @param objSuffix  optional suffix to be used (only for plain)
   * @param transformer to change value or key while importing.
   */
  public void transformEntries(String objPrefix, String[] exceptions, String[] objSuffix, BaseTransformer transformer) {
    // Prefix and suffix selection are mutually exclusive. With neither given the call does
    // nothing.
    if ((objPrefix != null) && (objSuffix != null)) {
      throw new IllegalArgumentException("Either define prefix or suffixes.");
    }
    if ((objPrefix != null) || (objSuffix != null)) {
      storeLock.lock();
      try {
        final String prefix = objPrefix != null ? objPrefix + "_" : null;
        final Map<String,?> all = prefs.getAll();
        final Set<String> allKeys = all.keySet();
        final ArrayList<TransformedEntry> keysToTransform = new ArrayList<TransformedEntry>();
        for (String existingKey : allKeys) {
          boolean matching = false;

          if ((prefix != null) && existingKey.startsWith(prefix)) {
            matching = true;

            if (exceptions != null) {
              for (String exception : exceptions) {
                // Unlike removeWithPrefix(), an exception must match the whole remainder, so
                // exception "id" excludes "user_id" but not "user_userid".
                if (existingKey.equals(prefix + exception)) {
                  matching = false;
                  break;
                }
              }
            }
          }
          if (!matching && (objSuffix != null)) {
            for (String suffix : objSuffix) {
              // Suffixes are matched as given, without a leading "_".
              if (existingKey.endsWith(suffix)) {
                matching = true;
              }
            }
          }
          if (matching) {
            // The value is read from the stored map; pending updates are not consulted.
            keysToTransform.add(new TransformedEntry(existingKey, all.get(existingKey), transformer));
          }
        }
        enqueueAll(keysToTransform);
      } finally {
        storeLock.unlock();
      }
    }
  }

  /**
   * Remove keys which are collected to be deleted.
   *
   * @param keys to be removed.
   */
  public void removeKeys(String[] keys) {
    removeKeysLocked(keys);
  }

  /**
   * Returns the prefixed key.
   * @param key to ba used.
   * @return either with prefix (if set) or unchanged.
   */
  public String withPrefix(String key) {
    // For prefix "user" and key "name" the result is "user_name".
    return (getPrefix() != null) ? (getPrefix() + "_" + key) : key;
  }

  /**
   * Acquires the user lock for the calling thread.
   *
   * @see #unlock()
   */
  public void lock() {
    // Blocks until the lock is free. The lock is reentrant and must be released by unlock() on the
    // same thread.
    userLock.lock();
  }

  /**
   * @see SharedPreferences#edit()
   */
  public void putInt(String key, int value) {
    putInt(key, value, false);
  }

  /**
   * @see SharedPreferences#edit()
   */
  public void putInt(String key, int value, boolean plain) {
    storeLock.lock();
    try {
      final String prefKey = !plain ? withPrefix(key) : key;

      addOrReplace(new IntEntry(prefKey, value));
      scheduleSync();
    } finally {
      storeLock.unlock();
    }
  }

  /**
   * @see SharedPreferences#edit()
   */
  public void putString(String key, String value) {
    putString(key, value, false);
  }

  /**
   * @see SharedPreferences#edit()
   */
  public void putString(String key, String value, boolean plain) {
    storeLock.lock();
    try {
      final String prefKey = !plain ? withPrefix(key) : key;

      addOrReplace(new StringEntry(prefKey, value));
      scheduleSync();
    } finally {
      storeLock.unlock();
    }
  }

  /**
   * @see SharedPreferences#edit()
   */
  public void putBoolean(String key, boolean value, boolean plain) {
    storeLock.lock();
    try {
      final String prefKey = !plain ? withPrefix(key) : key;

      addOrReplace(new BooleanEntry(prefKey, value));
      scheduleSync();
    } finally {
      storeLock.unlock();
    }
  }

  /**
   * Removes all keys ending with "_" followed by one of the given suffixes.
   *
   * @param objSuffix suffixes to match keys with.
   */
  public void removeWithSuffix(String[] objSuffix) {
    storeLock.lock();    
    try {
      // A null array removes nothing.
      if (objSuffix != null) {
        final Set<String> allKeys = prefs.getAll().keySet();
        final ArrayList<String> keysToDelete = new ArrayList<String>();
        for (String existingKey : allKeys) {
          boolean matching = false;
          for (int i = 0, len = objSuffix.length; i < len; i++) {
            String suffix = objSuffix[i];
                // The "_" separator is required before the suffix, so "id" matches "user_id" but
                // not "userid".
                if (existingKey.endsWith("_" + suffix)) {
                  matching = true;
                  break;
                }
            
          }
          if (matching) {
            keysToDelete.add(existingKey);
          }
        }
        final String[] keys = new String[keysToDelete.size()];
        keysToDelete.toArray(keys);
        removeKeys(keys);
      }
    } finally {
      storeLock.unlock();
    }
  }

  /**
   * @see SharedPreferences#contains(String)
   */
  public boolean contains(String key, boolean plain) {
    final String lookupKey;
    storeLock.lock();
    try {
      // by default we will use the prefix
      lookupKey = !plain ? withPrefix(key) : key;

      // Any pending entry for the key counts as present.
      for (Entry entry : pending) {
        if (entry.getKey().equals(lookupKey)) {
          return true;
        }
      }
    } finally {
      storeLock.unlock();
    }
    return prefs.contains(lookupKey);
  }

  /**
   * Returns prefix to be added to string.
   * @return current prefix.
   */
  public String getPrefix() {
    return prefix;
  }

  /**
   * @see SharedPreferences#edit()
   */
  public void remove(String key) {
    remove(key, false);
  }

  /**
   * Releases the user lock. see {@link #lock()}.
   */
  public void unlock() {
    // Throws IllegalMonitorStateException when the calling thread does not hold the lock.
    userLock.unlock();
  }

  /**
   * @see SharedPreferences#edit()
   */
  public void putBoolean(String key, boolean value) {
    putBoolean(key, value, false);
  }

  /**
   * @see SharedPreferences#contains(String)
   */
  public boolean contains(String key) {
    return contains(key, false);
  }

  /**
   * Removes all stored properties and syncs changes to disk.
   *
   * @see #removeWithPrefix(String, String[])
   */
  public void clear() {
    storeLock.lock();
    try {
      // Removes every stored key, including ones outside the current prefix.
      final Set<String> allKeys = prefs.getAll().keySet();
      final String[] keysToDelete = new String[allKeys.size()];
      allKeys.toArray(keysToDelete);
      removeKeys(keysToDelete);
    } finally {
      storeLock.unlock();
    }
  }

  /**
   * Default service registry implementation.
   */
  protected ServiceRegistry getBackend() {
    // Protected so a subclass can supply a different registry.
    return BaseApplication.getInstance().getStatsManager();
  }

}
