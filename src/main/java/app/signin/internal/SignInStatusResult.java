/*
 * Parcelable sign-in status carrying a version, an integer status code and an optional resolution
 * Intent, written as SafeParcel fields 1 to 3 and rebuilt by SignInStatusResultCreator. As a
 * Result it reduces the status code to either success or canceled.
 */
package app.signin.internal;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.api.Status;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public final class SignInStatusResult extends AbstractSafeParcelable implements Result {

    public static final Parcelable.Creator<SignInStatusResult> CREATOR = new SignInStatusResultCreator();

    final int versionCode;
    private int statusCode;
    private Intent resolutionIntent;

    public SignInStatusResult() {
        // The public default is version 2, status 0 and no Intent, which getStatus reports as
        // success.
        this(2, 0, null);
    }

    SignInStatusResult(int versionCode, int statusCode, Intent resolutionIntent) {
        this.versionCode = versionCode;
        this.statusCode = statusCode;
        this.resolutionIntent = resolutionIntent;
    }

    @Override
    public final Status getStatus() {
        // Only 0 counts as success; every other code, positive or negative, maps to
        // RESULT_CANCELED.
        if (statusCode == 0) {
            return Status.RESULT_SUCCESS;
        } else {
            return Status.RESULT_CANCELED;
        }
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {

        int baseOffset = SafeParcelWriter.beginObjectHeader(dest);

        SafeParcelWriter.writeInt(dest, 1, versionCode);
        SafeParcelWriter.writeInt(dest, 2, statusCode);
        SafeParcelWriter.writeParcelable(dest, 3, resolutionIntent, flags, false);

        SafeParcelWriter.finishObjectHeader(dest, baseOffset);
    }

}
