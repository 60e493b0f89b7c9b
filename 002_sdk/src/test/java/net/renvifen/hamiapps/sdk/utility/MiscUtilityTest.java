/*
 * Tests MiscUtility's device readings against Robolectric's shadow TelephonyManager and its
 * display qualifiers. The shadow is fetched once for each test instance, and each test sets the
 * phone type, operator or network type it needs before it reads.
 */
package net.renvifen.hamiapps.sdk.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowTelephonyManager;

@RunWith(RobolectricTestRunner.class)
public class MiscUtilityTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final ShadowTelephonyManager telephony =
            shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));

    @Test
    public void networkCodesComeFromTheOperator() {
        telephony.setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        telephony.setNetworkOperator("46692");
        // The operator string 46692 splits into its first three digits as the MCC and the
        // remaining digits as the MNC.
        assertEquals("466", MiscUtility.getMCC(app));
        assertEquals("92", MiscUtility.getMNC(app));

        telephony.setNetworkOperator("");
        // An empty operator gives null for both codes. A CDMA phone gives null for the MCC even
        // when the operator is set.
        assertNull(MiscUtility.getMCC(app));
        assertNull(MiscUtility.getMNC(app));
        telephony.setNetworkOperator("46692");
        telephony.setPhoneType(TelephonyManager.PHONE_TYPE_CDMA);
        assertNull(MiscUtility.getMCC(app));
    }

    @Test
    public void mobileNetworkTypesHaveTheirLabels() {
        String[] labels = { "UNKNOWN", "GPRS", "EDGE", "UMTS", "CDMA", "EVDO_0", "EVDO_A", "1xRTT" };
        // Network types 0 to 7 map one to one onto these labels. LTE lies outside that range and
        // falls to OTHERS.
        for (int type = 0; type < labels.length; type++) {
            telephony.setNetworkType(type);
            assertEquals(labels[type], MiscUtility.getMobileNetworkType(app));
        }
        telephony.setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        assertEquals("OTHERS", MiscUtility.getMobileNetworkType(app));
    }

    @Test
    @Config(qualifiers = "w800dp-h480dp")
    public void displayWidthIsTheShorterSideAndHeightTheLonger() {
        // The qualifier gives a landscape screen 800 wide and 480 high, yet the width reads as the
        // shorter side.
        assertEquals(480, MiscUtility.getDisplayWidth(app));
        assertEquals(800, MiscUtility.getDisplayHeight(app));
    }

    @Test
    public void deviceSubscriberAndCellAreNullWithoutTheirPermissions() {
        // The test grants no permissions, so all four readings come back null.
        assertNull(MiscUtility.getIMEI(app));
        assertNull(MiscUtility.getIMSI(app));
        assertNull(MiscUtility.getCID(app));
        assertNull(MiscUtility.getLAC(app));
    }
}
