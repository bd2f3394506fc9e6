/*
 * Rebuilds an AccountSignInResult from a parcel in SafeParcel format, serving as that class's
 * CREATOR. It reads field headers up to the end offset taken from the object header and dispatches
 * on each field id. It then passes the collected values to the package-private constructor.
 */
package app.signin.internal;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

import com.google.android.gms.common.internal.zav;
import com.google.android.gms.common.ConnectionResult;

public final class AccountSignInResultCreator implements Parcelable.Creator {

    @Override
    public final Object createFromParcel(Parcel parcel) {

        int parcelable = SafeParcelReader.validateObjectHeader(parcel);

        int version = 0;
        ConnectionResult res = null;
        zav info = null;

        // Fields may arrive in any order and unknown ids are skipped, so a missing field keeps its
        // default of version 0 or a null value.
        while (parcel.dataPosition() < parcelable) {

            int header = SafeParcelReader.readHeader(parcel);

            switch (SafeParcelReader.getFieldId(header)) {
                case 1:
                    version = SafeParcelReader.readInt(parcel, header);
                    break;
                case 2:
                    res = SafeParcelReader.createParcelable(parcel, header, ConnectionResult.CREATOR);
                    break;
                case 3:
                    info = SafeParcelReader.createParcelable(parcel, header, zav.CREATOR);
                    break;
                default:
                    SafeParcelReader.skipUnknownField(parcel, header);
            }
        }

        // Fails when the read position does not stop exactly on the recorded end.
        SafeParcelReader.ensureAtEnd(parcel, parcelable);
        return new AccountSignInResult(version, res, info);
    }

    @Override
    public final Object[] newArray(int size) {
        return new AccountSignInResult[size];
    }
}
