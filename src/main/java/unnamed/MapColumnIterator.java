/*
 * Walks one column of an OfflineVault by index, asking the vault for the key or value at each
 * position. The end is taken from the map's count at construction. remove() deletes through
 * releaseSlot and then steps index and end back by one, so the next call reads the same position
 * again and stops one element earlier.
 */
package unnamed;

import java.util.Iterator;
import java.util.NoSuchElementException;

// Iterates the keys (mode 0) or values (mode 1) of an OfflineVault, as indicated by the second argument.
public final class MapColumnIterator implements Iterator {
  public final OfflineVault table;

    // index of next element
    public int index;

    // number of elements
    public int end;

    // True if our current position is removable
    public boolean canRemove;

    public final int mode;

  public MapColumnIterator(final OfflineVault table, int mode) {
    this.table = table;
    canRemove = false;
    this.mode = mode;
    end = ((ArrayHashMap) this.table.holder).count;
}

@Override
public final boolean hasNext() {
    return index < end;
}

@Override
public final Object next() {
    if (!hasNext()) {
        throw new NoSuchElementException();
    }
    Object res = table.valueAt(index, mode);
    index++;
    canRemove = true;
    return res;
}

@Override
public final void remove() {
    if (!canRemove) {
        throw new IllegalStateException();
    }
    index--;
    end--;
    canRemove = false;
    table.releaseSlot(index);
}
}
