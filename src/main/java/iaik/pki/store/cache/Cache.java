package iaik.pki.store.cache;

import java.util.Iterator;

/**
 * A generic key/value cache.
 */
public interface Cache
{
    /**
     * Adds the specified value with the specified key to the cache. 
     * Any previous entry stored with the specified key is overwritten.
     * @param key Key with which the specified value is to be associated.
     * @param value Value to be associated with the specified key.
     */
    public void addToCache(Object key, Object value);
    
    
    /**
     * Returns the cache value to which this cache maps the specified key.
     * If the key is not found, <code>null</code> should be returned.
     * @param key The key whose associated cache value is to be returned.
     * @return The value to which the cache maps the specified key.
     */
    public Object getFromCache(Object key);
    
    
    /** 
     * Get the keyset of this cache as an {@link java.util.Iterator}.
     * @return The keyset of this cache as an {@link java.util.Iterator}.
     */
    public Iterator getKeys();
    
    
    /**
     * Returns the type of this cache as a human readable {@link String}.
     * @return The type of this cache as a human readable {@link String}.
     */
    public String getType();
    
    
    /**
     * Get the values of this cache as an {@link java.util.Iterator}.
     * @return The values of this cache as an {@link java.util.Iterator}.
     */
    public Iterator getValues();
    
    
    /**
     * Removes the cache value for this key from this cache if present.
     * @param key Key whose mapping is to be removed from the cache.
     * @return Previous value associated with specified key, or <code>null</code>
     *         if there was no mapping for key.
     */
    public Object removeFromCache(Object key);
}
