/*
 * Presents an OfflineVault's backing ArrayHashMap as a Set, either of entries (kind 0) or of keys.
 * Reads go through the vault's valueAt, with column 0 for keys and 1 for values. Bulk writes and
 * clearing call the ArrayHashMap directly. The view holds no state of its own and always reflects
 * the live contents. For the entry set, most mutations are refused; only addAll and clear change
 * the map. Iteration hands out a MapEntryIterator for entries and a key-column MapColumnIterator
 * otherwise.
 */
package unnamed;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

// Entry set (kind 0) or key set (any other kind) of an OfflineVault.
// The 'kind' argument selects the behavior of each method.
public final class MapSetView implements Set {
  public final int kind;
    public final OfflineVault table;

public MapSetView(final OfflineVault table, int mode) {
    this.kind = mode;
    this.table = table;
}

@Override
public final boolean add(Object object) {
    // Both kinds refuse single additions; only the entry set accepts additions, and only through
    // addAll.
    switch(kind) {
      case 0: {
        Map.Entry entry = (Map.Entry) object;
        throw new UnsupportedOperationException();
      }
      default: {
        throw new UnsupportedOperationException();
      }
    }
}

@Override
public final boolean addAll(final Collection collection) {
        switch(kind) {
          case 0: {
            final Collection<Map.Entry> entries = (Collection<Map.Entry>) collection;
            // Size is compared before and after, so addAll returns true only when a new key was
            // inserted. Overwriting the values of existing keys returns false even though the map
            // changed.
            int size = ((ArrayHashMap) table.holder).count;
            for (final Map.Entry entry : entries) {
              final Object key = entry.getKey();
              final Object value = entry.getValue();
              ((ArrayHashMap) table.holder).put(key, value);
            }
            return size != ((ArrayHashMap) table.holder).count;
          }
          default: {
            throw new UnsupportedOperationException();
          }
        }
}

@Override
public final void clear() {
        switch(kind) {
          case 0:
            ((ArrayHashMap) table.holder).clear();
            break;
          default:
            ((ArrayHashMap) table.holder).clear();
            break;
        }
    }

@Override
public final boolean contains(final Object object) {
        boolean result = false;
        switch(kind) {
          case 0: {
            if (object instanceof Map.Entry) {
              final Map.Entry entry = (Map.Entry) object;
              // An entry matches only if its key is present and the stored value equals its value,
              // with null matching null. Any object that is not a Map.Entry is never contained.
              final int index = ((ArrayHashMap) table.holder).indexOfKey(entry.getKey());
              if (index >= 0) {
                  final Object value = table.valueAt(index, 1);
                  final Object entryValue = entry.getValue();
                  result = value == entryValue || (value != null && value.equals(entryValue));
                }
              }
              return result;
          }
          default:
            return ((ArrayHashMap) table.holder).indexOfKey(object) >= 0;
        }
}

@Override
public final boolean containsAll(final Collection collection) {
        boolean result = true;
        switch(kind) {
          case 0:
            // The loop stops at the first miss; an empty collection gives true.
            for (Object o : collection) {
              if (!contains(o)) {
                  result = false;
                  break;
                }
            }
            return result;
          default: {
            final ArrayHashMap ourKeys = (ArrayHashMap) table.holder;
            for (Object o : collection) {
              if (!ourKeys.containsKey(o)) {
                  result = false;
                  break;
                }
            }

            return result;
          }
        }
}

@Override
public final boolean equals(Object object) {
    switch(kind) {
      case 0:
      default:
        return OfflineVault.setsEqual(this, object);
    }
}

@Override
public final int hashCode() {
        int result = 0;
        switch(kind) {
          case 0:
            // Each entry adds its key hash XOR its value hash, with null counting as 0. One entry
            // with key hash 6 and value hash 3 adds 5.
            for (int i = ((ArrayHashMap) table.holder).count - 1; i >= 0; i--) {
              final Object objectKey = table.valueAt(i, 0);
              final Object objectValue = table.valueAt(i, 1);
              result += (objectKey == null ? 0 : objectKey.hashCode()) ^
                (objectValue == null ? 0 : objectValue.hashCode());
            }
            return result;
          default:
            // The key set's hash is the plain sum of its key hashes.
            for (int i = ((ArrayHashMap) table.holder).count - 1; i >= 0; i--) {
              final Object objectKey = table.valueAt(i, 0);
              result += (objectKey == null ? 0 : objectKey.hashCode());
            }
            return result;
        }
}

@Override
public final boolean isEmpty() {
        switch(kind) {
          case 0:
            return ((ArrayHashMap) table.holder).count == 0;
          default:
            return ((ArrayHashMap) table.holder).count == 0;
        }
}

@Override
public final Iterator iterator() {
        switch(kind) {
          case 0:
            return new MapEntryIterator(table);
          default:
            return new MapColumnIterator(table, 0);
        }
}

@Override
public final boolean remove(final Object object) {
        switch(kind) {
          case 0: {
              throw new UnsupportedOperationException();
            }
          default: {
            // Removing a key frees its slot through the vault; a missing key returns false and
            // changes nothing.
            final int index = ((ArrayHashMap) table.holder).indexOfKey(object);
            if (index >= 0) {
              table.releaseSlot(index);
              return true;
            }
            return false;
          }
        }
}

@Override
public final boolean removeAll(final Collection collection) {
        switch(kind) {
          case 0: {
              throw new UnsupportedOperationException();
          }
          default: {
            // Each element is removed through the map itself. The size comparison reports true if
            // at least one key existed.
            int size = ((ArrayHashMap) table.holder).size();
            for (Object o : collection) {
              ((ArrayHashMap) table.holder).remove(o);
            }
            return size != ((ArrayHashMap) table.holder).size();
          }
        }
}

@Override
public final boolean retainAll(final Collection collection) {
        switch(kind) {
          case 0: {
              throw new UnsupportedOperationException();
          }
        default: {
          int oldSize = ((ArrayHashMap) table.holder).size();
          // The map's own key iterator does the removals, so keys missing from the collection are
          // deleted without any index bookkeeping here.
          final Iterator it = ((ArrayHashMap) table.holder).keySet().iterator();
          while (it.hasNext()) {
              if (!collection.contains(it.next())) {
                  it.remove();
              }
          }
          return oldSize != ((ArrayHashMap) table.holder).size();
        }
      }
}

@Override
public final int size() {
        switch(kind) {
          case 0:
          default:
            return ((ArrayHashMap) table.holder).count;
        }
}

@Override
public final Object[] toArray() {
        switch(kind) {
          case 0:
            throw new UnsupportedOperationException();
          default: {
            // Keys are copied in index order.
            Object[] result = new Object[((ArrayHashMap) table.holder).count];
            for (int i = 0; i < result.length; i++) {
              result[i] = table.valueAt(i, 0);
            }
            return result;
          }
        }
}

@Override
public final Object[] toArray(final Object[] array) {
        switch(kind) {
          case 0: {
              throw new UnsupportedOperationException();
            }
        default:
        // Column 0 makes collectValues fill the array from keys.
        return table.collectValues(array, 0);
      }
}
}
