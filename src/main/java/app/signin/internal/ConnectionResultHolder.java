/*
 * Parcelable wrapper holding a version number and a zat value, written as SafeParcel fields 1 and
 * 2 and rebuilt by ConnectionResultHolderCreator through CREATOR. SignInServiceProxy.requestSignIn
 * takes an instance as its first argument.
 */
package app.signin.internal;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.zat;
import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public final class ConnectionResultHolder extends AbstractSafeParcelable {

    public static final Parcelable.Creator<ConnectionResultHolder> CREATOR = new ConnectionResultHolderCreator();

    final int versionCode;
    final zat connectionResult;

    ConnectionResultHolder(int versionCode, zat connectionResult) {
        this.versionCode = versionCode;
        this.connectionResult = connectionResult;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {

        int baseOffset = SafeParcelWriter.beginObjectHeader(parcel);

        SafeParcelWriter.writeInt(parcel, 1, versionCode);
        // The final false means a null zat is left out of the parcel instead of being written as a
        // null marker, so the creator then keeps its null default.
        SafeParcelWriter.writeParcelable(parcel, 2, connectionResult, flags, false);

        SafeParcelWriter.finishObjectHeader(parcel, baseOffset);
    }

}
