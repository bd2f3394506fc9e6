/*
 * Receives sign-in callbacks. zaa is given a call code together with its data and reply parcels,
 * and it reads that code's arguments from data in a fixed order. For code 8 it passes the
 * AccountSignInResult on to onAccountSignInResult, which subclasses such as DefaultSignInCallbacks
 * supply.
 */
package app.signin.internal;

import android.os.Parcel;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;

import com.google.android.gms.internal.base.zab;
import com.google.android.gms.internal.base.zac;
import com.google.android.gms.common.ConnectionResult;

public abstract class SignInCallbacksStub extends zab implements SignInCallbacks {

    public SignInCallbacksStub() {
        super("com.google.android.gms.signin.internal.ISignInCallbacks");
    }

    @Override
    protected final boolean zaa(int code, Parcel data, Parcel reply, int flags) {
        ConnectionResult connectionResult;
        // Codes 3, 4, 6, 7, 8 and 9 write a no-exception marker to reply and return true; any
        // other code returns false without touching reply.
        switch (code) {
            case 3:
                // zac.zaa is called once per argument in sequence, so the order within each case
                // fixes the parcel layout that code expects; here the ConnectionResult must come
                // before the SignInStatusResult.
                connectionResult = (ConnectionResult)zac.zaa(data, ConnectionResult.CREATOR);
                SignInStatusResult signInResult = (SignInStatusResult)zac.zaa(data, SignInStatusResult.CREATOR);
                zac.zab(data);
                break;
            case 4:
                Status revokeStatus = (Status)zac.zaa(data, Status.CREATOR);
                zac.zab(data);
                break;
            case 6:
                Status logOutStatus = (Status)zac.zaa(data, Status.CREATOR);
                zac.zab(data);
                break;
            case 7:
                Status switchStatus = (Status)zac.zaa(data, Status.CREATOR);
                GoogleSignInAccount account = (GoogleSignInAccount)zac.zaa(data, GoogleSignInAccount.CREATOR);
                zac.zab(data);
                break;
            case 8:
                AccountSignInResult accountResult = (AccountSignInResult)zac.zaa(data, AccountSignInResult.CREATOR);
                zac.zab(data);
                this.onAccountSignInResult(accountResult);
                break;
            case 9:
                TokenResult tokenResult = (TokenResult)zac.zaa(data, TokenResult.CREATOR);
                zac.zab(data);
                break;
            default:
                return false;
        }

        reply.writeNoException();
        return true;
    }

}
