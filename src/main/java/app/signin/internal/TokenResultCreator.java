/*
 * Rebuilds a TokenResult from SafeParcel format. It reads field 1 as a string list and field 2 as
 * a string up to the end offset from the object header, and it skips any other id.
 */
package app.signin.internal;

import android.os.Parcel;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

import java.util.ArrayList;

public final class TokenResultCreator implements android.os.Parcelable.Creator {

    @Override
    public final Object createFromParcel(Parcel parcel) {

        int parcelable = SafeParcelReader.validateObjectHeader(parcel);

        ArrayList<String> list = null;
        String code = null;

        // If field 2 is absent the code stays null, so the resulting TokenResult reports
        // RESULT_CANCELED.
        while (parcel.dataPosition() < parcelable) {

            int header = SafeParcelReader.readHeader(parcel);

            switch (SafeParcelReader.getFieldId(header)) {
                case 1:
                    list = SafeParcelReader.createStringList(parcel, header);
                    break;
                case 2:
                    code = SafeParcelReader.createString(parcel, header);
                    break;
                default:
                    SafeParcelReader.skipUnknownField(parcel, header);
            }
        }

        // Fails if the scan did not stop exactly at the end offset.
        SafeParcelReader.ensureAtEnd(parcel, parcelable);
        return new TokenResult(list, code);
    }

    @Override
    public final Object[] newArray(int size) {
        return new TokenResult[size];
    }
}
