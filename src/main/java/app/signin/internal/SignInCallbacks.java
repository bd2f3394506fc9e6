package app.signin.internal;

import android.os.IInterface;

/**
 * Callback interface of the sign-in service (ISignInCallbacks): SignInCallbacksStub receives its
 * transactions and hands the account result to onAccountSignInResult.
 */
public interface SignInCallbacks extends IInterface {

    /**
     * Gets the account result of one sign-in, once the stub has read it from the transaction.
     */
    void onAccountSignInResult(AccountSignInResult result);
}
