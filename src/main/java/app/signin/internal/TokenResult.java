/*
 * Parcelable token result holding a list of scopes and an auth code string, written as SafeParcel
 * fields 1 and 2 and rebuilt by TokenResultCreator through CREATOR. Unlike the other results in
 * this package, it writes no version field.
 */
package app.signin.internal;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.api.Status;

import java.util.List;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public final class TokenResult extends AbstractSafeParcelable implements Result {

    public static final Parcelable.Creator<TokenResult> CREATOR = new TokenResultCreator();

    private final List grantedScopes;
    private final String authCode;

    public TokenResult(List scopes, String code) {
        this.grantedScopes = scopes;
        this.authCode = code;
    }

    @Override
    public final Status getStatus() {
        // Success depends only on the code being non-null: an empty string still counts as
        // success, and the scope list is not checked.
        if (this.authCode != null) {
            return Status.RESULT_SUCCESS;
        } else {
            return Status.RESULT_CANCELED;
        }
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {

        int oset = SafeParcelWriter.beginObjectHeader(dest);

        SafeParcelWriter.writeStringList(dest, 1, grantedScopes, false);
        SafeParcelWriter.writeString(dest, 2, authCode, false);

        SafeParcelWriter.finishObjectHeader(dest, oset);
    }
}
