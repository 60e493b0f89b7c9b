/*
 * Binder IPC contract that carries the result of a product query from one process to another. The
 * sender wraps a remote IBinder with Stub.asInterface and calls onResponse on the resulting Proxy,
 * which writes the arguments into a Parcel and sends them one-way. The receiver subclasses Stub,
 * whose onTransact reads the arguments back in the same order and calls its own onResponse. Both
 * ends must agree on the descriptor string and on transaction code 1, and the sender never waits
 * for or receives a reply.
 */
package net.renvifen.hamiapps.sdk.store;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IProductRequestListener extends IInterface {
    void onResponse(int resultCode, Product[] products, String[] invalidProductIdentifiers, boolean moreFlag)
            throws RemoteException;

    public abstract static class Stub extends Binder implements IProductRequestListener {
        /**
         * This string is the wire identity checked by enforceInterface, not the Java package name,
         * so both processes must use the exact same literal.
         */
        private static final String DESCRIPTOR = "net.renvifen.hamiapps.am_dev.store.IProductRequestListener";

        static final int TRANSACTION_onResponse = 1;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IProductRequestListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // When obj belongs to a Stub in this process, the Stub itself is returned and calls
            // skip parceling; any other binder is wrapped in a Proxy.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof IProductRequestListener) {
                return (IProductRequestListener) iin;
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
                    // Reads must mirror the Proxy's write order: int, typed array, string array,
                    // int flag; a null array written by the sender comes back as null here.
                    final Product[] products = data.createTypedArray(Product.CREATOR);
                    final String[] invalidProductIdentifiers = data.createStringArray();
                    // The boolean travels as an int, 1 for true and 0 for false, so any nonzero
                    // value reads as true.
                    final boolean moreFlag = data.readInt() != 0;
                    this.onResponse(resultCode, products, invalidProductIdentifiers, moreFlag);
                    return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IProductRequestListener {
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
            public void onResponse(int resultCode, Product[] products, String[] invalidProductIdentifiers,
                    boolean moreFlag) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(resultCode);
                    data.writeTypedArray(products, 0);
                    data.writeStringArray(invalidProductIdentifiers);
                    data.writeInt(moreFlag ? 1 : 0);
                    // The reply Parcel is null because FLAG_ONEWAY returns without waiting for the
                    // receiver to run onResponse.
                    mRemote.transact(TRANSACTION_onResponse, data, null, FLAG_ONEWAY);
                } finally {
                    // Recycling in finally returns the Parcel to the pool even when transact
                    // throws.
                    data.recycle();
                }
            }
        }
    }
}
