/*
 * Frames Parcel entries as a size int, a key int, then the data. beginEntry records where each
 * entry starts in offsets and writes the open entry's size when the next one begins. seekKey walks
 * the frames by those sizes. beginNested creates a child over the same parcel that shares the
 * three caches and adds two spaces to the prefix.
 */
package unnamed;

import android.os.Parcel;
import android.util.SparseIntArray;

/**
 * نگارنده/خوانندهٔ Parcel؛ هر ورودی به‌صورت (اندازه | کلید | مقدار) نوشته می‌شود.
 */
public final class ParcelSizedWriter extends ParcelWriterBase {
    public final Parcel parcel;
    public final SparseIntArray offsets = new SparseIntArray();
    public final String prefix;
    public final int start;
    public final int end;
    /**
     * Read cursor for seekKey; it begins at start and always advances by whole frames.
     */
    public int position;
    /**
     * -1 means no entry has been opened yet, so the first beginEntry has no size to write.
     */
    public int openKey = -1;
    public int readKey = -1;

    public ParcelSizedWriter(Parcel parcel) {
        this(parcel, parcel.dataPosition(), parcel.dataSize(), "",
                new ArrayHashMap(), new ArrayHashMap(), new ArrayHashMap());
    }

    public ParcelSizedWriter(Parcel parcel, int start, int end,
                      String prefix, ArrayHashMap map, ArrayHashMap map1, ArrayHashMap map2) {
        super(map, map1, map2);
        this.parcel = parcel;
        this.start = start;
        this.end = end;
        this.position = start;
        this.prefix = prefix;
    }

    @Override
    public final ParcelSizedWriter beginNested() {
        Parcel parcel = this.parcel;
        int dataPosition = parcel.dataPosition();
        int position = this.position;
        // Before anything has been read, the child is bounded by the parent's end; after that, by
        // the parent's current position.
        int end = position == start ? this.end : position;
        return new ParcelSizedWriter(parcel,
                dataPosition, end,
                prefix + "  ", readCache, writeCache, classCache);
    }

    @Override
    public final boolean seekKey(int key) {
        // ورودی‌ها را تا رسیدن به کلید یا کلیدی بزرگ‌تر (در ترتیب رشته‌ای) رد می‌کند.
        while (position < end) {
            if (readKey == key)
                return true;
            // Keys are compared as decimal strings. Seeking 10 while at key 2 stops, because "2"
            // sorts after "10", and seeking 9 while at key 10 keeps scanning.
            if (String.valueOf(readKey).compareTo(String.valueOf(key)) > 0)
                return false;

            int position = this.position;
            Parcel parcel = this.parcel;
            parcel.setDataPosition(position);
            // The size counts from the frame's own size slot, so adding it to position lands on
            // the next frame's size.
            int approxSize = parcel.readInt();
            readKey = parcel.readInt();
            this.position += approxSize;
        }
        return readKey == key;
    }

    /**
     * آغازِ یک ورودی جدید؛ اندازهٔ ورودی قبلی را می‌نویسد و جای اندازه و کلید را رزرو می‌کند.
     */
    @Override
    public final void beginEntry(int key) {
        int openKey = this.openKey;
        SparseIntArray offsets = this.offsets;
        Parcel parcel = this.parcel;

        // a is the open entry's size slot and b the current end. For example, an entry at offset
        // 100 ending at 140 gets 40, and writing then resumes at 140.
        if (openKey >= 0) {
            int a = offsets.get(openKey);
            int b = parcel.dataPosition();
            parcel.setDataPosition(a);
            parcel.writeInt(b - a);
            parcel.setDataPosition(b);
        }
        this.openKey = key;

        offsets.put(key, parcel.dataPosition());

        // A placeholder size of 0, replaced when the next entry begins.
        parcel.writeInt(0);
        parcel.writeInt(key);
    }
}
