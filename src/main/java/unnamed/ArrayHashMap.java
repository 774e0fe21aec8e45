/*
 * A small array map: keys and values interleaved in array (key at 2i, value at 2i+1), count
 * pairs in use. OfflineVault's map views and ParcelWriterBase's caches sit on it.
 */
package unnamed;

import java.util.Objects;
import java.util.Set;

public final class ArrayHashMap {
    public Object[] array = new Object[8];
    public int count;

    /**
     * Scans the count pairs in use from the start, comparing with Objects.equals, so a null key
     * can be stored and found; returns the pair index, not the array slot, or -1 when absent.
     */
    public int indexOfKey(Object key) {
        for (int i = 0; i < count; i++) {
            if (Objects.equals(array[i << 1], key)) return i;
        }
        return -1;
    }

    public int indexOfValue(Object value) {
        for (int i = 0; i < count; i++) {
            if (Objects.equals(array[(i << 1) + 1], value)) return i;
        }
        return -1;
    }

    public boolean containsKey(Object key) {
        return indexOfKey(key) >= 0;
    }

    /**
     * An existing key keeps its place and only its value is swapped, and the old value is
     * returned; a new key is appended after the last pair. When every slot is full the array
     * doubles: the first 8 slots hold 4 pairs, so the 5th new key grows it to 16.
     */
    public Object put(Object key, Object value) {
        int index = indexOfKey(key);
        if (index >= 0) {
            Object old = array[(index << 1) + 1];
            array[(index << 1) + 1] = value;
            return old;
        }
        if ((count << 1) == array.length) {
            array = java.util.Arrays.copyOf(array, array.length * 2);
        }
        array[count << 1] = key;
        array[(count << 1) + 1] = value;
        count++;
        return null;
    }

    /**
     * Moves every later pair down one place so order is kept, then nulls the freed last pair so
     * the array holds no stale references; index must be below count.
     */
    public Object removeAt(int index) {
        Object old = array[(index << 1) + 1];
        System.arraycopy(array, (index + 1) << 1, array, index << 1, (count - index - 1) << 1);
        count--;
        array[count << 1] = null;
        array[(count << 1) + 1] = null;
        return old;
    }

    /**
     * Returns the removed value, or null when the key is absent, which looks the same as removing
     * a key mapped to null.
     */
    public Object remove(Object key) {
        int index = indexOfKey(key);
        return index >= 0 ? removeAt(index) : null;
    }

    public void clear() {
        java.util.Arrays.fill(array, null);
        count = 0;
    }

    public int size() {
        return count;
    }

    public Set keySet() {
        return new MapSetView(new OfflineVault(this), 1);
    }
}
