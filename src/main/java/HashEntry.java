/**
 * One entry of an ObjectHashMap bucket chain; hash is the key's hash code, kept for rehashing.
 */
final class HashEntry {
    int hash;
    Object key;
    Object value;
    /**
     * Next entry in the same bucket; null ends the chain.
     */
    HashEntry next;

    HashEntry(int hash, Object key, Object value) {
        this.hash = hash;
        this.key = key;
        this.value = value;
    }
}
