package app.signin.internal;

import android.os.Parcel;
import android.os.Parcelable;

import account.AccountResponse;
import common.ConnectionResult;
import safeparcel.AbstractSafeParcelable;
import safeparcel.SafeParcelWriter;

/**
 * Result delivered by callback code 8: field 1 is the version, field 2 the connection result and
 * field 3 the session info.
 */
public final class AccountSignInResult extends AbstractSafeParcelable {

    public static final Parcelable.Creator<AccountSignInResult> CREATOR = new AccountSignInResultCreator();

    final int versionCode;

    private final ConnectionResult accountResult;
    private final AccountResponse sessionInfo;

    AccountSignInResult(int versionCode, ConnectionResult accountResult, AccountResponse sessionInfo) {
        this.versionCode = versionCode;
        this.accountResult = accountResult;
        this.sessionInfo = sessionInfo;
    }

    public final ConnectionResult getAccountResult() {
        return this.accountResult;
    }

    public final AccountResponse getSessionInfo() {
        return this.sessionInfo;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {

        // The field ids must match AccountSignInResultCreator; either nested object may be null.
        int oset = SafeParcelWriter.beginObjectHeader(dest);

        SafeParcelWriter.writeInt(dest, 1, versionCode);
        SafeParcelWriter.writeParcelable(dest, 2, accountResult, flags, false);
        SafeParcelWriter.writeParcelable(dest, 3, sessionInfo, flags, false);

        SafeParcelWriter.finishObjectHeader(dest, oset);
    }
}
