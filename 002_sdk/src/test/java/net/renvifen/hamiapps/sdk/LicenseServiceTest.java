/*
 * Robolectric tests of LicenseService, with an App Manager installed at a chosen version through
 * AppManagerStandIn. The synchronous hasLocalLicense throws for a missing or too old App Manager.
 * The asynchronous form reports the same cases to the callback as error codes. Its answers go into
 * a queue that the test polls for up to ten seconds. Further tests cover null arguments, shutting
 * the threads down with destroy, the remote licence check intent, and the inputs hasValidLicense
 * refuses.
 */
package net.renvifen.hamiapps.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import net.renvifen.hamiapps.am_dev.AppManagerStandIn;
import net.renvifen.hamiapps.sdk.exception.AMNeedUpdateException;
import net.renvifen.hamiapps.sdk.exception.AMNotFoundException;
import net.renvifen.hamiapps.sdk.license.LocalLicenseCallback;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LicenseServiceTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final LicenseService service = new LicenseService(app);
    /**
     * Capacity 4 covers the answers any one test waits for; add throws if the queue fills.
     */
    private final BlockingQueue<String> answers = new ArrayBlockingQueue<String>(4);
    private final LocalLicenseCallback callback = new LocalLicenseCallback() {
        public void onResult(String nonce, boolean result) {
            // An answer given on the test's own thread is tagged " on main", so an expected string
            // without the tag shows that the answer came from another thread.
            answers.add(nonce + " result " + result + (Thread.currentThread() == mainThread ? " on main" : ""));
        }

        public void onError(String nonce, int errorCode) {
            answers.add(nonce + " error " + errorCode);
        }
    };
    /**
     * Field initialisers run on the test thread; the callback reads this field only when it is
     * invoked, after construction, so declaring it after the callback is fine.
     */
    private final Thread mainThread = Thread.currentThread();

    @After
    public void tearDown() {
        // JUnit builds a new instance, and so a new service, for each test; destroy ends the
        // service's threads so none outlive the test.
        service.destroy();
    }

    private String answer() throws InterruptedException {
        // Gives null after ten seconds without an answer, which then fails the comparison.
        return answers.poll(10, TimeUnit.SECONDS);
    }

    @Test
    public void hasLocalLicenseFindsNoneThroughTheStandInAndPassesOnlyWithoutDataNetwork() throws Exception {
        AppManagerStandIn.install(app, 3);
        // With a data network present, no licence is found, whatever the offline flag.
        assertFalse(service.hasLocalLicense());
        assertFalse(service.hasLocalLicense(true));

        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // Without a network the flag decides: false still reports no licence, true passes.
        assertFalse(service.hasLocalLicense(false));
        assertTrue(service.hasLocalLicense(true));
    }

    @Test
    public void hasLocalLicenseThrowsWithoutAnAppManagerOrWithOneOlderThan3() throws Exception {
        assertThrows(AMNotFoundException.class, () -> service.hasLocalLicense());
        AppManagerStandIn.install(app, 2);
        assertThrows(AMNeedUpdateException.class, () -> service.hasLocalLicense());
    }

    @Test
    public void asyncCheckAnswersWithTheNonceFromItsBackgroundThread() throws Exception {
        AppManagerStandIn.install(app, 3);
        service.hasLocalLicense("nonce-1", callback);
        // No " on main" tag, so the callback ran off the test thread, and it carries the caller's
        // nonce.
        assertEquals("nonce-1 result false", answer());
    }

    @Test
    public void asyncCheckReportsAMissingOrOldAppManager() throws Exception {
        service.hasLocalLicense("nonce-2", callback);
        // Error 2 is expected for no App Manager and error 3 for version 2, the same cases that
        // throw AMNotFoundException and AMNeedUpdateException synchronously.
        assertEquals("nonce-2 error 2", answer());
        AppManagerStandIn.install(app, 2);
        service.hasLocalLicense("nonce-3", callback);
        assertEquals("nonce-3 error 3", answer());
    }

    @Test
    public void asyncCheckRefusesANullNonceOrCallback() {
        // Both nulls are refused on the calling thread, before any callback could run.
        assertThrows(IllegalArgumentException.class, () -> service.hasLocalLicense(null, callback));
        assertThrows(IllegalArgumentException.class, () -> service.hasLocalLicense("nonce-4", null));
    }

    @Test
    public void destroyEndsItsThreads() {
        service.destroy();
        // After destroy, new checks are refused with RejectedExecutionException, so no call may
        // follow destroy.
        assertThrows(RejectedExecutionException.class, () -> service.hasLocalLicense("nonce-5", callback));
    }

    @Test
    public void remoteLicenseCheckIntentTargetsTheAppManagerLicenceActivity() {
        Intent intent = LicenseService.getRemoteLicenseCheckIntent(app);
        assertEquals(new ComponentName(Constants.AM_PACKAGE_NAME, Constants.AM_LICENSE_ACTIVITY), intent.getComponent());
        assertEquals(Constants.ACTION_CHECK_LICENSE, intent.getAction());
        assertEquals(app.getPackageName(), intent.getStringExtra(Constants.KEY_STRING_PACKAGE_NAME));
        assertEquals(Constants.VERSION, intent.getIntExtra(Constants.KEY_INT_SDK_VERSION, -1));
        assertEquals(0, intent.getIntExtra(Constants.KEY_INT_LICENSE_TYPE, -1));
    }

    @Test
    public void hasValidLicenseRefusesMissingPartsAndAFailingSignature() {
        // Licence XML naming this package, IMEI 1 and a service type; the bundle is then filled
        // step by step.
        String data = "<license><packageName>" + app.getPackageName() + "</packageName><IMEI>1</IMEI>"
                + "<serviceType>unlimited</serviceType></license>";
        Bundle bundle = new Bundle();
        // Each step is still refused: a null bundle, an empty bundle, data and IMEI without a
        // signature, and finally a signature that does not verify.
        assertFalse(LicenseService.hasValidLicense(app, null));
        assertFalse(LicenseService.hasValidLicense(app, bundle));
        bundle.putString(Constants.KEY_STRING_LICENSE_DATA, data);
        bundle.putString(Constants.KEY_STRING_IMEI, "1");
        assertFalse(LicenseService.hasValidLicense(app, bundle));
        bundle.putString(Constants.KEY_STRING_LICENSE_SIGNATURE, "302c0214" + "00".repeat(20) + "0214" + "00".repeat(20));
        assertFalse(LicenseService.hasValidLicense(app, bundle));
    }
}
