/*
 * Binder IPC contract that returns restored transactions across processes. A Proxy, obtained
 * through Stub.asInterface for a remote binder, writes a result code, a typed Transaction array
 * and a more-flag into a Parcel and sends them one-way. The receiving Stub's onTransact reads the
 * same three values in the same order and hands them to its onResponse. Because the Proxy and Stub
 * share the descriptor and transaction code, a change to either one must be made on both ends.
 */
package net.renvifen.hamiapps.sdk.store;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IRestoreRequestListener extends IInterface {
    void onResponse(int resultCode, Transaction[] transactionList, boolean moreFlag) throws RemoteException;

    public static abstract class Stub extends Binder implements IRestoreRequestListener {
        /**
         * Written as the interface token by the Proxy and verified by enforceInterface in the
         * Stub; a mismatch makes the incoming call fail.
         */
        private static final String DESCRIPTOR = "net.renvifen.hamiapps.am_dev.store.IRestoreRequestListener";

        static final int TRANSACTION_onResponse = 1;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IRestoreRequestListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // A local Stub is returned directly, so same-process callers invoke onResponse without
            // marshalling.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof IRestoreRequestListener) {
                return (IRestoreRequestListener) iin;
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
                    final int resultCode = data.readInt();
                    // Transaction.CREATOR rebuilds each element in the field order of
                    // Transaction.writeToParcel, so the two must stay in step.
                    final Transaction[] transactionList = data.createTypedArray(Transaction.CREATOR);
                    final boolean moreFlag = data.readInt() != 0;
                    this.onResponse(resultCode, transactionList, moreFlag);
                    return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IRestoreRequestListener {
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
            public void onResponse(int resultCode, Transaction[] transactionList, boolean moreFlag)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(resultCode);
                    data.writeTypedArray(transactionList, 0);
                    data.writeInt(moreFlag ? 1 : 0);
                    // Sent one-way with no reply Parcel, so the caller cannot learn whether the
                    // receiver handled the call.
                    mRemote.transact(TRANSACTION_onResponse, data, null, FLAG_ONEWAY);
                } finally {
                    // Releases the pooled Parcel whether or not transact succeeded.
                    data.recycle();
                }
            }
        }
    }
}
