/*
 * Reads a ConnectionResultHolder back from SafeParcel format. After validating the object header
 * it loops over field headers up to the recorded end, takes field 1 as the version and field 2 as
 * a zat built through zat.CREATOR, and skips any other id. Absent fields leave version 0 and a
 * null zat.
 */
package app.signin.internal;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

import com.google.android.gms.common.internal.zat;

public final class ConnectionResultHolderCreator implements Parcelable.Creator {

    @Override
    public final Object createFromParcel(Parcel parcel) {

        int parcelable = SafeParcelReader.validateObjectHeader(parcel);

        int version = 0;
        zat res = null;

        while (parcel.dataPosition() < parcelable) {

            int header = SafeParcelReader.readHeader(parcel);

            switch (SafeParcelReader.getFieldId(header)) {
                case 1:
                    version = SafeParcelReader.readInt(parcel, header);
                    break;
                case 2:
                    res = SafeParcelReader.createParcelable(parcel, header, zat.CREATOR);
                    break;
                default:
                    SafeParcelReader.skipUnknownField(parcel, header);
            }
        }

        // Fails when the position does not land exactly on the end offset.
        SafeParcelReader.ensureAtEnd(parcel, parcelable);
        return new ConnectionResultHolder(version, res);
    }

    @Override
    public final Object[] newArray(int size) {
        return new ConnectionResultHolder[size];
    }
}
