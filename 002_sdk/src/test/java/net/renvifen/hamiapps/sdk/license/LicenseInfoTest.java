/*
 * Tests how LicenseInfo parses licence XML and applies its isValid(package, IMEI, int) rule, and
 * how LicenseUtility.verifyLicense treats a list of licences. The helper license builds a licence
 * with a fixed package, licenseType 0, a fixed IMEI and an optional serviceType, and asserts that
 * it parses. The helper interval adds begin and end times a given number of minutes from now,
 * written in GMT+08:00.
 */
package net.renvifen.hamiapps.sdk.license;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LicenseInfoTest {
    private static final String PACKAGE = "com.example.game";
    private static final String IMEI = "358240051111110";

    /**
     * times is raw XML placed inside <license>, so a caller can pass beginTime, endTime, both or
     * nothing.
     */
    private static LicenseInfo license(String serviceType, String times) {
        LicenseInfo info = new LicenseInfo();
        assertTrue(info.parse("<license><packageName>" + PACKAGE + "</packageName><licenseType>0</licenseType>"
                + "<IMEI>" + IMEI + "</IMEI>" + (serviceType == null ? "" : "<serviceType>" + serviceType + "</serviceType>")
                + times + "</license>"));
        return info;
    }

    /** Now plus the given minutes, written as the licence server writes it, in GMT+08:00. */
    private static String at(int minutes) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("GMT+08:00"));
        // minutes * 60000L is worked out as a long. For example, at(-2) gives the wall-clock time
        // two minutes ago in GMT+08:00, whatever the JVM's own time zone is.
        return format.format(new Date(System.currentTimeMillis() + minutes * 60000L));
    }

    private static LicenseInfo interval(int beginMinutes, int endMinutes) {
        return license("time interval", "<beginTime>" + at(beginMinutes) + "</beginTime><endTime>" + at(endMinutes) + "</endTime>");
    }

    @Test
    public void anUnlimitedLicenceHoldsOnlyForItsImeiPackageAndType() {
        LicenseInfo info = license("unlimited", "");
        assertTrue(info.isValid(PACKAGE, IMEI, 0));
        assertFalse(info.isValid(PACKAGE, "000000000000000", 0));
        assertFalse(info.isValid(PACKAGE, null, 0));
        assertFalse(info.isValid("com.example.other", IMEI, 0));
        // A third argument of 1 fails against this licence, whose licenseType is 0, while 0
        // passes.
        assertFalse(info.isValid(PACKAGE, IMEI, 1));
    }

    @Test
    public void aTimeIntervalHoldsOnlyStrictlyBetweenItsTimesReadAsGmtPlus8() {
        // Each time sits at least two minutes from now, so the result does not depend on how fast
        // the test runs. An interval wholly in the past or wholly in the future fails, and so does
        // one with no endTime.
        assertTrue(interval(-2, 2).isValid(PACKAGE, IMEI, 0));
        assertFalse(interval(-4, -2).isValid(PACKAGE, IMEI, 0));
        assertFalse(interval(2, 4).isValid(PACKAGE, IMEI, 0));
        assertFalse(license("time interval", "<beginTime>" + at(-2) + "</beginTime>").isValid(PACKAGE, IMEI, 0));
    }

    @Test
    public void aMissingOrUnknownServiceTypeNeverHolds() {
        assertFalse(license(null, "").isValid(PACKAGE, IMEI, 0));
        assertFalse(license("forever", "").isValid(PACKAGE, IMEI, 0));
    }

    @Test
    public void malformedXmlDoesNotParse() {
        assertFalse(new LicenseInfo().parse("<license><IMEI>1</license>"));
    }

    @Test
    public void verifyLicenseHoldsWhenAnyLicenceInTheListHolds() {
        LicenseInfo expired = interval(-4, -2);
        // The expired licence comes first, so this shows that verifyLicense looks past an entry
        // that fails. An empty list gives false.
        assertTrue(LicenseUtility.verifyLicense(PACKAGE, IMEI, new ArrayList<LicenseInfo>(Arrays.asList(expired, license("unlimited", "")))));
        assertFalse(LicenseUtility.verifyLicense(PACKAGE, IMEI, new ArrayList<LicenseInfo>(Arrays.asList(expired))));
        assertFalse(LicenseUtility.verifyLicense(PACKAGE, IMEI, new ArrayList<LicenseInfo>()));
    }
}
