// This is a class which can help programmers map keys to values.
public class ObjectHashMap
{
    /**
     * Load factor in percent.
     */
    private final int loadFactor;

    /**
     * Hash table slots.
     */
    HashEntry[] buckets;

    /**
     * Power of two hash table.
     */
    private final boolean powerOfTwo;

    /**
     * Number of map entries.
     */
    int count;

    /**
     * Constructs a hash table using the default threshold.
     */
    public ObjectHashMap()
    {
        // Use a load factor of 75%.
        this(16, 75);
    }

    /**
     * Constructs a hash table using the specified table and load factor.
     * 
     * @param initialCapacity
     *            defines the number of buckets for this hash table
     * @param loadFactor
     *            defines the load balance between allocated buckets and entries in the table. It
     *            defines the percentage of buckets that may be allocated before the table is rehashed.
     * @exception IllegalArgumentException
     *                if the initial capacity is less than or equal to zero.
     */
    public ObjectHashMap(int initialCapacity, int loadFactor)
    {
        // A loadFactor of 0 would divide by zero.
        if (initialCapacity <= 0)
        {
            throw new IllegalArgumentException();
        }
        // Bucket count is capacity over load: 16 at 75% gives 21 buckets, which is not a power of
        // two, so modulo indexing is used.
        int n = (100 * initialCapacity) / loadFactor;
        int x = 1;
        while (n > x)
        {
            x <<= 1;
        }
        // Mask indexing needs a length that is an exact power of two; otherwise the hash is
        // reduced with modulo.
        powerOfTwo = x == n;

        buckets = new HashEntry[n];
        this.loadFactor = loadFactor;
    }

    /**
     * Puts the specified element into the hashtable, using the specified key.
     * 
     * @param key
     *            the specified key in the hashtable
     * @see #get(Object)
     * @see java.lang.Object#equals(Object)
     */
    public Object put(Object key, Object value)
    {
        if (key == null || value == null)
        {
            throw new IllegalArgumentException("HashMap cannot accept null " + "key [" + key + "] or value [" + value + "].");
        }

        // Grows once the fill passes loadFactor percent, checked before the insert, so the table
        // may be one entry over.
        if (count * 100 / buckets.length > loadFactor)
        {
            rehash();
        }

        int keyHash = key.hashCode();
        int index;
        if (powerOfTwo)
        {
            // Clearing the sign bit keeps the index non-negative for negative hash codes.
            index = keyHash & 0x7FFFFFFF & buckets.length - 1;
        }
        else
        {
            index = (keyHash & 0x7FFFFFFF) % buckets.length;
        }
        HashEntry entry = buckets[index];

        if (entry == null)
        {
            buckets[index] = new HashEntry(keyHash, key, value);
            count++;
            return null;
        }
        else
        {
            HashEntry tail = entry;
            do
            {
                if (entry.key.equals(key))
                {
                    // Key already exists among the linked list elements. Replacing the value with the new one.
                    Object oldValue = entry.value;
                    entry.value = value;
                    return oldValue;
                }
                tail = entry;
                entry = entry.next;
            } while (entry != null);
            // Add element to the tail of the singly-linked list.
            tail.next = new HashEntry(keyHash, key, value);
            count++;
            return null;
        }
    }

    public Object get(Object key)
    {
        if (key == null)
        {
            throw new IllegalArgumentException();
        }

        int index;
        if (powerOfTwo)
        {
            index = key.hashCode() & 0x7FFFFFFF & buckets.length - 1;
        }
        else
        {
            index = (key.hashCode() & 0x7FFFFFFF) % buckets.length;
        }
        HashEntry entry = buckets[index];
        if (entry == null)
        {
            return null;
        }
        do
        {
            if (entry.key.equals(key))
            {
                return entry.value;
            }
            entry = entry.next;
        } while (entry != null);
        return null;
    }
    
    /**
     * Removes the key from its chain and returns its value, or null if it is absent.
     */
    public Object remove(Object key) {
        if (key == null) {
            throw new IllegalArgumentException();
        }
        int index;
        if (powerOfTwo) {
            index = key.hashCode() & 0x7FFFFFFF & buckets.length - 1;
        }
        else {
            index = (key.hashCode() & 0x7FFFFFFF) % buckets.length;
        }
        HashEntry entry = buckets[index];
        
        if (entry == null) {
            return null;
        }
        
        HashEntry prev = null;
        do {
            if (entry.key.equals(key)) {
              	// Removing the head of a chain makes its successor the new head of the bucket.
              	if (prev == null)
                    buckets[index] = entry.next;
                else
                    prev.next = entry.next;

				count--;
                return entry.value;
            }
			prev = entry;
            entry = entry.next;
        } while (entry != null);
        return null;
    }

    public boolean isEmpty()
    {
        return count == 0 ? true : false;
    }

    public int size()
    {
        return count;
    }

    public Object[] values()
    {
        return fillValues(new Object[count]);
    }

    /**
     * out must hold at least count entries; order follows bucket order, not insertion order.
     */
    public Object[] fillValues(Object[] out)
    {
        for (int i = 0, x = 0; i < buckets.length; i++)
        {
            for (HashEntry entry = buckets[i]; entry != null; entry = entry.next, x++)
            {
                out[x] = entry.value;
            }
        }
        return out;
    }

    public Object[] keys()
    {
        return fillKeys(new Object[count]);
    }

    public Object[] fillKeys(Object[] out)
    {
        for (int i = 0, x = 0; i < buckets.length; i++)
        {
            for (HashEntry entry = buckets[i]; entry != null; entry = entry.next, x++)
            {
                out[x] = entry.key;
            }
        }
        return out;
    }

    public String toString()
    {
        // 23 characters per entry is only a starting size for the buffer.
        StringBuffer b = new StringBuffer(count * 23);
        b.append(super.toString()).append("{\n");
        Object[] values = values();
        for (int i = 0; i < values.length; i++)
        {
            b.append(values[i]);
            b.append('\n');
        }
        b.append('}');
        return b.toString();
    }

    /**
     * Reorganizes the whole table. This is an internal function which is used to restructure the hash table when the
     * threshold is reached. Existing entries are distributed into the new slots and the slot bucket vector of this table is replaced with a new, greater sized
     * one. By default, the slot size is doubled or as close as possible.
     * 
     * @see #put(Object, Object)
     * @see java.lang.Object#hashCode()
     */
    private void rehash()
    {
        int newLength;
        // Doubling keeps a power-of-two length; otherwise 2n-1 is used, e.g. 21 grows to 41.
        if (powerOfTwo) newLength = buckets.length << 1;
        else
        newLength = (buckets.length << 1) - 1;
        HashEntry[] tmpTable = new HashEntry[newLength];
        for (int i = 0; i < buckets.length; i++)
        {
            HashEntry current = buckets[i], scan, tmp = null;

            while (current != null)
            {
                int index;
                if (powerOfTwo)
                {
                    // Uses the stored hash so keys need not be hashed again.
                    index = current.hash & 0x7FFFFFFF & newLength - 1;
                }
                else
                {
                    index = (current.hash & 0x7FFFFFFF) % newLength;
                }
                scan = tmpTable[index];
                if (scan == null)
                {
                    tmpTable[index] = current;
                }
                else
                {
                    while (scan.next != null)
                    {
                        scan = scan.next;
                    }
                    scan.next = current;
                }
                tmp = current;
                current = current.next;
                // The moved entry is cut from its old chain so it does not bring its old
                // successors into the new bucket.
                tmp.next = null;
            }
        }
        buckets = tmpTable;
    }
}
