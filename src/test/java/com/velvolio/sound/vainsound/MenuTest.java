/*
 * Drives Main's options menu through the activity shadow and reads back the intents it starts.
 * Share must wrap an ACTION_SEND text intent in a chooser and log exactly one Flurry shareSocial
 * event. Rate must target the market scheme until a browser activity that handles http is
 * registered, and then fall back to the web page.
 */
package com.velvolio.sound.vainsound;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

// The share and rate entries of the options menu.
@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    private Main activity;

    @Before
    public void launch() {
        // setup() takes the activity through create, start, resume and visible, so the options
        // menu exists before clickMenuItem is called.
        activity = Robolectric.buildActivity(Main.class).setup().get();
    }

    @Test
    public void shareOffersTheAppLink() {
        shadowOf(activity).clickMenuItem(R.id.action_share);

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(activity.getString(R.string.app_share_title), chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals(activity.getString(R.string.app_share_url), send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(activity.getString(R.string.app_share_text), send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(1, ShadowLog.getLogsForTag("FlurryAgent").stream()
                .filter(log -> log.msg.contains("shareSocial")).count());
    }

    @Test
    public void rateOpensTheStoreOrElseTheWebPage() {
        // Before checkActivities is switched on, Robolectric records any started intent whether or
        // not something resolves it, so this first click yields the market URI.
        shadowOf(activity).clickMenuItem(R.id.action_rate);
        assertEquals(Uri.parse("market://details?id=com.velvolio.sound.vainsound"),
                shadowOf(activity).getNextStartedActivity().getData());

        Application application = RuntimeEnvironment.getApplication();
        // With checkActivities on, startActivity throws ActivityNotFoundException for an intent
        // that no registered activity resolves, so the market intent can no longer be started and
        // Main must fall back.
        shadowOf(application).checkActivities(true);
        // A fake browser component with a default-category VIEW filter for the http scheme gives
        // the fallback URL an activity to resolve to.
        ComponentName browser = new ComponentName("web.browser", "web.browser.Browser");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        shadowOf(application.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(application.getPackageManager()).addIntentFilterForActivity(browser, filter);
        shadowOf(activity).clickMenuItem(R.id.action_rate);
        assertEquals(Uri.parse("http://play.google.com/store/apps/details?id=com.velvolio.sound.vainsound"),
                shadowOf(activity).getNextStartedActivity().getData());
    }
}
