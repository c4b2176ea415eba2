package iaik.pki.store.cache;

import iaik.pki.utils.UtilsException;

import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

/**
 * {@link Cache} implementation using Java {@link java.util.Hashtable}s.
 * <p>The cache uses the <i>expunge strategy</i> pattern. When an entry is
 * to be forced out of the cache, the cache simply asks the strategy for entries to 
 * forget (see {@link ExpungeStrategy#getExpungeKeys}).</p>
 * <p>Optionally a second, in memory cache holds the most recently used
 * values with hard references.</p>
 * 
 * @see java.util.Hashtable
 */
class MemoryCache implements Cache
{
    /** 
     * The load factor for the hashtable.
     * @see java.util.Hashtable
     */
    private static final float LOAD_FACTOR = 0.75f;
   

    /** Default maximum cache size. */
    protected final static int DEFAULT_MAX_SIZE = 50;

    /**
     * Human readable type name of this type of {@link Cache}.
     */
    public final static String TYPE_NAME = "Memory Cache";
    
    /**
     * Constant to use equals (<code>equals()</code>) to compare keys in a cache.
     */
    public final static int EQ_TYPE_EQUALS = 1;
    
    /**
     * Constant to use identity (<code>==</code>) to compare keys in a 
     * cache.
     */
    public final static int EQ_TYPE_IDENTITY = 2;
    
    
    /** 
     * The entries stored in the cache. Keys are <IdentityKey>s around the 
     * cache keys in EQ_TYPE_IDENTITY mode or the cache keys themselves in
     * EQ_TYPE_EQUALS mode. Values are either the cached values themselves
     * or <SoftReference>s to the cache values, if softValues is set.
     */
    protected Map entries;
    

    /** 
     * Key used for lookups of identity objects. 
     */
    protected IdentityKey lookupKey;
    

    /** 
     * The strategy choosing the entries to expunge. 
     */
    protected ExpungeStrategy expungeStrategy;
    

    /** 
     * The maximal number of entries to store in the cache, after that expunged. 
     */
    protected int maxSize;
    

    /** 
     * Type of the comparison of the cache keys (see EQ_TYPE constants) 
     */
    protected int eqType;
    

    /** 
     * The cache holding the recently used entries in memory. 
     */
    protected MemoryCache inMemory;
    

    /** 
     * True iff the cache entry values are {@link java.lang.ref.SoftReference}s. 
     */
    protected boolean softValues;

    
    /** 
     * Create a new MemoryCache with default parameter values.
     * Initialization errors are ignored.
     */
    protected MemoryCache()
    {
        try {
        	init(-1, EQ_TYPE_EQUALS, -1);   	
        } catch (UtilsException e) {
        	// ignore
        }
    }
    
    
    /** 
     * Create a new MemoryCache with the given cache size.
     * Initialization errors are ignored.
     * @param size The maximum entry size of the cache.
     */
    protected MemoryCache(int size)
    {
        try {
        	init(size, EQ_TYPE_EQUALS, -1);
        } catch (UtilsException e) {
        	// ignore
        }
    }
    
    
    /** 
     * Create a new MemoryCache.
     * @param size The maximum entry size of the cache (-1 for default size 50).
     * @param type Use <code>.equals()</code> (see EQ_TYPE_EQUALS) or <code>==</code> (see EQ_TYPE_IDENTITY) to compare keys.
     * @param inMemorySize The number of values to keep in memory (0 for no "hard cache", -1 for full hard cache i.e. no {@link java.lang.ref.SoftReference}s in {@link Cache}).
     * @throws UtilsException If the type is unknown or the size is smaller than inMemorySize.
     */
    protected MemoryCache(int size, int type, int inMemorySize)
        throws UtilsException
    {
    	init(size, type, inMemorySize);
    }
    
    
    /** 
     * Expunge an entry from the cache. 
     * Called when the cache exceeds its maximum size.
     */
    private synchronized void expungeEntry()
    {
        // If an expunge strategy has been set, use it to expunge one or more entries.
        if (expungeStrategy != null)
        {
            // In identity mode the strategy holds the IdentityKey wrappers passed to addCalled, so
            // each is unwrapped before removeFromCache wraps it again for the lookup.
            Object[] expungeKeys = expungeStrategy.getExpungeKeys();
            for (int i = 0 ; i < expungeKeys.length ; i++)
            {
                if (this.eqType == EQ_TYPE_IDENTITY)
                {
                    // Keys are wrapped in IdentityKeys -> unwrap them.
                    this.lookupKey = (IdentityKey)expungeKeys[i];
                    removeFromCache(lookupKey.referent);
                }
                else
                {
                    removeFromCache(expungeKeys[i]);
                }
            }
        }
        else
        {
            // No ExpungeStrategy has been attached to this cache. Just expunge the first element of the keyset.
            Iterator iterator = entries.keySet().iterator();
            // Only reached when the size exceeds maxSize, so the table is not empty here; removes
            // whichever key the Hashtable yields first.
            iterator.next();
            iterator.remove();
        }
    }
    
    
    /** 
     * Initialize this MemoryCache.
     * @param size The maximum entry size of the cache.
     * @param type Use <code>.equals()</code> (see EQ_TYPE_EQUALS) or <code>==</code> (see EQ_TYPE_IDENTITY) to compare keys.
     * @param inMemory The number of values to keep in memory (0 for no "hard cache", -1 for full hard cache i.e. no {@link java.lang.ref.SoftReference}s in {@link Cache}).
     * @throws UtilsException If the type is unknown or the size is smaller than inMemory.
     */
    protected void init(int size, int type, int inMemory)
    	throws UtilsException
    {
        if (type == EQ_TYPE_IDENTITY)
        {
            this.eqType = EQ_TYPE_IDENTITY;
            this.lookupKey = new IdentityKey(null);
        }
        else if (type == EQ_TYPE_EQUALS)
        {
            this.eqType = EQ_TYPE_EQUALS;
        }
        else
        {
        	throw new UtilsException("Memory Cache eqType unknown", null, 
        		"iaik.utils.cache.MemoryCache.1");
        }

        // A negative size means the default of 50. The check against inMemory runs after this, so
        // size -1 with inMemory 60 throws.
        if (size < 0) size = MemoryCache.DEFAULT_MAX_SIZE;
        
        if (size < inMemory)
        {
        	throw new UtilsException("Invalid cache prameters, maxSize mustn't" +
        		" be smaller than inMemory", null, "iaik.utils.cache.MemoryCache.1");
        }
       
        this.maxSize = size;
        // Capacity is chosen so maxSize entries fit at the 0.75 load factor; for size 50: (int)(50
        // / 0.75) + 1 = 67.
        this.entries = new Hashtable((int)(size / LOAD_FACTOR)+1, LOAD_FACTOR);
        // inMemory -1 stores values directly; 0 or more wraps them in SoftReferences so they can
        // be reclaimed under memory pressure.
        this.softValues = (inMemory >= 0);
        
        if (inMemory > 0)
        {
            // The hard cache keeps plain references (-1) and compares with equals(), which also
            // works in identity mode because it receives keys already wrapped in IdentityKey.
            this.inMemory = new MemoryCache(inMemory, MemoryCache.EQ_TYPE_EQUALS, -1);
        }
    }
    
   
    
    /** 
     * Set the {@link ExpungeStrategy} for this cache. Used when this cache
     * lyers are built up, by the CacheFactory or a subclassed instance.
     * @param newStrategy The {@link ExpungeStrategy} to be attached to the cache.
     */
    protected void setExpungeStrategy(ExpungeStrategy newStrategy)
    {
        this.expungeStrategy = newStrategy;
        // newStrategy must not be null when a hard cache exists. The inner cache gets a fresh
        // instance so both caches keep separate access orders.
        if (inMemory != null) inMemory.setExpungeStrategy(newStrategy.newInstance());
    }
  
    
    /** 
     * Add an entry to the cache. Expunges entries if the maximum size is exceeded.
     * @param entryKey The key of the entry.
     * @param entryValue The value of the entry.
     */
    public synchronized void addToCache(Object entryKey, Object entryValue)
    {
        if (entryKey == null)
        {
            throw new NullPointerException("Cache key mustn't be null");
        }

        if (entryValue == null)
        {
            throw new NullPointerException("Cache value mustn't be null");
        }

        // Wrapping happens first, so the strategy, the hard cache and the table all see the same
        // IdentityKey.
        if (eqType == EQ_TYPE_IDENTITY) 
        	entryKey = new IdentityKey(entryKey);

		// Notify expunge strategy, if any
		if (expungeStrategy != null) 
			expungeStrategy.addCalled(entryKey);
        
    	if (inMemory != null)
    	{
			// copy entry to in memory cache
	        inMemory.addToCache(entryKey, entryValue);
    	}
        
    	// Optionally use SoftReference around the entry value. 
    	Object value = (softValues) ? new SoftReference(entryValue)
    	    : entryValue;

        // The strategy already knows this key, so when expunging runs it ranks the new entry
        // newest (LRU) or skips it (FirstKeyExpungeStrategy).
        entries.put(entryKey, value);
        // Overwriting an existing key leaves the size unchanged. One expunge per add keeps the
        // size at maxSize, as both strategies return one key.
        if (entries.size() > maxSize)
        {
            expungeEntry();
        }
    } 


    /** 
     * Get an object's entry from the hash, notify the expunge strategy
     * and return its value, if available, return null otherwise.
     * @return The value of the entry with the given key, or null if not available.
     * @param key The key whoes entry to get.
     */
    public synchronized Object getFromCache(Object key)
    {
        Object ret = null;
        if (eqType == EQ_TYPE_IDENTITY) 
        {
            // The shared lookupKey avoids allocating a wrapper per lookup; it relies on these
            // methods being synchronized.
            lookupKey.referent = key;
            key = this.lookupKey;          
        }
        
        // Notify expunge strategy
        if (expungeStrategy != null) expungeStrategy.getCalled(key);
        

        // The strategy was notified before the lookup, even on a miss; LruExpungeStrategy ignores
        // keys it does not know.
        ret = entries.get(key);
        if (ret == null)
        {
            ret = null;
        }
        else
        {
            // Get object value from SoftReference.
        	if (softValues)
            {
                // A cleared SoftReference counts as a miss, and its entry is dropped from the
                // table.
                ret = ((Reference)ret).get();
                if (ret == null)
                {
                    entries.remove(key);
                    if (expungeStrategy != null) expungeStrategy.removeCalled(key);
                }
            }
            
            // Hits are copied into the hard cache so recently read values stay strongly reachable.
            if ((ret != null) && (inMemory != null))
            {
                // Put value found in HotCache 
                inMemory.addToCache((eqType == EQ_TYPE_IDENTITY)
                    ? new IdentityKey(lookupKey.referent) : key, ret);
            }
        }

        return ret;
    }

    
    /** 
     * Get the keys of this cache.
     * @return An iterator over the keys of this cache.
     */
    public Iterator getKeys() 
    {
        return entries.keySet().iterator();
    } 


    /**
     * Get a human readable type name for this type of {@link Cache}.
     * @return The type name of this cache.
     */
    public String getType()
    {
        return TYPE_NAME;
    }

    
    /** 
     * Get the stored values of this cache.
     * @return An iterator over the stored values of this cache.
     */
    public Iterator getValues() 
    {
        return entries.values().iterator();
    } 

    
    /** 
     * Remove an entry from the cache.
     * @param removeKey The key of the entry to remove.
     * @return The removed value, or <code>null</code> if there was none.
     */
    public synchronized Object removeFromCache(Object removeKey)
    {
        if (removeKey == null)
        {
            throw new NullPointerException("Cache key mustn't be null");
        }
        
        if (eqType == EQ_TYPE_IDENTITY)
        {
            lookupKey.referent = removeKey;
            removeKey = this.lookupKey;
        }
        
        // Notify expunge strategy
        if (expungeStrategy != null) 
        {
            expungeStrategy.removeCalled(removeKey);
        }

        Object response = entries.remove(removeKey);

        if (inMemory != null)
        {
            // Keeps the hard cache in step so a removed value cannot linger there.
            inMemory.removeFromCache(removeKey);
        }
        if ((response != null) && (softValues))
        {
            // Returns the referent, which is null if the SoftReference was already cleared.
            response = ((Reference)response).get();
        }
          
        return response;
    }
}
