package iaik.pki.store.cache;

/**
 * An expunge strategy can be attached to a {@link Cache} and chooses the
 * entries to be removed from it, in regard of the last calls to the
 * {@link Cache} methods.
 * <p>The Cache calls the corresponding method when a cache operation
 * is called.</p>
 *
 */
public interface ExpungeStrategy
{
	/** 
     * Entry added to cache.
     * @param addedKey The added key.
     */
    public void addCalled(Object addedKey);


    /** 
     * Entry accessed.
     * @param accessedKey The accessed key.
     */
    public void getCalled(Object accessedKey);


    /** 
     * Get an Object array containing the keys of the entries to be expunged.
     * @return An Object array containing the keys of the entries to be expunged.
     */
    public Object[] getExpungeKeys();
    
    
    /** 
     * Create a new instance of this {@link ExpungeStrategy} type.
     * This method is used to set new instances of this ExpungeStrategy implementation
     * when the cache organisation is lyered.
     * @return A new instance of this {@link ExpungeStrategy} type.
     */
    public ExpungeStrategy newInstance();

    
    /** 
     * Entry removed from cache.
     * @param removedKey The removed key.
     */
    public void removeCalled(Object removedKey);

    
    /**
     * Set the {@link Cache} instance this ExpungeStrategy is attached to.
     * @param cache The Cache instance this ExpungeStrategy is attached to.
     */
    public void setCache(Cache cache);
}
