/*
 * Exposes the values of an OfflineVault's backing ArrayHashMap as a live Collection. Lookups scan
 * values with indexOfValue, and reads use valueAt column 1. Removals go through the vault's
 * releaseSlot, so each key leaves with its value. Adding is refused, since a value alone has no
 * key.
 */
package unnamed;

import java.util.Collection;
import java.util.Iterator;

// Values view over an OfflineVault.
public final class MapValuesView implements Collection {
  public final OfflineVault table;

  public MapValuesView(final OfflineVault table) {
    this.table = table;
}

@Override
public final boolean add(final Object object) {
    throw new UnsupportedOperationException();
}

@Override
public final boolean addAll(final Collection collection) {
    throw new UnsupportedOperationException();
}

@Override
public final void clear() {
    ((ArrayHashMap) this.table.holder).clear();
}

@Override
public final boolean contains(final Object object) {
    return ((ArrayHashMap) this.table.holder).indexOfValue(object) >= 0;
}

@Override
public final boolean containsAll(final Collection collection) {
    for (Object o : collection) {
        if (!contains(o)) {
            return false;
        }
    }
    return true;
}

@Override
public final boolean isEmpty() {
    return ((ArrayHashMap) this.table.holder).count == 0;
}

@Override
public final Iterator iterator() {
    return new MapColumnIterator(table, 1);
}

@Override
public final boolean remove(final Object object) {
    // Only the first slot holding an equal value is removed; other entries with the same value
    // remain.
    final int index = ((ArrayHashMap) this.table.holder).indexOfValue(object);

    if (index >= 0) {
      this.table.releaseSlot(index);
        return true;
    }
        return false;
}

@Override
public final boolean removeAll(final Collection collection) {
  boolean result = false;
  int size = ((ArrayHashMap) this.table.holder).count;
  for (int i = 0; i < size; i++) {
      if (collection.contains(this.table.valueAt(i, 1))) {
        this.table.releaseSlot(i);
          // After a removal, i and size both step back, so index i is checked again. Removing at
          // index 1 of 3 rechecks index 1 with size 2.
          i--;
          size--;
          result = true;
        }
      }
    return result;
}

@Override
public final boolean retainAll(final Collection collection) {
    boolean result = false;
    int size = ((ArrayHashMap) this.table.holder).count;
    for (int i = 0; i < size; i++) {
        // The test is the reverse of removeAll's. The result is true when at least one entry was
        // removed.
        if (!collection.contains(this.table.valueAt(i, 1))) {
          this.table.releaseSlot(i);
            i--;
            size--;
            result = true;
        }
    }
    return result;
}

@Override
public final int size() {
    return ((ArrayHashMap) this.table.holder).count;
}

@Override
public final Object[] toArray() {
    Object[] result = new Object[((ArrayHashMap) this.table.holder).count];
    for (int i = 0; i < result.length; i++) {
      result[i] = this.table.valueAt(i, 1);
    }
    return result;
}

@Override
public final Object[] toArray(final Object[] array) {
    return this.table.collectValues(array, 1);
}
}
