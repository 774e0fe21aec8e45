/*
 * Pairs a Serializable value with an int type tag. Strings get tag 0, the one-argument byte-array
 * constructor sets tag 1, and the two-argument form takes any tag.
 */
package unnamed;

import java.io.Serializable;
import java.util.Objects;

public final class TypedValue {
    public final Serializable value;
    public final int type;

    public TypedValue(String value) {
        this.value = value;
        this.type = 0;
    }

    public TypedValue(byte[] value) {
        // A null array throws NullPointerException here.
        Objects.requireNonNull(value);
        this.value = value;
        this.type = 1;
    }

    public TypedValue(int type, byte[] value) {
        this.type = type;
        this.value = value;
    }
}
