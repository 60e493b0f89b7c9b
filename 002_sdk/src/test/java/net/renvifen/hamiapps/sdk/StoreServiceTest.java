/*
 * Robolectric tests of StoreService, which binds to the App Manager's store service for each
 * request and answers through callbacks keyed by the request's nonce. Recorder turns every
 * callback into a line in a queue. answer() polls that queue while idling the main looper, so the
 * service connection and posted answers can run. The tests cover AppManagerStandIn's catalogue and
 * recorded purchases, and the error codes for a missing, old, unbindable or silent App Manager.
 * They also cover the mapping of store result codes, argument checks, the purchase and
 * transaction-info intents, and that Product and Transaction cross IStoreService's listener
 * binders intact. After an answer or a timeout, the connection must be unbound.
 */
package net.renvifen.hamiapps.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import net.renvifen.hamiapps.am_dev.AppManagerStandIn;
import net.renvifen.hamiapps.sdk.store.IProductRequestListener;
import net.renvifen.hamiapps.sdk.store.IRestoreRequestListener;
import net.renvifen.hamiapps.sdk.store.IStoreService;
import net.renvifen.hamiapps.sdk.store.ITransactionStateRequestListener;
import net.renvifen.hamiapps.sdk.store.Product;
import net.renvifen.hamiapps.sdk.store.ProductRequest;
import net.renvifen.hamiapps.sdk.store.ProductRequestCallback;
import net.renvifen.hamiapps.sdk.store.RestoreRequest;
import net.renvifen.hamiapps.sdk.store.RestoreRequestCallback;
import net.renvifen.hamiapps.sdk.store.Transaction;
import net.renvifen.hamiapps.sdk.store.TransactionStateRequest;
import net.renvifen.hamiapps.sdk.store.TransactionStateRequestCallback;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StoreServiceTest {
    /**
     * The store service component whose bind the tests refuse or redirect.
     */
    private static final ComponentName STORE = new ComponentName(Constants.AM_PACKAGE_NAME, Constants.AM_STORE_SERVICE);
    /**
     * Used both as a catalogue entry and as the expected value after the binder round trip.
     */
    private static final Product COINS = new Product("coins_100", Product.TYPE_CONSUMABLE, Product.LOCALE_EN_US,
            "100 coins", "A bag of coins", 0.99f);
    /**
     * Transaction t-1 for coins_100, quantity 2, with receipt-1 and two date strings; it is
     * compared field by field wherever it comes back.
     */
    private static final Transaction PURCHASE = new Transaction("t-1", "coins_100", 2, "receipt-1", "2026-12-15", "2027-01-15");

    private final Application app = RuntimeEnvironment.getApplication();
    private final StoreService store = new StoreService(app);
    /**
     * Capacity 8; add throws if answers pile up unread.
     */
    private final BlockingQueue<String> answers = new ArrayBlockingQueue<String>(8);
    private final Recorder recorder = new Recorder();

    /**
     * One object serves all three callback types; the onResult overloads differ in their parameter
     * types, so each request reaches its own.
     */
    private class Recorder implements ProductRequestCallback, RestoreRequestCallback, TransactionStateRequestCallback {
        public void onResult(String requestId, Product[] products, String[] invalid, boolean moreFlag) {
            List<String> found = new ArrayList<String>();
            for (Product product : products) {
                found.add(product.getIdentifier());
            }
            // Found and invalid identifiers print as lists, for example "p-1 products [coins_100]
            // invalid [sword] more false".
            answers.add(requestId + " products " + found + " invalid " + java.util.Arrays.toString(invalid) + " more " + moreFlag);
        }

        public void onResult(String requestId, Transaction[] transactions, boolean moreFlag) {
            List<String> found = new ArrayList<String>();
            for (Transaction transaction : transactions) {
                found.add(transaction.getIdentifier());
            }
            answers.add(requestId + " transactions " + found + " more " + moreFlag);
        }

        public void onResult(String requestId, int state) {
            answers.add(requestId + " state " + state);
        }

        public void onError(String requestId, int errorCode) {
            answers.add(requestId + " error " + errorCode);
        }
    }

    /** A store that answers product requests with the given result code, or never when it is null. */
    private static class ScriptedStore extends IStoreService.Stub {
        Integer resultCode;

        public void sendProductRequest(Bundle bundle, IProductRequestListener listener) throws RemoteException {
            if (resultCode != null) {
                // Answers at once with empty arrays, so only the result code decides which
                // callback StoreService makes.
                listener.onResponse(resultCode, new Product[0], new String[0], false);
            }
        }

        /**
         * Restore and state requests are never answered by this store.
         */
        public void sendRestoreRequest(Bundle bundle, IRestoreRequestListener listener) {
        }

        public void sendTransactionStateRequest(Bundle bundle, ITransactionStateRequestListener listener) {
        }
    }

    @After
    public void tearDown() {
        // JUnit builds a new instance, and so a new StoreService, for each test; destroy ends it
        // here.
        store.destroy();
    }

    /** The next answer, letting the main looper run the service connection meanwhile. */
    private String answer() throws InterruptedException {
        // Up to 200 polls of 50 ms, about ten seconds, each after a looper idle.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String answer = answers.poll(50, TimeUnit.MILLISECONDS);
            if (answer != null) {
                return answer;
            }
        }
        return null;
    }

    private void assertUnbound() throws InterruptedException {
        // Unbinding can trail the answer, so this checks up to 200 times at 10 ms intervals, about
        // two seconds, before the final assert.
        for (int i = 0; i < 200 && !shadowOf(app).getUnboundServiceConnections().contains(store); i++) {
            Thread.sleep(10);
        }
        assertTrue(shadowOf(app).getUnboundServiceConnections().contains(store));
    }

    @Test
    public void productRequestAnswersFromTheCatalogueWithTheNonceAndUnbinds() throws Exception {
        AppManagerStandIn.install(app, 7);
        // Only coins_100 is in the catalogue, so sword comes back among the invalid identifiers.
        AppManagerStandIn.addProduct(COINS);
        store.sendProductRequest(new ProductRequest("p-1", new String[] { "coins_100", "sword" }), recorder);

        assertEquals("p-1 products [coins_100] invalid [sword] more false", answer());
        // The connection is released once the answer has been delivered.
        assertUnbound();
    }

    @Test
    public void restoreRequestAnswersOnlyRecordedPurchases() throws Exception {
        AppManagerStandIn.install(app, 7);
        store.sendRestoreRequest(new RestoreRequest("r-1"), recorder);
        // Nothing is recorded yet, so the transaction list is empty.
        assertEquals("r-1 transactions [] more false", answer());

        // Purchases are recorded per package name, so this one belongs to the app under test.
        AppManagerStandIn.recordPurchase(app.getPackageName(), PURCHASE);
        store.sendRestoreRequest(new RestoreRequest("r-2"), recorder);
        assertEquals("r-2 transactions [t-1] more false", answer());
    }

    @Test
    public void transactionStateIsValidOnlyForARecordedPurchaseAndNotFoundMapsTo10() throws Exception {
        AppManagerStandIn.install(app, 7);
        store.sendTransactionStateRequest(new TransactionStateRequest("s-1", "t-1", "receipt-1"), recorder);
        // An unknown transaction is expected as error 10.
        assertEquals("s-1 error 10", answer());

        AppManagerStandIn.recordPurchase(app.getPackageName(), PURCHASE);
        store.sendTransactionStateRequest(new TransactionStateRequest("s-2", "t-1", "receipt-1"), recorder);
        // Once recorded, t-1 with receipt-1 is reported as STATE_VALID.
        assertEquals("s-2 state " + TransactionStateRequestCallback.STATE_VALID, answer());
    }

    @Test
    public void aMissingOrOldAppManagerIsReportedAs2Or3() throws Exception {
        store.sendProductRequest(new ProductRequest("e-1", new String[] { "coins_100" }), recorder);
        // No App Manager gives error 2; version 6, one below the 7 used elsewhere, gives 3.
        assertEquals("e-1 error 2", answer());
        AppManagerStandIn.install(app, 6);
        store.sendRestoreRequest(new RestoreRequest("e-2"), recorder);
        assertEquals("e-2 error 3", answer());
    }

    @Test
    public void aRefusedBindIs0AndASecurityExceptionIs5() throws Exception {
        AppManagerStandIn.install(app, 7);
        // An unbindable component makes bindService return false, which is expected as error 0.
        shadowOf(app).declareComponentUnbindable(STORE);
        store.sendProductRequest(new ProductRequest("b-1", new String[] { "coins_100" }), recorder);
        assertEquals("b-1 error 0", answer());

        // bindService now throws SecurityException, which must reach the callback as 5 instead of
        // escaping.
        shadowOf(app).setThrowInBindService(new SecurityException());
        store.sendProductRequest(new ProductRequest("b-2", new String[] { "coins_100" }), recorder);
        assertEquals("b-2 error 5", answer());
    }

    @Test
    public void noAnswerWithinAMinuteIsATimeout() throws Exception {
        AppManagerStandIn.install(app, 7);
        // Binding to STORE now yields a ScriptedStore whose resultCode is null, so the request is
        // never answered.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(STORE), STORE, new ScriptedStore());
        store.sendProductRequest(new ProductRequest("o-1", new String[] { "coins_100" }), recorder);
        // Idling without moving the clock must bring no answer within 100 ms.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(answers.poll(100, TimeUnit.MILLISECONDS));

        // Moving the looper clock 61 seconds passes the one-minute limit: the timeout reports
        // error 1 and the connection is unbound.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals("o-1 error 1", answer());
        assertUnbound();
    }

    @Test
    public void appManagerResultCodesAreMappedToCallbackErrors() throws Exception {
        AppManagerStandIn.install(app, 7);
        ScriptedStore scripted = new ScriptedStore();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(STORE), STORE, scripted);
        // Each pair is a store result code and the expected callback error: 3 gives 4, 8 gives 10,
        // 5 gives 7, and both 1 and the unknown 99 give 0.
        int[][] mapping = { { 3, 4 }, { 8, 10 }, { 5, 7 }, { 1, 0 }, { 99, 0 } };
        for (int[] codes : mapping) {
            // Set before each request; the nonce m-<code> ties each answer to its case, as in "m-8
            // error 10".
            scripted.resultCode = codes[0];
            store.sendProductRequest(new ProductRequest("m-" + codes[0], new String[] { "coins_100" }), recorder);
            assertEquals("m-" + codes[0] + " error " + codes[1], answer());
        }
    }

    @Test
    public void nullRequestsOrCallbacksAreRefused() {
        // Each null is refused at once with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> store.sendProductRequest(null, recorder));
        assertThrows(IllegalArgumentException.class, () -> store.sendRestoreRequest(new RestoreRequest("n-1"), null));
        assertThrows(IllegalArgumentException.class,
                () -> store.sendTransactionStateRequest(new TransactionStateRequest("n-2", "t-1", "r"), null));
    }

    @Test
    public void purchaseIntentTargetsTheStoreActivityAndRefusesBadArguments() throws Exception {
        AppManagerStandIn.install(app, 7);
        Intent intent = StoreService.getPurchaseIntent(app, "coins_100", 3);
        assertEquals(STORE.getPackageName(), intent.getComponent().getPackageName());
        assertEquals(Constants.AM_STORE_ACTIVITY, intent.getComponent().getClassName());
        assertEquals(Constants.ACTION_IN_APP_PURCHASE, intent.getAction());
        assertEquals(Constants.VERSION, intent.getIntExtra(Constants.KEY_INT_SDK_VERSION, -1));
        assertEquals(app.getPackageName(), intent.getStringExtra(Constants.KEY_STRING_PACKAGE_NAME));
        // The calling app's own version code, read from PackageManager; the -2 default makes a
        // missing extra fail.
        assertEquals(app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode,
                intent.getIntExtra(Constants.KEY_INT_VERSION_CODE, -2));
        assertEquals("coins_100", intent.getStringExtra(Constants.KEY_STRING_PRODUCT_IDENTIFIER));
        assertEquals(3, intent.getIntExtra(Constants.KEY_INT_QUANTITY, -1));

        // A null product identifier and a negative quantity are both refused.
        assertThrows(IllegalArgumentException.class, () -> StoreService.getPurchaseIntent(app, null, 1));
        assertThrows(IllegalArgumentException.class, () -> StoreService.getPurchaseIntent(app, "coins_100", -1));
    }

    @Test
    public void transactionInfoComesFromTheResultExtrasAndNeedsAnIdentifier() {
        Bundle extras = new Bundle();
        extras.putString(Constants.KEY_STRING_PRODUCT_IDENTIFIER, "coins_100");
        // Without a transaction identifier, the result is null even though the product identifier
        // is set.
        assertNull(StoreService.getTransactionInfo(app, extras));

        extras.putString(Constants.KEY_STRING_TRANSACTION_IDENTIFIER, "t-1");
        extras.putInt(Constants.KEY_INT_QUANTITY, 2);
        extras.putString(Constants.KEY_STRING_RECEIPT, "receipt-1");
        extras.putString(Constants.KEY_STRING_DATE, "2026-12-15");
        extras.putString(Constants.KEY_STRING_REFUND_DUE_DATE, "2027-01-15");
        // Each extra fills the matching Transaction field, so the result must equal PURCHASE in
        // every getter.
        assertTransaction(PURCHASE, StoreService.getTransactionInfo(app, extras));
    }

    /**
     * Compares every getter, so a field lost in extras or in a Parcel fails the test.
     */
    private static void assertTransaction(Transaction expected, Transaction actual) {
        assertEquals(expected.getIdentifier(), actual.getIdentifier());
        assertEquals(expected.getProductIdentifier(), actual.getProductIdentifier());
        assertEquals(expected.getQuantity(), actual.getQuantity());
        assertEquals(expected.getReceipt(), actual.getReceipt());
        assertEquals(expected.getDate(), actual.getDate());
        assertEquals(expected.getRefundDueDate(), actual.getRefundDueDate());
    }

    /** A binder that only passes transactions on, so that asInterface hands out the Proxy. */
    private static Binder remote(final Binder stub) {
        // The outer Binder has no attached interface, so queryLocalInterface gives null and
        // asInterface builds a Proxy; every value is then written to a Parcel and read back by the
        // real stub.
        return new Binder() {
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                return stub.transact(code, data, reply, flags);
            }
        };
    }

    @Test
    public void productsAndTransactionsCrossTheBinderFieldForField() throws Exception {
        final List<Object> received = new ArrayList<Object>();
        // Records the arguments in order (code, product, invalid id, flag), so the assertions can
        // index them.
        IProductRequestListener.Stub products = new IProductRequestListener.Stub() {
            public void onResponse(int resultCode, Product[] found, String[] invalid, boolean moreFlag) {
                received.add(resultCode);
                received.add(found[0]);
                received.add(invalid[0]);
                received.add(moreFlag);
            }
        };
        // Only the transaction is kept, and it becomes the fifth entry.
        IRestoreRequestListener.Stub transactions = new IRestoreRequestListener.Stub() {
            public void onResponse(int resultCode, Transaction[] found, boolean moreFlag) {
                received.add(found[0]);
            }
        };
        // Sent through the Proxy with code 7, one product, one invalid id and the flag true.
        IProductRequestListener.Stub.asInterface(remote(products)).onResponse(7, new Product[] { COINS }, new String[] { "sword" }, true);
        IRestoreRequestListener.Stub.asInterface(remote(transactions)).onResponse(0, new Transaction[] { PURCHASE }, false);

        // Four values come from the product callback and one from the restore callback.
        assertEquals(5, received.size());
        assertEquals(7, received.get(0));
        Product product = (Product) received.get(1);
        assertEquals(COINS.getIdentifier(), product.getIdentifier());
        assertEquals(COINS.getType(), product.getType());
        assertEquals(COINS.getLocale(), product.getLocale());
        assertEquals(COINS.getTitle(), product.getTitle());
        assertEquals(COINS.getDescription(), product.getDescription());
        // Zero tolerance: the float price must come back exactly.
        assertEquals(COINS.getPrice(), product.getPrice(), 0f);
        assertEquals("sword", received.get(2));
        assertEquals(true, received.get(3));
        assertTransaction(PURCHASE, (Transaction) received.get(4));
    }
}
