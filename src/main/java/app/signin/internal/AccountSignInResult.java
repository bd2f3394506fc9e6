/*
 * Parcelable result carrying a version number, a ConnectionResult and a zav value, written in the
 * SafeParcel field format and read back by AccountSignInResultCreator through CREATOR. The field
 * ids 1 to 3 used in writeToParcel must match the ids the creator switches on; changing only one
 * side makes the other side skip or misread the field.
 */
package app.signin.internal;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.zav;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public final class AccountSignInResult extends AbstractSafeParcelable {

    public static final Parcelable.Creator<AccountSignInResult> CREATOR = new AccountSignInResultCreator();

    final int versionCode;

    private final ConnectionResult accountResult;
    private final zav sessionInfo;

    AccountSignInResult(int versionCode, ConnectionResult accountResult, zav sessionInfo) {
        this.versionCode = versionCode;
        this.accountResult = accountResult;
        this.sessionInfo = sessionInfo;
    }

    public final ConnectionResult getAccountResult() {
        return this.accountResult;
    }

    public final zav getSessionInfo() {
        return this.sessionInfo;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {

        // The offset returned here must be handed to finishObjectHeader so the header can record
        // the object's total size.
        int oset = SafeParcelWriter.beginObjectHeader(dest);

        SafeParcelWriter.writeInt(dest, 1, versionCode);
        SafeParcelWriter.writeParcelable(dest, 2, accountResult, flags, false);
        SafeParcelWriter.writeParcelable(dest, 3, sessionInfo, flags, false);

        SafeParcelWriter.finishObjectHeader(dest, oset);
    }
}
