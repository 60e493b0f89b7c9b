/*
 * Robolectric tests for two ad pieces: how AdInfo parses an <Ad> XML response and decides it is
 * valid, and how AdImageView measures itself. The helper ad builds a response whose parts can each
 * be left out, so each assertion drops one element or changes Interval. The helpers valid and
 * measure each make a fresh object, so no state carries from one case to the next.
 */
package net.renvifen.hamiapps.sdk.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View.MeasureSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class AdPartsTest {
    /**
     * A null argument leaves that element out entirely. AdUrl is padded with spaces, so the first
     * test shows that getAdURL returns the trimmed text.
     */
    private static String ad(String adUrl, String ctId, String chId, String interval) {
        return "<Ad>" + (adUrl == null ? "" : "<AdUrl> " + adUrl + " </AdUrl>") + "<FwdUrl>http://f</FwdUrl>"
                + (ctId == null ? "" : "<CtId>" + ctId + "</CtId>") + (chId == null ? "" : "<ChId>" + chId + "</ChId>")
                + "<Interval>" + interval + "</Interval></Ad>";
    }

    private static boolean valid(String response) {
        AdInfo info = new AdInfo();
        info.parse(response);
        return info.isValid();
    }

    @Test
    public void adInfoParsesTheAdAndNeedsAdUrlIdsAndAPositiveInterval() {
        AdInfo info = new AdInfo();
        assertTrue(info.parse(ad("http://a/ad.png", "c1", "h1", "30")));
        assertEquals("http://a/ad.png", info.getAdURL());
        assertEquals("http://f", info.getFwdURL());
        assertEquals("c1", info.getCtId());
        assertEquals("h1", info.getChId());
        assertEquals(30, info.getInterval());
        assertTrue(info.isValid());

        assertFalse(valid(ad(null, "c1", "h1", "30")));
        assertFalse(valid(ad("http://a/ad.png", null, "h1", "30")));
        assertFalse(valid(ad("http://a/ad.png", "c1", null, "30")));
        // A non-numeric Interval and a zero Interval both make the ad invalid, so isValid needs a
        // positive whole number.
        assertFalse(valid(ad("http://a/ad.png", "c1", "h1", "soon")));
        assertFalse(valid(ad("http://a/ad.png", "c1", "h1", "0")));
        // Truncated XML makes parse return false rather than throw.
        assertFalse(new AdInfo().parse("<Ad><AdUrl>"));
    }

    private static String measure(int widthSpec, int heightSpec) {
        // Each call measures a new view built on the application context, so the test's screen
        // qualifier sets the size it sees.
        AdImageView view = new AdImageView(RuntimeEnvironment.getApplication());
        view.measure(widthSpec, heightSpec);
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }

    @Test
    @Config(qualifiers = "w480dp-h800dp")
    public void adImageViewKeeps8To1UnlessTheHeightIsExact() {
        int exactly400 = MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY);
        // With an exact width of 400, the 8:1 height is 50. An exact height of 100 wins over it.
        // AT_MOST 200 allows the 50, AT_MOST 30 caps it at 30, and UNSPECIFIED gives 50.
        assertEquals("400x100", measure(exactly400, MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY)));
        assertEquals("400x50", measure(exactly400, MeasureSpec.makeMeasureSpec(200, MeasureSpec.AT_MOST)));
        assertEquals("400x30", measure(exactly400, MeasureSpec.makeMeasureSpec(30, MeasureSpec.AT_MOST)));
        assertEquals("400x50", measure(exactly400, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)));
        // Without an exact width the view ends at the 480dp screen width, and 480 / 8 gives 60.
        // AT_MOST 1000 and an unspecified width both come out this way, whatever the height spec
        // allows.
        assertEquals("480x60", measure(MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)));
        assertEquals("480x60", measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(500, MeasureSpec.AT_MOST)));
    }
}
