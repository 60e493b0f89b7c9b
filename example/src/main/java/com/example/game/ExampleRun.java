/*
 * Runs the example end to end inside a Robolectric test and prints each step: first the launcher's
 * licence check, then the game screen with its ad banner, store query and alliance intent. main
 * runs the test through JUnitCore so it can start as a plain program; it prints any failure traces
 * and exits with 1 when the run fails. The App Manager install and its products must be set up
 * before any activity is built. The ad server runs until the finally block stops it.
 */
package com.example.game;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.view.ViewRootImpl;

import ads_server.AdServerStandIn;

import com.sydelix.alliance.MobageAlliance;

import net.renvifen.hamiapps.am_dev.AppManagerStandIn;
import net.renvifen.hamiapps.sdk.store.Product;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/**
 * Starts the example under Robolectric, its host here, with the App Manager and ad server
 * stand-ins from stubs/, and prints what happens step by step.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ExampleRun {
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(ExampleRun.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppManagerStandIn.install(app, 7);
        // Only coins_100 and gem_pack are registered, so the game's request for sword should come
        // back among the unknown identifiers.
        AppManagerStandIn.addProduct(new Product("coins_100", Product.TYPE_CONSUMABLE, Product.LOCALE_EN_US, "100 coins", "A bag of coins", 0.99f));
        AppManagerStandIn.addProduct(new Product("gem_pack", Product.TYPE_NON_CONSUMABLE, Product.LOCALE_EN_US, "Gem pack", "Ten gems", 2.99f));
        AdServerStandIn server = AdServerStandIn.start();
        try {
            System.out.println("1. The launcher checks the licence with the App Manager stand-in, which holds none.");
            // setup drives the activity through create, start and resume, so the licence check has
            // already forwarded by the time get returns.
            LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
            ShadowActivity.IntentForResult forwarded = shadowOf(launcher).getNextStartedActivityForResult();
            System.out.println("   forwarded to " + forwarded.intent.toUri(0));
            // Answers the forwarded request with RESULT_CANCELED and no data, the path on which
            // the launcher finishes.
            shadowOf(launcher).receiveResult(forwarded.intent, Activity.RESULT_CANCELED, null);
            System.out.println("   no licence came back; the launcher finishes: " + launcher.isFinishing());

            System.out.println("2. A try behind the licence gate: the game screen, opened directly.");
            ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class).setup();
            GameActivity game = controller.get();
            // The window manager's part, which Robolectric leaves out: it shows the window.
            ((ViewRootImpl) game.getWindow().getDecorView().getParent()).dispatchAppVisibility(true);
            View adImage = game.mAdView.getChildAt(0);
            // Polls up to 400 times, 25 ms apart (about ten seconds), running the main looper's
            // queued work each time. It stops once the banner image is visible and a store line
            // has been shown, and carries on either way when the limit is reached.
            for (int i = 0; i < 400 && !(adImage.getVisibility() == View.VISIBLE && game.mStatus.getText().toString().contains("store:")); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(25);
            }
            System.out.println("   ad banner shows the image from the ad server: " + (adImage.getVisibility() == View.VISIBLE)
                    + " (requests: " + server.requests() + ")");
            for (String line : game.mStatus.getText().toString().split("\n")) {
                System.out.println("   " + line);
            }
            // The alliance call in onCreate started an activity for result; this reads back that
            // intent and its request code.
            ShadowActivity.IntentForResult alliance = shadowOf(game).getNextStartedActivityForResult();
            System.out.println("   alliance started " + alliance.intent.getAction() + " " + alliance.intent.toUri(0)
                    + " for result " + alliance.requestCode + ", user agent " + MobageAlliance.USER_AGENT);
            // Runs the rest of the lifecycle, so GameActivity.onDestroy releases the ad view and
            // the store service before the server stops.
            controller.pause().stop().destroy();
        } finally {
            server.stop();
        }
    }
}
