/*
 * Stand-in for the App Manager (package net.renvifen.hamiapps.am_dev), the licence, billing and
 * sign-in host app that the SDK talks to on a phone. It is not rebuilt: this plain stand-in, for
 * Robolectric only, lets the SDK's code run. It holds no licence for anyone and signs nothing; its
 * store sells nothing and answers unpaid, and only a test's own call records a purchase.
 */
package net.renvifen.hamiapps.am_dev;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.renvifen.hamiapps.sdk.Constants;
import net.renvifen.hamiapps.sdk.store.IProductRequestListener;
import net.renvifen.hamiapps.sdk.store.IRestoreRequestListener;
import net.renvifen.hamiapps.sdk.store.IStoreService;
import net.renvifen.hamiapps.sdk.store.ITransactionStateRequestListener;
import net.renvifen.hamiapps.sdk.store.Product;
import net.renvifen.hamiapps.sdk.store.ResultCode;
import net.renvifen.hamiapps.sdk.store.Transaction;
import net.renvifen.hamiapps.sdk.store.TransactionStateRequestCallback;

import org.robolectric.Robolectric;

public final class AppManagerStandIn {

    private static final Map<String, Product> sCatalogue = new LinkedHashMap<String, Product>();

    /** Purchases by the package that made them; only a test's own call adds one. */
    private static final Map<String, List<Transaction>> sPurchases = new LinkedHashMap<String, List<Transaction>>();

    private AppManagerStandIn() {}

    /**
     * Installs the App Manager with the given version code and the certificate the SDK checks,
     * its licence and device providers, and its store service, with an empty catalogue.
     */
    public static void install(Context context, int versionCode) {
        PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = Constants.AM_PACKAGE_NAME;
        packageInfo.versionCode = versionCode;
        packageInfo.signatures = new Signature[] { new Signature(Constants.SIGNATURE) };
        shadowOf(context.getPackageManager()).installPackage(packageInfo);

        Robolectric.buildContentProvider(LicenseProvider.class)
                .create(net.renvifen.hamiapps.sdk.license.Constants.LICENSE_CONTENT_URI.getAuthority());
        Robolectric.buildContentProvider(DeviceProvider.class)
                .create(net.renvifen.hamiapps.sdk.license.Constants.DEVICE_DATA_NETWORK_CONTENT_URI.getAuthority());

        Intent intent = new Intent().setClassName(Constants.AM_PACKAGE_NAME, Constants.AM_STORE_SERVICE);
        shadowOf((Application) context.getApplicationContext())
                .setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), new StoreService());

        synchronized (AppManagerStandIn.class) {
            sCatalogue.clear();
            sPurchases.clear();
        }
    }

    /** Puts a product on sale in the store's catalogue. */
    public static synchronized void addProduct(Product product) {
        sCatalogue.put(product.getIdentifier(), product);
    }

    /** For a test's own call only: records that the package bought this. */
    public static synchronized void recordPurchase(String packageName, Transaction transaction) {
        if (!sPurchases.containsKey(packageName)) {
            sPurchases.put(packageName, new ArrayList<Transaction>());
        }
        sPurchases.get(packageName).add(transaction);
    }

    private static synchronized List<Transaction> purchasesOf(String packageName) {
        List<Transaction> purchases = sPurchases.get(packageName);
        return purchases == null ? new ArrayList<Transaction>() : new ArrayList<Transaction>(purchases);
    }

    private abstract static class ReadOnlyProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            throw new UnsupportedOperationException();
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            throw new UnsupportedOperationException();
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            throw new UnsupportedOperationException();
        }
    }

    /** Holds no licence for any package: every query answers the columns and no row. */
    public static class LicenseProvider extends ReadOnlyProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return new MatrixCursor(new String[] {
                    net.renvifen.hamiapps.sdk.license.Constants.LICENSE_DATA,
                    net.renvifen.hamiapps.sdk.license.Constants.LICENSE_SIGNATURE,
                    net.renvifen.hamiapps.sdk.license.Constants.DEVICE_IMEI });
        }
    }

    /** Reports the current data network as ConnectivityManager sees it, NONE without one. */
    public static class DeviceProvider extends ReadOnlyProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            ConnectivityManager connectivityManager =
                    (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            MatrixCursor cursor = new MatrixCursor(new String[] {
                    net.renvifen.hamiapps.sdk.license.Constants.DEVICE_DATA_NETWORK });
            String dataNetwork = "NONE";
            if (networkInfo != null && networkInfo.isConnected()) {
                dataNetwork = networkInfo.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE";
            }
            cursor.addRow(new Object[] { dataNetwork });
            return cursor;
        }
    }

    /** The store: answers each request from the catalogue and the recorded purchases. */
    private static class StoreService extends IStoreService.Stub {
        @Override
        public void sendProductRequest(Bundle bundle, IProductRequestListener listener) throws RemoteException {
            List<Product> products = new ArrayList<Product>();
            List<String> invalid = new ArrayList<String>();
            synchronized (AppManagerStandIn.class) {
                for (String identifier : bundle.getStringArray(Constants.KEY_STRING_ARRAY_PRODUCT_IDETIFIERS)) {
                    Product product = sCatalogue.get(identifier);
                    if (product != null) {
                        products.add(product);
                    } else {
                        invalid.add(identifier);
                    }
                }
            }
            listener.onResponse(ResultCode.SUCCESS, products.toArray(new Product[0]),
                    invalid.toArray(new String[0]), false);
        }

        @Override
        public void sendRestoreRequest(Bundle bundle, IRestoreRequestListener listener) throws RemoteException {
            List<Transaction> purchases = purchasesOf(bundle.getString(Constants.KEY_STRING_PACKAGE_NAME));
            listener.onResponse(ResultCode.SUCCESS, purchases.toArray(new Transaction[0]), false);
        }

        @Override
        public void sendTransactionStateRequest(Bundle bundle, ITransactionStateRequestListener listener)
                throws RemoteException {
            String identifier = bundle.getString(Constants.KEY_STRING_TRANSACTION_IDENTIFIER);
            for (Transaction transaction : purchasesOf(bundle.getString(Constants.KEY_STRING_PACKAGE_NAME))) {
                if (transaction.getIdentifier().equals(identifier)) {
                    listener.onResponse(ResultCode.SUCCESS, TransactionStateRequestCallback.STATE_VALID);
                    return;
                }
            }
            listener.onResponse(ResultCode.ERROR_NOT_FOUND_TRANSACTION, TransactionStateRequestCallback.STATE_UNKNOWN);
        }
    }
}
