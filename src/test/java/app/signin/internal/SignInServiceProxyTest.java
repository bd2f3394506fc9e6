/*
 * Tests SignInServiceProxy against a local Binder that answers transaction 12, and tests how
 * DefaultSignInCallbacks handles transaction 8. The first test makes the full round trip: the
 * proxy writes the request, the binder reads it back, answers through the callbacks binder passed
 * along, and the result reaches onAccountSignInResult. The second sends a callback directly with
 * an extra unread int and expects a BadParcelableException with nothing delivered.
 */
package app.signin.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.accounts.Account;
import android.os.Binder;
import android.os.BadParcelableException;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.internal.zat;
import com.google.android.gms.internal.base.zac;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignInServiceProxyTest {

    /**
     * A plain stand-in for the sign-in service (not a rebuilt one): it answers transaction 12 by
     * calling back code 8 with a successful connection result.
     */
    static class StandInSignInService extends Binder {
        ConnectionResultHolder request;

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // enforceInterface fails unless the proxy wrote the matching interface token first, so
            // this line also checks the token.
            data.enforceInterface("com.google.android.gms.signin.internal.ISignInService");
            request = (ConnectionResultHolder) zac.zaa(data, ConnectionResultHolder.CREATOR);
            // The callbacks binder is read after the request, which fixes the order in which
            // requestSignIn has to write them.
            IBinder callbacks = data.readStrongBinder();
            sendCallback(callbacks, new AccountSignInResult(1, new ConnectionResult(ConnectionResult.SUCCESS), null), false);
            // The callback has already run in this same call, and the reply then tells the proxy
            // that no exception occurred.
            reply.writeNoException();
            return true;
        }
    }

    /**
     * Writes a callback parcel made of the interface token and the result; with extraData it also
     * writes an int 42 that nothing reads.
     */
    static void sendCallback(IBinder callbacks, AccountSignInResult result, boolean extraData) throws RemoteException {
        Parcel out = Parcel.obtain();
        Parcel answer = Parcel.obtain();
        out.writeInterfaceToken("com.google.android.gms.signin.internal.ISignInCallbacks");
        zac.zac(out, result);
        if (extraData) {
            out.writeInt(42);
        }
        callbacks.transact(8, out, answer, 0);
        // readException throws if the reply carries an exception; when anything throws, the
        // parcels are not recycled.
        answer.readException();
        out.recycle();
        answer.recycle();
    }

    static class RecordingCallbacks extends DefaultSignInCallbacks {
        AccountSignInResult received;

        @Override
        public void onAccountSignInResult(AccountSignInResult result) {
            received = result;
        }
    }

    @Test
    public void requestSignInSendsTheRequestAndDeliversTheAnswer() throws Exception {
        StandInSignInService service = new StandInSignInService();
        RecordingCallbacks callbacks = new RecordingCallbacks();

        new SignInServiceProxy(service).requestSignIn(
                new ConnectionResultHolder(1, new zat(new Account("ann@example.com", "com.google"), 0, null)), callbacks);

        // The holder the service read keeps version 1 and a non-null connectionResult, so it
        // crossed the parcel intact.
        assertEquals(1, service.request.versionCode);
        assertNotNull(service.request.connectionResult);
        assertNotNull(callbacks.received);
        assertTrue(callbacks.received.getAccountResult().isSuccess());
        // The service passed null as the third value, and it arrives as a null session info.
        assertNull(callbacks.received.getSessionInfo());
    }

    @Test
    public void callbackWithUnreadDataIsRefusedAndNotDelivered() throws Exception {
        RecordingCallbacks callbacks = new RecordingCallbacks();
        try {
            // The int 42 left unread after the result has to make the callbacks refuse the parcel.
            sendCallback(callbacks, new AccountSignInResult(1, new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED), null), true);
            fail("a callback parcel with unread data must be refused");
        } catch (BadParcelableException expected) {
        }
        // received stays null, which shows the parcel is refused before onAccountSignInResult is
        // called.
        assertNull(callbacks.received);
    }
}
