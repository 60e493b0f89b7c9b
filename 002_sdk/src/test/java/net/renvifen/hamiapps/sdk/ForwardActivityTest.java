/*
 * Robolectric tests of ForwardActivity, which a game subclasses as its launcher and which names
 * the real activity through getTargetActivity. What a launch does depends on the installed App
 * Manager. With none, a not-found dialog appears; below version 3, the update activity starts and
 * the launcher finishes; at version 3 without a licence, the launcher forwards to the licence
 * activity for a result. A launcher declared with a non-standard launch mode gets a software-error
 * dialog. A launcher that overrides passOnUnavailableDataNetwork goes straight to its target when
 * no data network exists, passing on the launching intent.
 */
package net.renvifen.hamiapps.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;

import net.renvifen.hamiapps.am_dev.AppManagerStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ForwardActivityTest {
    public static class Game extends Activity {
    }

    public static class Launcher extends ForwardActivity {
        /**
         * The activity that a passing launch ends in.
         */
        public Class<?> getTargetActivity() {
            return Game.class;
        }
    }

    public static class OfflineLauncher extends Launcher {
        /**
         * Opts in to starting the target when no data network is available.
         */
        public boolean passOnUnavailableDataNetwork() {
            return true;
        }
    }

    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Fails unless the latest dialog has this title, so each caller also checks which dialog was
     * shown.
     */
    private static AlertDialog latestDialog(String title) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(title, shadowOf(dialog).getTitle());
        return dialog;
    }

    @Test
    public void withoutAppManagerTheNotFoundDialogsExitFinishesTheLauncher() {
        Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();

        // The negative button is the dialog's exit; idling then runs whatever work the click
        // posted, before the finishing check.
        latestDialog("App Manager not found").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void anAppManagerOlderThan3IsUpdatedAndTheLauncherFinishes() {
        // Version 2 is below 3, so the update activity starts instead of any licence check.
        AppManagerStandIn.install(app, 2);
        Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();

        assertEquals(Constants.AM_UPDATE_AM_ACTIVITY, shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void withoutLicenceTheLauncherForwardsToTheAppManagerAndFinishesWhenNoneComesBack() {
        AppManagerStandIn.install(app, 3);
        Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();

        ShadowActivity.IntentForResult forwarded = shadowOf(launcher).getNextStartedActivityForResult();
        assertEquals(new ComponentName(Constants.AM_PACKAGE_NAME, Constants.AM_LICENSE_ACTIVITY), forwarded.intent.getComponent());
        assertEquals(Constants.ACTION_CHECK_LICENSE, forwarded.intent.getAction());
        assertEquals(app.getPackageName(), forwarded.intent.getStringExtra(Constants.KEY_STRING_PACKAGE_NAME));
        assertEquals(Constants.VERSION, forwarded.intent.getIntExtra(Constants.KEY_INT_SDK_VERSION, -1));
        assertEquals(0, forwarded.intent.getIntExtra(Constants.KEY_INT_LICENSE_TYPE, -1));
        // The launcher waits for the App Manager's answer instead of finishing at once.
        assertTrue(!launcher.isFinishing());

        // The result carries licence data with no signature or IMEI, which hasValidLicense rejects
        // in LicenseServiceTest, and the launcher then finishes.
        shadowOf(launcher).receiveResult(forwarded.intent, Activity.RESULT_OK,
                new Intent().putExtra(Constants.KEY_STRING_LICENSE_DATA, "<license/>"));
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void aLauncherWhoseLaunchModeIsNotStandardGetsTheSoftwareErrorDialog() {
        // Declares the launcher with singleTop, so the launch-mode check sees a non-standard mode.
        ActivityInfo info = new ActivityInfo();
        info.packageName = app.getPackageName();
        info.name = Launcher.class.getName();
        info.launchMode = ActivityInfo.LAUNCH_SINGLE_TOP;
        shadowOf(app.getPackageManager()).addOrUpdateActivity(info);
        AppManagerStandIn.install(app, 3);
        Robolectric.buildActivity(Launcher.class).setup();

        latestDialog("Software error");
    }

    @Test
    public void withoutDataNetworkAPassingLauncherStartsTheTargetWithTheLaunchingIntent() {
        AppManagerStandIn.install(app, 3);
        // A null active network means there is no data connection.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // Action, data and an extra are all set, so the test can see that each reaches the target.
        Intent launch = new Intent("com.example.PLAY", Uri.parse("game://level/2")).putExtra("level", 2);
        OfflineLauncher launcher = Robolectric.buildActivity(OfflineLauncher.class, launch).setup().get();

        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Game.class.getName(), started.getComponent().getClassName());
        assertEquals("com.example.PLAY", started.getAction());
        assertEquals(Uri.parse("game://level/2"), started.getData());
        assertEquals(2, started.getIntExtra("level", 0));
        assertTrue(launcher.isFinishing());
    }
}
