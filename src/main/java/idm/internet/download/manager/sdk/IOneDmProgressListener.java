/*
 * Defines the Binder contract through which the download service pushes progress back to a client.
 * The client registers a Stub with IOneDmService.registerProgressListener; the service wraps the
 * binder it receives with Stub.asInterface and calls onProgress once per unit of a chunked
 * delivery. The call is one-way: the service does not wait for the client, and the client confirms
 * what it took separately through IOneDmService.ackProgress. Both sides share DESCRIPTOR, the
 * TRANSACTION_ code and the presence-flag encoding of IOneDmService._Parcel.
 */
package idm.internet.download.manager.sdk;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IOneDmProgressListener extends IInterface {
    /** The interface token Proxy writes first and onTransact checks. */
    public static final String DESCRIPTOR = "idm.internet.download.manager.sdk.IOneDmProgressListener";

    /** One unit of a delivery; a null unit arrives when the service wrote none. */
    public void onProgress(OneDmProgress unit) throws RemoteException;

    /** Client-side base class, handed to the service as a binder. */
    public static abstract class Stub extends Binder implements IOneDmProgressListener {
        /** Numbered the way IOneDmService numbers its own calls. */
        static final int TRANSACTION_onProgress = (IBinder.FIRST_CALL_TRANSACTION + 1);

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /** The local object when it lives in this process, otherwise a Proxy; null for null. */
        public static IOneDmProgressListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface localInterface = obj.queryLocalInterface(DESCRIPTOR);
            if (localInterface != null && localInterface instanceof IOneDmProgressListener) {
                return (IOneDmProgressListener) localInterface;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            String descriptor = DESCRIPTOR;
            if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION) {
                data.enforceInterface(descriptor);
            }
            if (code == IBinder.INTERFACE_TRANSACTION) {
                reply.writeString(descriptor);
                return true;
            }
            switch (code) {
                case TRANSACTION_onProgress:
                    // One-way: nothing is written back.
                    OneDmProgress unit = data.readInt() != 0
                            ? OneDmProgress.CREATOR.createFromParcel(data) : null;
                    this.onProgress(unit);
                    break;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
            return true;
        }

        private static class Proxy implements IOneDmProgressListener {
            private IBinder mRemote;

            Proxy(IBinder proxyRemote) {
                this.mRemote = proxyRemote;
            }

            @Override
            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void onProgress(OneDmProgress unit) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (unit != null) {
                        data.writeInt(1);
                        unit.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // No reply is read: delivery is confirmed through ackProgress.
                    this.mRemote.transact(Stub.TRANSACTION_onProgress, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }
        }
    }

    /** Inert implementation: ignores every unit and has no binder. */
    class Default implements IOneDmProgressListener {
        @Override
        public void onProgress(OneDmProgress unit) throws RemoteException {
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }
}
