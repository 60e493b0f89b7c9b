/*
 * Binder interface to the App Manager's store service, with a Stub that receives calls and a Proxy
 * that sends them. A client wraps the service's IBinder with asInterface. Proxy writes the
 * interface token, the request Bundle and the listener's binder into a Parcel and sends it one-way
 * under a transaction code. On the service side, onTransact checks the token, reads the same
 * values in the same order, turns the binder back into a listener and calls the matching abstract
 * method. No answer travels in a reply Parcel: the service answers by calling the listener.
 */
package net.renvifen.hamiapps.sdk.store;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The App Manager's store service. Each request carries a Bundle and the listener through which
 * the answer comes back.
 */
public interface IStoreService extends IInterface {
    void sendProductRequest(Bundle bundle, IProductRequestListener listener) throws RemoteException;

    void sendRestoreRequest(Bundle bundle, IRestoreRequestListener listener) throws RemoteException;

    void sendTransactionStateRequest(Bundle bundle, ITransactionStateRequestListener listener)
            throws RemoteException;

    public abstract static class Stub extends Binder implements IStoreService {
        /**
         * Interface token written by Proxy and checked by onTransact; both ends must use the same
         * string, or enforceInterface throws and the call is rejected.
         */
        private static final String DESCRIPTOR = "net.renvifen.hamiapps.am_dev.store.IStoreService";

        /**
         * Transaction codes shared by Proxy and onTransact; renumbering one side alone would route
         * requests to the wrong method.
         */
        static final int TRANSACTION_sendProductRequest = 1;
        static final int TRANSACTION_sendRestoreRequest = 2;
        static final int TRANSACTION_sendTransactionStateRequest = 3;

        /**
         * attachInterface lets queryLocalInterface return this object, so asInterface in the same
         * process hands it out directly, without a Proxy.
         */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IStoreService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // A local implementation is used as is; any other binder, such as one from another
            // process, is wrapped in a Proxy.
            if (iin != null && iin instanceof IStoreService) {
                return (IStoreService) iin;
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
                // The framework's descriptor query, answered with DESCRIPTOR.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;

                case TRANSACTION_sendProductRequest:
                    data.enforceInterface(DESCRIPTOR);
                    // Reads mirror Proxy.send, the bundle first and then the listener binder; a
                    // null binder sent for a null listener arrives as a null listener.
                    this.sendProductRequest(data.readBundle(),
                            IProductRequestListener.Stub.asInterface(data.readStrongBinder()));
                    // Nothing goes into reply, since callers send one-way and the answer comes
                    // through the listener.
                    return true;

                case TRANSACTION_sendRestoreRequest:
                    data.enforceInterface(DESCRIPTOR);
                    this.sendRestoreRequest(data.readBundle(),
                            IRestoreRequestListener.Stub.asInterface(data.readStrongBinder()));
                    return true;

                case TRANSACTION_sendTransactionStateRequest:
                    data.enforceInterface(DESCRIPTOR);
                    this.sendTransactionStateRequest(data.readBundle(),
                            ITransactionStateRequestListener.Stub.asInterface(data.readStrongBinder()));
                    return true;
            }
            // Codes not listed here go to Binder's default handling, which serves the framework's
            // own codes and returns false for the rest.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IStoreService {
            /**
             * The service binder that every request is sent to; asBinder hands it back so the
             * Proxy can be passed on as a binder.
             */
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

            /**
             * Writes the token, bundle and listener binder in exactly the order onTransact reads
             * them; a null listener is sent as a null binder.
             */
            private void send(int code, Bundle bundle, IInterface listener) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeBundle(bundle);
                    data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    // One-way, as the listeners are: the answer comes back through the listener.
                    mRemote.transact(code, data, null, FLAG_ONEWAY);
                } finally {
                    // The Parcel goes back to its pool even when transact throws RemoteException.
                    data.recycle();
                }
            }

            @Override
            public void sendProductRequest(Bundle bundle, IProductRequestListener listener) throws RemoteException {
                send(TRANSACTION_sendProductRequest, bundle, listener);
            }

            @Override
            public void sendRestoreRequest(Bundle bundle, IRestoreRequestListener listener) throws RemoteException {
                send(TRANSACTION_sendRestoreRequest, bundle, listener);
            }

            @Override
            public void sendTransactionStateRequest(Bundle bundle, ITransactionStateRequestListener listener)
                    throws RemoteException {
                send(TRANSACTION_sendTransactionStateRequest, bundle, listener);
            }
        }
    }
}
