/*
 * Robolectric tests of the intents that send the user to the App Manager. The login intent needs
 * an installed App Manager of version 4: with none it throws AMNotFoundException, and with version
 * 3 it throws AMNeedUpdateException. The update intent is explicit and carries the caller's
 * package name and the SDK version.
 */
package net.renvifen.hamiapps.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import net.renvifen.hamiapps.am_dev.AppManagerStandIn;
import net.renvifen.hamiapps.sdk.exception.AMNeedUpdateException;
import net.renvifen.hamiapps.sdk.exception.AMNotFoundException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppManagerIntentsTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void loginIntentNeedsAnAppManagerOfVersion4() throws Exception {
        assertThrows(AMNotFoundException.class, () -> UserService.getLoginIntent(app));
        // Version 3 is one below what the login intent needs.
        AppManagerStandIn.install(app, 3);
        assertThrows(AMNeedUpdateException.class, () -> UserService.getLoginIntent(app));

        AppManagerStandIn.install(app, 4);
        Intent intent = UserService.getLoginIntent(app);
        assertEquals(new ComponentName(Constants.AM_PACKAGE_NAME, Constants.AM_LOGIN_ACTIVITY), intent.getComponent());
        assertEquals(Constants.ACTION_LOGIN, intent.getAction());
    }

    @Test
    public void updateIntentTargetsTheAppManagerUpdateActivity() {
        Intent intent = SDKService.getUpdateAMIntent(app);
        assertEquals(new ComponentName(Constants.AM_PACKAGE_NAME, Constants.AM_UPDATE_AM_ACTIVITY), intent.getComponent());
        assertEquals(Constants.ACTION_UPDATE_AM, intent.getAction());
        assertEquals(app.getPackageName(), intent.getStringExtra(Constants.KEY_STRING_PACKAGE_NAME));
        // The -1 default makes a missing extra fail the comparison instead of passing by chance.
        assertEquals(Constants.VERSION, intent.getIntExtra(Constants.KEY_INT_SDK_VERSION, -1));
        assertEquals("http://apps.renvifen.net", SDKService.getAMDownloadURL(app));
    }
}
