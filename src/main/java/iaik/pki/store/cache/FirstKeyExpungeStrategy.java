package iaik.pki.store.cache;

import java.util.Iterator;

/**
 * Expunge strategy that simply deletes the first valid key 
 * (that is not the last added one) in the {@link Cache} 
 * key iterator.
 */
class FirstKeyExpungeStrategy implements ExpungeStrategy
{
    /** The last added key */
    protected Object lastAdded;
    
    /** The {@link Cache} to which this strategy is attached */
    protected Cache cache;


    /** 
     * Creates a new FirstKeyExpungeStrategy.
     */
    public FirstKeyExpungeStrategy()
    {
    }
    
    
    /** 
     * Entry added to cache. Remembers the added key.
     * @param addedKey The added key.
     */
    public void addCalled(Object addedKey)
    {
        this.lastAdded = addedKey;
    }


    /** 
     * Entry accessed. Do nothing.
     * @param accessedKey The accessed key.
     */
    public void getCalled(Object accessedKey)
    {
        // Do nothing
    }


    /** 
     * Get an Object array containing the keys of the entries to be expunged.
     * Returns the first key in the key set that is not the lastAdded entry
     * or the lastAdded entry, iff no other entry is available.
     * @return An Object array containing the keys of the entries to be expunged.
     */
    public Object[] getExpungeKeys()
    {
        // The cache must hold at least one key, otherwise next() throws NoSuchElementException.
        // Order is that of the cache's key set, not insertion order.
        Iterator keys = cache.getKeys();
        Object ret = keys.next();
        while (ret.equals(lastAdded) && keys.hasNext()) ret = keys.next();
        return new Object[] { ret };
    }
    
    
    /** 
     * This strategy provides no new instances for layered caches.
     * @return Always <code>null</code>.
     */
    public ExpungeStrategy newInstance()
    {
        // With null, a layered inner MemoryCache runs without a strategy and drops the first key
        // of its own table.
        return null;
    }
    
    
    /** 
     * Entry removed from cache. Does nothing.
     * @param removedKey The removed key.
     */
    public void removeCalled(Object removedKey)
    {
        // Do nothing
    }

    
    /**
     * Set the {@link Cache} instance this ExpungeStrategy is attached to.
     * @param cache The Cache instance this ExpungeStrategy is attached to.
     */
    public void setCache(Cache cache)
    {
        this.cache = cache;
    }
}
