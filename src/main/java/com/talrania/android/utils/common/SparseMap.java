package com.talrania.android.utils.common;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Efficient map structure that only allocates memory as needed but manages
 * dynamic capacity with an array that is kept sorted by keys (much like {@link ArrayList}).
 *
 * The mapping is from {@link java.lang.Integer} keys to Object values.
 *
 * Removed values are marked with a tombstone and compacted away lazily.
 */
public class SparseMap<E> implements Serializable, Cloneable, Iterable<E>, Map {
    /***********************************************************************************************
     * Constants and data
     **********************************************************************************************/

    private enum Marker { TOMBSTONE }

    /**
     * Marker for removed values; an enum constant, so a serialized map reads back the same marker
     */
    private static final Object TOMBSTONE = Marker.TOMBSTONE;

    /**
     * Sorted {@link java.lang.Integer} keys of the mapping
     */
    private int[] keys;

    /**
     * Values for the keys at the same index in {@link #keys}
     */
    private Object[] values;

    /**
     * Cache size of the mapping and thus the internal array lengths
     * valid indices in {@link #keys} and {@link #values} must be within
     * 0..{@code size}
     */
    private int size;

    /**
     * Set while {@link #values} contains tombstones
     */
    private boolean needsCompaction = false;


    /***********************************************************************************************
     * Construction
     **********************************************************************************************/

    /**
     * Default constructor, calls through to {@link #SparseMap(int)} with some initial capacity
     */
    public SparseMap() {
        // Ten requested entries become 13 slots: idealCapacity(10) rounds 40 bytes up to 52, and
        // 52 / 4 = 13.
        this(10);
    }

    /**
     * Constructor initializes the internal {@link #size} and array lengths with the given
     * capacity
     * @param initialCapacity the initial capacity used to compute the ideal capacities used
     *                        for the internal arrays. This should be the absolute minimum number
     *                        of items stored within the map. If more items are stored
     *                        performance will be sub-optimal
     */
    public SparseMap(int initialCapacity) {
        // Both arrays always have the same length. A zero or negative capacity still yields one
        // slot.
        int n = idealCapacity(initialCapacity);
        keys = new int[n];
        values = new Object[n];
        size = 0;
    }


    /***********************************************************************************************
     * Map implementations
     **********************************************************************************************/

    public static class Entry<V> implements Serializable, Map.Entry {
        /**
         * This pair is detached: setValue changes only this object, never the map it came from.
         * hashCode follows the Map.Entry rule of key hash XOR value hash.
         */
        private final Integer key;
        private V value;

        public Integer keyAsInteger() {
            return key;
        }

        public Entry(Integer key, V value) {
            this.key = key;
            this.value = value;
        }

        @Override
        public boolean equals(Object other) {
            boolean result = false;
            if (other instanceof Map.Entry) {
                Map.Entry otherEntry = (Map.Entry) other;
                result = this.key.equals(otherEntry.getKey()) && this.value.equals(otherEntry.getValue());
            }
            return result;
        }

        @Override
        public Object getKey() {
            return keyAsInteger();
        }

        @Override
        public V getValue() {
            return value;
        }

        @Override
        public int hashCode() {
            return (key == null ? 0 : key.hashCode()) ^ (value == null ? 0 : value.hashCode());
        }

        @Override
        public Object setValue(Object value) {
            final V prev = this.value;
            this.value = (V) value;
            return prev;
        }

        @Override
        public String toString() {
            return key + "=" + value;
        }
    }


    /***********************************************************************************************
     * Private implementation
     **********************************************************************************************/

    /**
     * Binary search over {@code a[start..start+len)} that returns the index of the key or,
     * if the key is missing, the index where it should be inserted as {@code ~index}.
     * That way the caller knows where to insert a value to maintain the sorted
     * key array.
     */
    private static int binarySearch(int[] a, int start, int len, int key) {
        // The bounds are open: low sits one before the range and high one past it. The loop keeps
        // a[low] < key <= a[high] and ends with high at the first element not below key.
        int low = start - 1;
        int high = start + len;

        while (high - low > 1) {
            int guess = (high + low) / 2;

            if (a[guess] < key) {
                low = guess;
            }
            else {
                high = guess;
            }
        }

        // Example: keys {2, 5, 9} and key 6 end with high = 2. Since a[2] is 9, the result is ~2 =
        // -3. A key above all others gives ~(start + len).
        if (high == start + len) {
            high = ~(start + len);
        }
        else if (a[high] != key) {
            high = ~high;
        }

        return high;
    }

    /**
     * Compacts the mapping to contain no invalid values as indicated by the presence
     * of {@link #TOMBSTONE} instances within the value array. This frees room within
     * all internal arrays, so insertion indices found before compacting are no longer valid.
     */
    private void compact() {
        // This is a stable in-place pass: live entries keep their relative order, so keys stay
        // sorted. Slots past the new size hold only null or a tombstone.
        final int oldSize = size;
        int[] keys = this.keys;
        Object[] values = this.values;
        int newSize = 0;
        for (int i = 0; i < oldSize; i++) {
            Object val = values[i];
            if (val != TOMBSTONE) {
                if (i != newSize) {
                    keys[newSize] = keys[i];
                    values[newSize] = val;
                    // The moved-from slot is cleared so the array keeps no second reference to the
                    // value.
                    values[i] = null;
                }

                newSize++;
            }
        }
        // From here on no tombstone lies below size.
        needsCompaction = false;
        size = newSize;
    }

    /**
     * Array length for the given number of 4 byte entries
     */
    private static int idealCapacity(int initialCapacity) {
        // Each slot counts as 4 bytes, so idealCapacity(14) = computeArraySize(56) / 4 = 116 / 4 =
        // 29.
        return computeArraySize(initialCapacity * 4) / 4;
    }

    /**
     * Rounds the byte size up to the next power of two minus 12
     */
    private static int computeArraySize(int initialCapacity) {
        // Picks the smallest 2^i - 12, with i from 4, that is not below the request: 0..4 give 4,
        // 5..20 give 20, and 40 gives 52.
        final int sizeFor4Bytes = 4;
        int capacity = initialCapacity;
        for (int i = sizeFor4Bytes; i < 32; i++) {
            if (capacity <= (1 << i) - 12) {
                capacity = (1 << i) - 12;
                break;
            }
        }
        return capacity;
    }


    /***********************************************************************************************
     * Public implementation
     **********************************************************************************************/

    public SparseMap<E> copy() {
        SparseMap<E> result = null;
        try {
            // super.clone copies size and needsCompaction. Cloning both arrays keeps later puts
            // and removes from reaching the original, while the stored values themselves are
            // shared.
            result = (SparseMap<E>) super.clone();
            result.keys = keys.clone();
            result.values = values.clone();
        }
        catch (CloneNotSupportedException e) {
            // impossible we're cloneable
            result = null;
        }

        return result;
    }

    /**
     * Returns the value for the given key or {@code null}
     */
    public E valueAt(int key) {
        return valueAt(key, null);
    }

    /**
     * Returns the value for the given key or the default value if none is mapped
     */
    public E valueAt(int key, E defaultValue) {
        // This does not compact. A tombstoned slot still holds its key and can be found, so its
        // value is checked and treated as missing.
        int i = binarySearch(keys, 0, size, key);
        Object val = (i > -1 && values[i] != TOMBSTONE) ? values[i] : defaultValue;
        return (E) val;
    }

    public E putBoxed(Integer key, E value) {
        return putValue(key, value);
    }

    /**
     * Removes the value stored at the given key
     * @param key the key whose mapping should be removed
     * @return the value removed for the given key or {@code null} if no value
     * mapping to the key exists
     */
    public E removeAt(int key) {
        // Removal only marks the slot. The key stays in place, so the array stays sorted and
        // nothing shifts until the next compaction.
        int i = binarySearch(keys, 0, size, key);
        E val = null;
        if (i > -1 && values[i] != TOMBSTONE) {
            val = (E) values[i];
            values[i] = TOMBSTONE;
            needsCompaction = true;
        }

        return val;
    }

    /**
     * Stores the given value for the given key
     *
     * @param key the key whose mapping to the value should be set
     * @param value the new value the key maps to
     * @return the old value mapped to the key or {@code null}
     */
    public E putValue(int key, E value) {
        // A non-negative index is either a live or a tombstoned entry for this very key; both are
        // overwritten in place.
        int i = binarySearch(keys, 0, size, key);
        Object prevValue = null;
        if (i >= 0) {
            prevValue = values[i];
            values[i] = value;
            if (prevValue == TOMBSTONE) {
                // in case we set a tombstoned value its prev value of course is null
                prevValue = null;
            }
        }
        else {
            i = ~i;
            // ~i is the first slot whose key exceeds the new one, and the key before it is
            // smaller, so overwriting the tombstoned key keeps the order.
            if (i < size && values[i] == TOMBSTONE) {
                // we can reuse invalidated array space only if the key
                // sorts into exactly that slot
                keys[i] = key;
                values[i] = value;
            }
            else {
                // when the arrays are full but contain tombstones compact them first
                // so we may not need to allocate bigger arrays below
                if (needsCompaction && size >= keys.length) {
                    compact();

                    // the next place to search for is different now that we compacted out
                    // potentially unused ids
                    i = ~binarySearch(keys, 0, size, key);
                }

                if (size >= keys.length) {
                    // The whole old arrays are copied, tombstones included, before the tail shift
                    // below opens the slot.
                    int n = idealCapacity(size + 1);
                    final int[] newKeys = new int[n];
                    final Object[] newValues = new Object[n];
                    System.arraycopy(keys, 0, newKeys, 0, keys.length);
                    System.arraycopy(values, 0, newValues, 0, values.length);
                    keys = newKeys;
                    values = newValues;
                }

                if (size - i != 0) {
                    // arraycopy handles the overlapping ranges, moving [i, size) right by one to
                    // open slot i. This needs size < keys.length, which the growth step
                    // guarantees.
                    System.arraycopy(keys, i, keys, i + 1, size - i);
                    System.arraycopy(values, i, values, i + 1, size - i);
                }

                keys[i] = key;
                values[i] = value;
                ++size;
            }
        }

        // Returns null for a new key, for a tombstoned key and for a key that mapped to null.
        return (E) prevValue;
    }

    /**
     * Removes the value stored at the given key
     * @param key the key whose mapping should be removed
     * @return the value removed for the given key or {@code null} if no value
     * mapping to the key exists
     */
    public E delete(int key) {
        return removeAt(key);
    }

    /**
     * Clears the current mapping to clear all cached values and setting the size to
     * 0. The internal arrays keep their capacity.
     */
    @Override
    public void clear() {
        // Only slots below size are nulled. Keys are left as they are because size hides them.
        final int n = size;
        Object[] values = this.values;
        for (int i = 0; i < n; i++) {
            values[i] = null;
        }
        this.size = 0;
        needsCompaction = false;
    }

    @Override
    public Object clone() {
        return copy();
    }

    @Override
    public boolean containsKey(Object key) {
        // indexOfKey compacts first, so a non-negative index here is always a live entry.
        // Non-Integer keys are never contained.
        return key instanceof Integer && indexOfKey(((Integer)key)) >= 0;
    }

    @Override
    public boolean containsValue(Object value) {
        boolean isContained = false;
        // Scans the whole array, not just up to size. Slots past size hold only null or a
        // tombstone, and both are skipped. A null argument throws NullPointerException once a
        // non-null stored value is met.
        for (Object val : values) {
            if (val != null && val != TOMBSTONE && value.equals(val)) {
                isContained = true;
                break;
            }
        }
        return isContained;
    }

    /**
     * Removes the value at the given array index
     */
    public E removeIndex(int index) {
        // The index is an array position, not a key. It is used without compacting, so it refers
        // to the current layout including tombstones.
        E val = null;
        if (values[index] != TOMBSTONE) {
            val = (E) values[index];
            values[index] = TOMBSTONE;
            needsCompaction = true;
        }

        return val;
    }

    /**
     * Returns the value at the given array index, compacting first if needed
     */
    public E valueAtIndex(int index) {
        // Compacting first makes indices dense: 0..size() - 1 always hit live entries in ascending
        // key order.
        if (needsCompaction) {
            compact();
        }

        return (E) values[index];
    }

    @Override
    public Set<Map.Entry<Integer, E>> entrySet() {
        if (needsCompaction) {
            compact();
        }
        // Returns a snapshot in a HashSet, so order is lost, and setValue on an entry does not
        // write back into the map.
        Set<Map.Entry<Integer, E>> entries = new HashSet<>(size);
        for (int i = 0; i < size; i++) {
            entries.add(new Entry<>(keys[i], (E) values[i]));
        }

        return entries;
    }

    /**
     * Returns the array index of the key or a negative insertion point if it is missing
     */
    public int indexOfKey(int key) {
        // Compacting before the search keeps the returned index valid for valueAtIndex and
        // removeIndex, which would otherwise see entries shift.
        if (needsCompaction) {
            compact();
        }

        return binarySearch(keys, 0, size, key);
    }

    @Override
    public E get(Object key) {
        // Returns null both for a missing key and for a key mapped to null.
        return key instanceof Integer ? valueAt(((Integer) key)) : null;
    }

    @Override
    public boolean isEmpty() {
        if (needsCompaction) {
            compact();
        }

        return size == 0;
    }

    /**
     * Walks values by array index in ascending key order. Changing the map other than through
     * remove() shifts indices under it, and nothing detects that.
     */
    protected static class ValueIterator<E> implements Iterator<E> {
        private final SparseMap<E> map;

        private int index;

        protected ValueIterator(SparseMap<E> map) {
            this.map = map;
            index = 0;
        }

        @Override
        public boolean hasNext() {
            return index < map.size();
        }

        @Override
        public E next() {
            E value = map.valueAtIndex(index);
            ++index;

            return value;
        }

        @Override
        public void remove() {
            // Must follow next(): it tombstones the value just returned and steps back. The next
            // hasNext() calls size(), whose compaction moves the following entry into that index.
            // Before any next() it indexes -1 and throws ArrayIndexOutOfBoundsException.
            map.removeIndex(index - 1);
            --index;
        }
    }

    @Override
    public Iterator<E> iterator() {
        return new ValueIterator<>(this);
    }

    @Override
    public Set<Integer> keySet() {
        if (needsCompaction) {
            compact();
        }
        // Returns a snapshot in a HashSet, so it is not sorted and changing it does not change the
        // map.
        Set<Integer> keySet = new HashSet<>(size);
        for (int i = 0; i < size; i++) {
            keySet.add(keys[i]);
        }

        return keySet;
    }

    @Override
    public Object put(Object key, Object value) {
        // A non-Integer key throws ClassCastException. A null key throws NullPointerException when
        // unboxed for putValue.
        return putBoxed(((Integer) key), (E) value);
    }

    @Override
    public void putAll(Map map) {
        for (Object objEntry : map.entrySet()) {
            Map.Entry entry = (Map.Entry) objEntry;
            // Keys are unboxed one by one, so a failing entry leaves the earlier ones stored.
            putValue((Integer) entry.getKey(), (E) entry.getValue());
        }
    }

    @Override
    public E remove(Object key) {
        return key instanceof Integer ? delete((Integer) key) : null;
    }

    @Override
    public int size() {
        if (needsCompaction) {
            compact();
        }
        return size;
    }

    @Override
    public Collection<E> values() {
        if (needsCompaction) {
            compact();
        }
        // Values come out in ascending key order as a detached list.
        ArrayList<E> values = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            Object val = this.values[i];
            values.add((E) val);
        }

        return values;
    }
}
