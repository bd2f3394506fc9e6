package app.signin.internal;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import binder.BaseProxy;
import binder.ParcelHelper;

/**
 * Client side of the sign-in service; the descriptor string must match the service's.
 */
public final class SignInServiceProxy extends BaseProxy {

    SignInServiceProxy(IBinder iBinder) {
        super(iBinder, "com.google.android.gms.signin.internal.ISignInService");
    }

    /**
     * The holder is written before the callbacks binder, matching the argument order of
     * transaction 12.
     */
    public final void requestSignIn(ConnectionResultHolder holder, SignInCallbacks callbacks) throws RemoteException {
        Parcel _data = this.obtainData();
        ParcelHelper.writeParcelable(_data, holder);
        ParcelHelper.writeStrongBinder(_data, callbacks);
        this.transact(12, _data);
    }

}
