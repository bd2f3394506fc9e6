package app.signin.internal;

import android.os.Parcel;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;

import binder.BaseStub;
import binder.ParcelHelper;
import common.ConnectionResult;

/**
 * Binder receiver for the sign-in callback interface; the descriptor string must match what the
 * remote side uses.
 */
public abstract class SignInCallbacksStub extends BaseStub implements SignInCallbacks {

    public SignInCallbacksStub() {
        super("com.google.android.gms.signin.internal.ISignInCallbacks");
    }

    @Override
    protected final boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags) {
        ConnectionResult connectionResult;
        // Each code reads its arguments in the sender's order and then requires the parcel to be
        // fully consumed. Codes 3, 4, 6, 7 and 9 are parsed but not delivered.
        switch (code) {
            case 3:
                connectionResult = (ConnectionResult)ParcelHelper.createParcelable(data, ConnectionResult.CREATOR);
                SignInStatusResult signInResult = (SignInStatusResult)ParcelHelper.createParcelable(data, SignInStatusResult.CREATOR);
                ParcelHelper.enforceNoDataAvail(data);
                break;
            case 4:
                Status revokeStatus = (Status)ParcelHelper.createParcelable(data, Status.CREATOR);
                ParcelHelper.enforceNoDataAvail(data);
                break;
            case 6:
                Status logOutStatus = (Status)ParcelHelper.createParcelable(data, Status.CREATOR);
                ParcelHelper.enforceNoDataAvail(data);
                break;
            case 7:
                Status switchStatus = (Status)ParcelHelper.createParcelable(data, Status.CREATOR);
                GoogleSignInAccount account = (GoogleSignInAccount)ParcelHelper.createParcelable(data, GoogleSignInAccount.CREATOR);
                ParcelHelper.enforceNoDataAvail(data);
                break;
            case 8:
                AccountSignInResult accountResult = (AccountSignInResult)ParcelHelper.createParcelable(data, AccountSignInResult.CREATOR);
                ParcelHelper.enforceNoDataAvail(data);
                // The argument is fully read and checked before the callback runs, so the callback
                // never sees a partly parsed parcel.
                this.onAccountSignInResult(accountResult);
                break;
            case 9:
                TokenResult tokenResult = (TokenResult)ParcelHelper.createParcelable(data, TokenResult.CREATOR);
                ParcelHelper.enforceNoDataAvail(data);
                break;
            default:
                // Unknown codes return false so the base binder handling can deal with them.
                return false;
        }

        // An empty success reply is written for every code that was handled.
        reply.writeNoException();
        return true;
    }

}
