package iaik.pki.store.cache;

import iaik.pki.utils.Constants;

import java.util.Comparator;

/**
 * This class represents an entry in the cache ordering index. 
 * It pairs a value with a "timestamp".
 */
class TimestampedEntry
{
    /** The entry timestamp */
    protected Long timestamp;
    
    /** The entry value */
    protected Object value;
    
    
    /** 
     * Create new timestamped entry.
     * @param entryValue The entry value.
     * @param time The entry creation timestamp.
     */
    TimestampedEntry(Object entryValue, Long time)
    {
        timestamp = time;
        value = entryValue;
    }
    
    
    /** 
     * Comparator for timestamped objects. 
     * @return The objects timestamp comparator.
     */    
    public static Comparator comparator()
    {
        // Ordering for the LRU TreeSet: equal entries give 0, otherwise entries compare by
        // timestamp. Anything else, including non-entries or different values sharing a timestamp,
        // gives -1, so timestamps must be unique for a consistent order.
        return new Comparator() 
        {
            public int compare(Object o1, Object o2)
            {
                int ret = -1;
                if ((o1 instanceof TimestampedEntry) && (o2 instanceof TimestampedEntry))
                {
                    if (o1.equals(o2))
                    {
                        ret = 0;
                    }
                    else
                    {
                        TimestampedEntry e1 = (TimestampedEntry)o1, e2 = (TimestampedEntry)o2;
                        int cmp = e1.timestamp.compareTo(e2.timestamp);
                        if (cmp != 0)
                        {
                            ret = cmp;
                        }
                    }
                }
                return ret;
            }
        };
    }
        
    
    /** 
     * Get the contained entry value.
     * @return The contained entry value.
     */
    public Object getValue()
    {
        return value;
    }
    
    
    /** 
     * Set a new timestamp value.
     * @param time The new timestamp value.
     */
    public void setTimestamp(Long time)
    {
        // Changing the timestamp while the entry sits in a sorted set leaves it at its old
        // position; remove it first and re-add it afterwards.
        timestamp = time;
    }
    
    
    /** 
     * Set a new value to the entry. 
     * @param entryValue The new value to set to the entry.
     */
    public void setValue(Object entryValue)
    {
        value = entryValue;
    }

    
    /** 
     * Get the timestamp of the cache entry. 
     * @return The timestamp of the cachentry.
     */
    public Long getTimestamp()
    {
        return this.timestamp;
    }
    
    
    /** 
     * Entries only equal if their values and timestamps are equal. 
     * @return True if the values and timestamps of two cache entries are equal,
     *         false otherwise.
     * @param o The other object.
     */
    public boolean equals(Object o)
    {
        boolean ret = false;
        if (o instanceof TimestampedEntry)
        {
            TimestampedEntry that = (TimestampedEntry)o;
            // Both timestamp and value must be non-null, otherwise this throws
            // NullPointerException.
            if (this.getTimestamp().equals(that.getTimestamp()) &&
                this.getValue().equals(that.getValue()))
            {
                ret = true;
            }
        }
        return ret;
    }
    
    
    /** 
     * Get a description string for debugging purposes.
     * @return A description string for debugging purposes.
     */
    public String toString()
    {
        StringBuffer buffer = new StringBuffer();
        
        buffer.append(' ');
        buffer.append(timestamp.toString());
        buffer.append("    ");
        buffer.append(value.toString());
        // Ends with a line separator; LruExpungeStrategy.toString adds another after each entry.
        buffer.append(Constants.LINE_SEPARATOR);
        return buffer.toString();
    }
}
