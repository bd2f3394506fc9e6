/*
 * Wraps an IBinder for sign-in requests. requestSignIn takes a parcel from zaa, adds the holder
 * and then the callbacks, and passes that parcel with code 12 to zac.
 */
package app.signin.internal;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.internal.base.zaa;
import com.google.android.gms.internal.base.zac;

public final class SignInServiceProxy extends zaa {

    SignInServiceProxy(IBinder iBinder) {
        super(iBinder, "com.google.android.gms.signin.internal.ISignInService");
    }

    public final void requestSignIn(ConnectionResultHolder holder, SignInCallbacks callbacks) throws RemoteException {
        Parcel _data = this.zaa();
        zac.zac(_data, holder);
        zac.zad(_data, callbacks);
        this.zac(12, _data);
    }

}
