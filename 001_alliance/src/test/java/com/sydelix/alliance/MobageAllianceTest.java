/*
 * Robolectric tests of MobageAlliance and MobageResource, each run against an Activity built fresh
 * before the test. They check that execute parses an intent: URI, starts it for a result under
 * ALLIANCE_REQUEST_CODE and keeps the user agent and cookie domain. They also check that a bad or
 * unresolvable URI shows the matching toast, and that doTaskBeforeLogin calls back only when it
 * has both an activity and a listener. The resource singleton must read market attributes, answer
 * null or 0 for unknown names and keep no Activity. Tests that need a fresh singleton clear its
 * private static mInstance through reflection and clear it again afterwards.
 */
package com.sydelix.alliance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import com.sydelix.alliance.utils.MobageResource;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MobageAllianceTest {
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void executeStartsTheIntentForResultAndKeepsAgentAndDomain() {
        MobageAlliance.getInstance().execute(activity,
                "intent:#Intent;action=android.intent.action.VIEW;S.game=1;end", "Game/1.0", ".example.com");

        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_VIEW, started.intent.getAction());
        assertEquals("1", started.intent.getStringExtra("game"));
        assertEquals(MobageAlliance.ALLIANCE_REQUEST_CODE, started.requestCode);
        // These are read through the class, so they are static and hold the values of the latest
        // execute call.
        assertEquals("Game/1.0", MobageAlliance.USER_AGENT);
        assertEquals(".example.com", MobageAlliance.COOKIE_DOMAIN);
    }

    @Test
    public void badOrUnhandledUriShowsItsToast() {
        // The extra has no value and no end marker follows it, so parsing fails and the
        // could-not-be-read toast is expected.
        MobageAlliance.getInstance().execute(activity, "intent:#Intent;action=x;S.broken", "Game/1.0", ".example.com");
        assertEquals("The link could not be read.", ShadowToast.getTextOfLatestToast());

        // By default Robolectric starts any intent; with checkActivities on, an action nothing
        // resolves fails, which leads to the no-application toast.
        shadowOf(activity.getApplication()).checkActivities(true);
        MobageAlliance.getInstance().execute(activity,
                "intent:#Intent;action=com.example.NOBODY;end", "Game/1.0", ".example.com");
        assertEquals("No application can open this link.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void doTaskBeforeLoginCallsBackTrueAndNeverWithANullArgument() {
        final List<Boolean> results = new ArrayList<Boolean>();
        MobageAllianceLoginListener listener = new MobageAllianceLoginListener() {
            public void finishLogin(boolean result) {
                results.add(result);
            }
        };
        // Neither a null activity nor a null listener may produce a callback, so only the third
        // call counts and exactly one result is recorded.
        MobageAlliance.getInstance().doTaskBeforeLogin(null, listener);
        MobageAlliance.getInstance().doTaskBeforeLogin(activity, null);
        MobageAlliance.getInstance().doTaskBeforeLogin(activity, listener);
        assertEquals(1, results.size());
        // assertSame demands the Boolean.TRUE instance itself, which autoboxing of true gives.
        assertSame(Boolean.TRUE, results.get(0));
    }

    @Test
    public void resourceGivesMarketAttributesAndLooksUpByName() {
        MobageResource resource = MobageResource.getInstance();
        resource.initialize(activity);

        // Market attributes as initialize reads them from this test app's resources.
        assertEquals("0000", resource.getAffcode());
        assertEquals("1.0", resource.getVersion());
        assertEquals("0", resource.getChannelId());
        assertEquals("1.0", resource.getSdkVersion());
        assertEquals("0", resource.getSmartMadId());
        // Lookup by resource name: a known string name gives its text, while unknown names give
        // null for strings and drawables and 0 for layouts.
        assertEquals("No application can open this link.", resource.getString("ActivityNotFoundException"));
        assertNull(resource.getString("no_such_string"));
        assertNull(resource.getDrawable("no_such_drawable"));
        assertEquals(0, resource.getLayoutForId("no_such_layout"));
    }

    @Test
    public void resourceKeepsNoActivityAndInitializesWithoutAMarketXml() throws Exception {
        // With mInstance cleared, getInstance builds a new object, so initialize is not skipped or
        // influenced by a singleton left from another test.
        Field instance = MobageResource.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        MobageResource.getInstance().initialize(activity);
        Field context = MobageResource.class.getDeclaredField("mContext");
        context.setAccessible(true);
        // Given an Activity, the singleton keeps the Application context, so it holds no reference
        // to the Activity.
        assertSame(activity.getApplication(), context.get(MobageResource.getInstance()));

        // An app whose resources hold no mobage_market.xml.
        instance.set(null, null);
        // getApplicationContext returns the wrapper itself, so initialize keeps this object and
        // sees the altered package name instead of the real application's.
        MobageResource.getInstance().initialize(new ContextWrapper(activity.getApplication()) {
            @Override
            public Context getApplicationContext() {
                return this;
            }

            @Override
            public String getPackageName() {
                return "android";
            }
        });
        assertNull(MobageResource.getInstance().getAffcode());
        // Cleared again so later tests do not get the wrapper-backed instance.
        instance.set(null, null);
    }
}
