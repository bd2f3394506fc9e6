/*
 * Rebuilds a SignInStatusResult from SafeParcel format by scanning field headers up to the end
 * offset returned by validateObjectHeader. Ids 1 and 2 are ints for the version and the status
 * code, id 3 is an Intent built through Intent.CREATOR, and any other id is skipped.
 */
package app.signin.internal;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class SignInStatusResultCreator implements Parcelable.Creator {

    @Override
    public final Object createFromParcel(Parcel parcel) {

        int off = SafeParcelReader.validateObjectHeader(parcel);

        int version = 0, statusCode = 0;
        Intent res = null;

        // A missing field 2 leaves statusCode at 0, which getStatus reports as success. A missing
        // version stays 0 rather than the default constructor's 2.
        while (parcel.dataPosition() < off) {

            int field = SafeParcelReader.readHeader(parcel);

            switch (SafeParcelReader.getFieldId(field)) {
                case 1:
                    version = SafeParcelReader.readInt(parcel, field);
                    break;
                case 2:
                    statusCode = SafeParcelReader.readInt(parcel, field);
                    break;
                case 3:
                    res = SafeParcelReader.createParcelable(parcel, field, Intent.CREATOR);
                    break;
                default:
                    SafeParcelReader.skipUnknownField(parcel, field);
            }
        }

        SafeParcelReader.ensureAtEnd(parcel, off);
        return new SignInStatusResult(version, statusCode, res);
    }

    @Override
    public final Object[] newArray(int size) {
        return new SignInStatusResult[size];
    }
}
