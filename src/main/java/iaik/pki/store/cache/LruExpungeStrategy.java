package iaik.pki.store.cache;

import iaik.pki.utils.Constants;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * LRU (Least Recently Used) expunge strategy for {@link Cache}s.
 * Adding and accessing are considered as access to an entry. On every
 * access the entry gets the next value of a counter as its timestamp.
 * The entry with the lowest timestamp is expunged.
 */
class LruExpungeStrategy implements ExpungeStrategy
{
    /** The {@link Cache} to which this strategy is attached */
    protected Cache cache;
    
    /** 
     * The counter of the strategy; every add or access of an entry
     * gets the next counter value as timestamp.
     */
    protected long counter;    
    
    /** 
     * The entries ordered by their timestamps. 
     */
    protected SortedSet orderedEntries;
    
    
    /** 
     * Index to get fast access to the entries of 
     * {@link LruExpungeStrategy#orderedEntries}.
     * Consists of entry key to timestamped entry mappings.
     */      
    protected Hashtable entryIndex;


    /** 
     * Creates a LruExpungeStrategy.
     */
    public LruExpungeStrategy()
    {
        // Timestamps start at 0 and only increase, so every add or access gets a value no other
        // entry holds; the comparator depends on that.
        this.counter = 0;
        this.orderedEntries = new TreeSet(TimestampedEntry.comparator());
        this.entryIndex = new Hashtable();
    }

   
    /** 
     * Get the next timestamp that can be used for an entry added to the cache. 
     * @return The next timestamp that can be used for an entry added to the cache.
     */    
    public synchronized Long nextTimestamp()
    {
        // Overflow of counter is ignored by using a long counter.
        return new Long(counter++);
    }
    
    
    /** 
     * Entry added to cache. Update order index.
     * @param addedKey The added key.
     */
    public void addCalled(Object addedKey)
    {
        // addCalled and getCalled are not synchronized themselves; MemoryCache calls them from its
        // synchronized methods.
        Long timestamp = this.nextTimestamp();
        TimestampedEntry entry = (TimestampedEntry)entryIndex.get(addedKey);
        
        if (entry != null)
        {
            // Removed before the timestamp changes because the TreeSet locates the entry by
            // timestamp; changing it in place would strand it at the old position.
            orderedEntries.remove(entry);
            entry.setTimestamp(timestamp);
            orderedEntries.add(entry);
        }
        else
        {
            // The key itself is the entry value, so getExpungeKeys returns exactly the object
            // passed here, which is an IdentityKey in identity mode.
            entry = new TimestampedEntry(addedKey, timestamp);
            orderedEntries.add(entry);
            entryIndex.put(addedKey, entry);
        }
    }


    /** 
     * Entry accessed. Update its timestamp.
     * @param accessedKey The accessed key.
     */
    public void getCalled(Object accessedKey)
    {
        // Unknown keys, such as those of cache misses, are ignored and get no timestamp.
        TimestampedEntry entry = (TimestampedEntry)entryIndex.get(accessedKey);
        if (entry != null)
        {
            orderedEntries.remove(entry);
            entry.setTimestamp(this.nextTimestamp());
            orderedEntries.add(entry);
        }
    }


    /** 
     * Get an Object array containing the keys of the entries to be expunged.
     * @return An Object array containing the keys of the entries to be expunged.
     */
    public Object[] getExpungeKeys()
    {
        // The least recently added or accessed entry. Throws NoSuchElementException if nothing is
        // tracked.
        TimestampedEntry entryToExpunge = 
            (TimestampedEntry)orderedEntries.first();
        return new Object[] { entryToExpunge.getValue() };
    }
    
    
    /** 
     * Create a new instance of this {@link ExpungeStrategy} type.
     * This method is used to set new instances of this ExpungeStrategy implementation
     * when the cache organisation is lyered.
     * @return A new instance of this {@link ExpungeStrategy} type.
     */
    public ExpungeStrategy newInstance()
    {
        // Each layered cache gets its own counter and order.
        return new LruExpungeStrategy();
    }
    
    
    /** 
     * Entry removed from cache. Update order index.
     * @param removedKey The removed key.
     */
    public void removeCalled(Object removedKey)
    {
        TimestampedEntry entry = (TimestampedEntry)entryIndex.get(removedKey);
        if (entry != null)
        {
            // Both structures change together: an entry is in entryIndex exactly when it is in
            // orderedEntries.
            orderedEntries.remove(entry);
            entryIndex.remove(removedKey);
        }
    }
    
    
    /**
     * Set the {@link Cache} instance this ExpungeStrategy is attached to.
     * @param cache The Cache instance this ExpungeStrategy is attached to.
     */
    public void setCache(Cache cache)
    {
        this.cache = cache;
    }
    
    
    /** 
     * Get a description string for debugging purposes.
     * @return A description string for debugging purposes.
     */
    public String toString()
    {
        StringBuffer buffer = new StringBuffer();
        
        buffer.append("LRU contents: ");
        buffer.append(Constants.LINE_SEPARATOR);
        
        Iterator iterator = orderedEntries.iterator();
        TimestampedEntry entry;
        while (iterator.hasNext())
        {
            entry = (TimestampedEntry)iterator.next();
            buffer.append(entry.toString());
            buffer.append(Constants.LINE_SEPARATOR);
        }
        
        return buffer.toString();
    }
}
