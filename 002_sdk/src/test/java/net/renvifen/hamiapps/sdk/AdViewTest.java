/*
 * Robolectric tests of AdView against AdServerStandIn, which is started once for the class and
 * logs each request path it receives. Before each test, a BannerActivity with an AdView as its
 * content is built and made visible. The test then idles the main looper until the image child is
 * visible, which is when the fetched ad has been set. The tests read the server's log for the
 * fetch query with publisher id and test mode, the click feedback, and the subscriber id. They
 * also check the refresh timer and that destroy stops it.
 */
package net.renvifen.hamiapps.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewRootImpl;
import android.widget.ImageView;

import ads_server.AdServerStandIn;

import java.time.Duration;
import java.util.concurrent.Callable;

import net.renvifen.hamiapps.sdk.ad.AdsManager;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdViewTest {
    public static class BannerActivity extends Activity {
        /**
         * Package-visible so the test can reach the view the activity created.
         */
        AdView adView;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            adView = new AdView(this);
            setContentView(adView);
        }
    }

    private static AdServerStandIn server;
    private AdView adView;
    private ImageView image;

    @BeforeClass
    public static void startServer() throws Exception {
        server = AdServerStandIn.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void showBanner() throws Exception {
        // Set before the activity is built, because the fetch query carries this id as pid.
        AdsManager.setPublisherId("pub-7");
        adView = Robolectric.buildActivity(BannerActivity.class).setup().get().adView;
        // The window manager's part, which Robolectric leaves out: it shows the window.
        ((ViewRootImpl) adView.getRootView().getParent()).dispatchAppVisibility(true);
        // Child 0 is the ad image; child 1 is the loading text that the first test expects to be
        // gone.
        image = (ImageView) adView.getChildAt(0);
        waitUntil(() -> image.getVisibility() == View.VISIBLE);
    }

    @After
    public void tearDown() {
        // A test that destroys the view itself sets adView to null, so the view is not destroyed
        // twice.
        if (adView != null) {
            adView.destroy();
        }
    }

    /** Idles the main looper while the banner's work thread and the server do their part. */
    private static void waitUntil(Callable<Boolean> condition) throws Exception {
        // At most 400 rounds of 25 ms, about ten seconds, before the test fails.
        for (int i = 0; i < 400; i++) {
            // Each round runs the main-thread work posted so far, such as a finished fetch; idle
            // never advances the looper clock.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(25);
        }
        fail("timed out");
    }

    private static long requestsFor(String query) {
        // Counts logged paths that begin with the query, so parameters appended after it still
        // match.
        return server.requests().stream().filter(request -> request.startsWith(query)).count();
    }

    private static String adQuery(int testMode) {
        // testmode is 0 for a normal fetch and 1 after setTestMode(true); adQuery(1), for example,
        // ends in pid=pub-7&testmode=1.
        return "/AdaClient/AdControlForAP?appname=" + RuntimeEnvironment.getApplication().getPackageName()
                + "&version=android-6&pid=pub-7&testmode=" + testMode;
    }

    @Test
    public void theFetchedAdImageReplacesTheLoadingText() {
        assertTrue(requestsFor(adQuery(0)) > 0);
        assertEquals(View.GONE, adView.getChildAt(1).getVisibility());
        // A bitmap width of 320 shows that the server's image was decoded and set on the view.
        assertEquals(320, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void aClickSendsFeedbackForThatAdAndOpensItsForwardUrl() throws Exception {
        image.performClick();

        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertTrue(intent.getDataString().startsWith("https://ads-server.example/AdaClient/landing?ctid=pub-7-"));
        // The feedback path reuses the ctid of the opened landing URL, together with chid=live, so
        // the feedback names the same ad that was opened; exactly one such request must arrive.
        String click = "/AdaClient/apbn_click?appname=" + RuntimeEnvironment.getApplication().getPackageName()
                + "&pid=pub-7&version=android-6&ctid=" + Uri.parse(intent.getDataString()).getQueryParameter("ctid") + "&chid=live";
        waitUntil(() -> requestsFor(click) == 1);
    }

    @Test
    public void theSimsSubscriberIdGoesToTheServerOnlyOverTls() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The permission is granted before the id is set, so that the banner built next may read
        // it.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSubscriberId("466920123456789");
        // The banner from setup is dropped and a new one is built, and the new banner fetches with
        // the subscriber id set here.
        adView.destroy();
        // The stand-in speaks only TLS, so the request that carries the IMSI has come over it.
        showBanner();
        // The id must appear just before testmode in the fetch query.
        assertTrue(server.requests().stream().anyMatch(request -> request.startsWith("/AdaClient/AdControlForAP?")
                && request.contains("&imsi=466920123456789&testmode=0")));
    }

    @Test
    public void testModeFetchesAgainWithTestmode1() throws Exception {
        adView.setTestMode(true);
        // The wait never advances the looper clock, so this fetch comes from setTestMode itself
        // and not from the refresh timer.
        waitUntil(() -> requestsFor(adQuery(1)) > 0);
    }

    @Test
    public void theAdIsRefreshedAfterItsIntervalUntilDestroyed() throws Exception {
        long fetched = requestsFor(adQuery(0));
        // Moving the looper clock 5 seconds fires one refresh, so exactly one more fetch is
        // expected.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        waitUntil(() -> requestsFor(adQuery(0)) == fetched + 1);

        // After destroy, another 5 seconds plus a 300 ms pause for any late thread must leave the
        // count at fetched + 1.
        adView.destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Thread.sleep(300);
        assertEquals(fetched + 1, requestsFor(adQuery(0)));
        adView = null;
    }
}
