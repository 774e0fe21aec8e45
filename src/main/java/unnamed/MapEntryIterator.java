/*
 * Iterates an OfflineVault's slots by index and returns itself from next(), so one object serves
 * as the Map.Entry for whichever slot current points to. Entry methods read the key and value
 * through valueAt. They refuse to work before the first successful next() and after remove(). An
 * entry must be used before advancing: holding it keeps it tied to the iterator's position, not to
 * a fixed mapping. remove() frees the slot and steps current and last back, so the following
 * next() reads the same index again.
 */
package unnamed;

import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;

// Iterates an OfflineVault's mappings (key-value pairs); the iterator is also the current entry.
public final class MapEntryIterator implements Iterator, Map.Entry {
  public final OfflineVault table;

    // True if we can remove the current entry
    public boolean valid;

    // Index of the current entry; -1 before the first call to next()
    public int current;

    // Index of the last entry
    public int last;

  public MapEntryIterator(final OfflineVault table) {
    this.table = table;
    this.valid = false;
    // With 3 entries, last is 2 and current moves through -1, 0, 1 and 2, giving exactly three
    // next() calls.
    last = ((ArrayHashMap) this.table.holder).count - 1;
    current = -1;
}

@Override
public final boolean equals(final Object object) {
    if (!valid) {
            throw new IllegalStateException(
                    "This container does not support retaining Map.Entry objects");
          }
    if (!(object instanceof Map.Entry)) {
        return false;
      }
    final Map.Entry entry = (Map.Entry) object;
    final Object key = entry.getKey();
    final Object value = table.valueAt(current, 0);
    // Keys compare null-safely, so two null keys count as equal.
    if (key != value && (key == null || !key.equals(value))) {
      return false;
    }
    final Object entryValue = entry.getValue();
    final Object thisValue = table.valueAt(current, 1);
    return (entryValue == thisValue || (entryValue != null && entryValue.equals(thisValue)));
}

@Override
public final Object getKey() {
    if (!valid) {
            throw new IllegalStateException(
                    "This container does not support retaining Map.Entry objects");
          }
    return table.valueAt(current, 0);
}

@Override
public final Object getValue() {
    if (!valid) {
            throw new IllegalStateException(
                    "This container does not support retaining Map.Entry objects");
          }
    return table.valueAt(current, 1);
}

@Override
public final boolean hasNext() {
    return current < last;
}

@Override
public final int hashCode() {
    if (!valid) {
            throw new IllegalStateException(
                    "This container does not support retaining Map.Entry objects");
          }
    final Object key = table.valueAt(current, 0);
    final Object value = table.valueAt(current, 1);
    // Key hash XOR value hash, with null as 0, matching the Map.Entry hash rule.
    return (key == null ? 0 : key.hashCode()) ^
            (value == null ? 0 : value.hashCode());
}

@Override
public final Object next() {
    if (!hasNext()) {
        throw new NoSuchElementException();
    }
    valid = true;
    current++;
    return this;
}

@Override
public final void remove() {
    if (!valid) {
        throw new IllegalStateException();
    }
   // Because valid becomes false, the entry methods throw until next() is called again.
   table.releaseSlot(current);
    last--;
    current--;
    valid = false;
}

@Override
public final Object setValue(Object object) {
    if (!valid) {
            throw new IllegalStateException(
                    "This container does not support retaining Map.Entry objects");
          }
    // keys and values are interleaved; the value follows its key
    final int slot = (current << 1) + 1;
    // For current 2, the key sits at array index 4 and slot is 5. The value is replaced in place
    // without going through the map's put.
    final Object[] array = ((ArrayHashMap) table.holder).array;
    final Object oldValue = array[slot];
    array[slot] = object;
    return oldValue;
}

@Override
public final String toString() {
    return getKey() + "=" + getValue();
}
}
