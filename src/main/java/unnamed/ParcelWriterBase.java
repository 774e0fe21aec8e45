/*
 * Base of the sized Parcel writer: the three caches that nested writers share, and the framing
 * steps that a writer implements.
 */
package unnamed;

public abstract class ParcelWriterBase {
    public final ArrayHashMap readCache;
    public final ArrayHashMap writeCache;
    public final ArrayHashMap classCache;

    public ParcelWriterBase(ArrayHashMap readCache, ArrayHashMap writeCache, ArrayHashMap classCache) {
        this.readCache = readCache;
        this.writeCache = writeCache;
        this.classCache = classCache;
    }

    public abstract ParcelWriterBase beginNested();

    public abstract boolean seekKey(int key);

    public abstract void beginEntry(int key);
}
