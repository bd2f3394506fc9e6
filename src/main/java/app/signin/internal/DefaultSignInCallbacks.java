/*
 * Concrete callbacks whose account-result handler does nothing with the result.
 */
package app.signin.internal;

public class DefaultSignInCallbacks extends SignInCallbacksStub {

    @Override
    public void onAccountSignInResult(AccountSignInResult result) {
    }
}
