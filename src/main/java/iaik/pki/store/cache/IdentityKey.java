package iaik.pki.store.cache;

/**
 * Wrapper class for using object references in hash tables.
 * Used as {@link iaik.pki.store.cache.MemoryCache} key class
 * when keys are compared by identity.
 * 
 * @see iaik.pki.store.cache.MemoryCache
 */
class IdentityKey
{   
    /** the referenced object, around which this wrapper object is built */
    Object referent;
    
    
    /** 
     * Create new wrapper key for a given refenced object.
     * @param key The key object to wrap arround.
     */
    IdentityKey(Object key)
    {
        referent = key;
    }
    
    
    /** 
     * Entries only equal if their keys are the same (==) object.
     * @return True if this object equals to the given one.
     * @param other The object to compare with.
     */    
    public boolean equals(Object other)
    {
        // Equality is by reference: two distinct key objects that are equals() to each other still
        // form separate entries. Two keys wrapping null are equal.
        boolean ret = false;
        if (other instanceof IdentityKey)
        {
            IdentityKey that = (IdentityKey)other;
            if (this.referent == that.referent)
            {
                ret = true;
            }
        }
        return ret;
    }
    

    /** 
     * Get the identity hashcode of the reference object of this hash table entry.
     * @return The identity hashcode of the reference object of this hash table entry.
     */
    public int hashCode() 
    {
        // Consistent with equals: the same referent gives the same identity hash, and a null
        // referent hashes to 0.
        return System.identityHashCode(referent);
    }
}
