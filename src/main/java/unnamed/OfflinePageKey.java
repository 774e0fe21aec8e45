/*
 * Wraps an AssetPathHandler as a hash key paired with the fixed "/offline/" label. Two keys are
 * equal when their handlers are equal, and the hash mixes the handler's hash with a constant.
 */
package unnamed;

public final class OfflinePageKey {
  public final AssetPathHandler key;

  public OfflinePageKey(AssetPathHandler key) {
    this.key = key;
}

@Override public final boolean equals(Object o) {
    if (o instanceof OfflinePageKey) {
      OfflinePageKey that = (OfflinePageKey) o;
      if (that.key.equals(key)) {
        return true;
      }
    }
    return false;
}

@Override public final int hashCode() {
    return key.hashCode() ^ 0xb200fdb;
}

/** Returns a string containing a concise, human-readable description of this object. */
@Override public final String toString() {
    return "Pair{/offline/ " + key + "}";
}
}
