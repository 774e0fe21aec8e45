/*
 * Serves as the Parcelable.Creator for ParcelImpl: it rebuilds ParcelImpl objects from a Parcel
 * and allocates typed arrays of them.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.versionedparcelable.ParcelImpl;

public final class ParcelImplCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel in) {
        return new ParcelImpl(in) {};
    }

    @Override
    public final Object[] newArray(int size) {
        return new ParcelImpl[size];
    }
}
