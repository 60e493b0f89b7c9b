/*
 * Binder IPC contract that reports the state of a single transaction across processes. The sending
 * side uses the Proxy returned by Stub.asInterface, which packs a result code and a state as two
 * ints and sends them one-way. The receiving side extends Stub, which checks the descriptor, reads
 * the two ints in the same order and calls onResponse. The state values are plain ints with no
 * checking on either end.
 */
package net.renvifen.hamiapps.sdk.store;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ITransactionStateRequestListener extends IInterface {
    void onResponse(int resultCode, int transactionState) throws RemoteException;

    public static abstract class Stub extends Binder implements ITransactionStateRequestListener {
        private static final String DESCRIPTOR = "net.renvifen.hamiapps.am_dev.store.ITransactionStateRequestListener";

        static final int TRANSACTION_onResponse = 1;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static ITransactionStateRequestListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // For a binder hosted in this process the Stub object is returned as-is; only a remote
            // binder gets a Proxy.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof ITransactionStateRequestListener) {
                return (ITransactionStateRequestListener) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;

                case TRANSACTION_onResponse:
                    data.enforceInterface(DESCRIPTOR);
                    // The result code is read first and the state second, matching the Proxy's
                    // writes; swapping either side would silently exchange the two values.
                    int resultCode = data.readInt();
                    int transactionState = data.readInt();
                    this.onResponse(resultCode, transactionState);
                    return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements ITransactionStateRequestListener {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void onResponse(int resultCode, int transactionState) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(resultCode);
                    data.writeInt(transactionState);
                    // FLAG_ONEWAY means the call returns before the receiver runs, so no reply
                    // Parcel is passed.
                    mRemote.transact(TRANSACTION_onResponse, data, null, FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }
        }
    }
}
