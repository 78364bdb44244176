/*
 * Checks where links lead through App.handleDeepLink and LauncherActivity: to a story, onboarding,
 * sign-in or a group's feed, out to another app for foreign hosts, or nowhere. Links arrive by
 * direct call, by a launcher intent, by the push SDK's deep-link listener and by tapping a push
 * notification. launch() and opened() read the resulting screen from Robolectric's record of
 * started activities rather than running it.
 */
package com.altero.pugpigbolt.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.AppTestSupport;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.net.firebase.AppFirebaseMessagingService;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.messaging.RemoteMessage;
import com.urbanairship.UAirship;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class DeepLinkTest {
    /** Starts the launcher with the intent and returns the screen it opened last once ready. */
    private static Intent launch(Intent intent) throws Exception {
        final LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class, intent).setup().get();
        // Reading the recorded starts before the launcher finishes could miss the screen it opens.
        AppTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return launcher.isFinishing();
            }
        });
        Intent last = shadowOf((Application) App.getContext()).getNextStartedActivity();
        // Drains the rest of the record so a second launch in the same test, as in the parked-link
        // test, sees only its own starts.
        while (shadowOf((Application) App.getContext()).getNextStartedActivity() != null) {
            // The screens under it, such as the tabs, are not asked about.
        }
        return last;
    }

    private static Intent link(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    /**
     * Read by opened(), so a test must assign it before calling that helper.
     */
    private static TabContainerActivity activity;

    private static Intent opened(String url) {
        App.handleDeepLink(activity, Uri.parse(url), false);
        // Null here means the link started no screen.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void aLinkToAGroupsFeedOpensThatGroupOnThatFeed() throws Exception {
        Intent tabsIntent = launch(link("https://localhost/t/sport/cricket"));
        TabContainerActivity tabs = Robolectric.buildActivity(TabContainerActivity.class, tabsIntent).setup().get();
        TabLayout groups = tabs.findViewById(R.id.tabs);
        assertEquals("Sport", groups.getTabAt(groups.getSelectedTabPosition()).getText());
        TabLayout feeds = tabs.findViewById(R.id.tabbar);
        assertEquals("Cricket", ((TextView) feeds.getTabAt(feeds.getSelectedTabPosition()).getCustomView()).getText());
    }

    @Test
    public void linksOpenTheScreenTheyNameOrNothing() throws Exception {
        activity = AppTestSupport.startApp();
        Intent story = opened("https://localhost/stories/world-1.html");
        assertEquals(ContentActivity.class.getName(), story.getComponent().getClassName());
        assertEquals("https://localhost/stories/world-1.html", story.getStringExtra("DEEP_LINK"));
        assertEquals(OnboardingActivity.class.getName(), opened("https://localhost/c/onboarding").getComponent().getClassName());
        assertEquals(LoginActivity.class.getName(), opened("https://localhost/c/signin").getComponent().getClassName());
        // An unknown group and the bare root both return false, as no screen matches them.
        assertFalse(App.handleDeepLink(activity, Uri.parse("https://localhost/t/nosuchgroup/x"), false));
        assertFalse(App.handleDeepLink(activity, Uri.parse("https://localhost/"), false));

        // A host other than the app's goes outside: a page as ACTION_VIEW on the same URL, a .pdf
        // through a chooser.
        Intent outside = opened("https://example.org/page");
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("https://example.org/page", outside.getDataString());
        assertEquals(Intent.ACTION_CHOOSER, opened("https://example.org/report.pdf").getAction());

        // A token under Pugpig.token in the BoltAuth preferences counts as signed in, so the
        // sign-in link is refused and starts nothing.
        App.getContext().getSharedPreferences("BoltAuth", Context.MODE_PRIVATE).edit().putString("Pugpig.token", "t").commit();
        assertFalse(App.handleDeepLink(activity, Uri.parse("https://localhost/c/signin"), false));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aLinkParkedByThePushSdkIsFollowedAtLaunch() throws Exception {
        AppTestSupport.startApp();
        // True means the listener kept the link; the first plain launch then opens onboarding and
        // the second the tabs, so the parked link is followed once.
        assertTrue(UAirship.shared().getDeepLinkListener().onDeepLink("https://localhost/c/onboarding"));
        assertEquals(OnboardingActivity.class.getName(), launch(new Intent()).getComponent().getClassName());
        assertEquals(TabContainerActivity.class.getName(), launch(new Intent()).getComponent().getClassName());
    }

    @Test
    public void aPushMessageNotifiesAndOpensTheAppAtItsLink() throws Exception {
        AppTestSupport.startApp();
        HashMap<String, String> data = new HashMap<>();
        data.put("title", "Breaking");
        data.put("body", "Storm warning");
        data.put("deepLink", "https://localhost/stories/news-2.html");
        Robolectric.buildService(AppFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage("sender", null, null, data));

        NotificationManager manager = (NotificationManager) App.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification posted under id 101 carries the message's title and body, and its tap
        // intent targets LauncherActivity, which then opens the story named by deepLink.
        Notification notification = shadowOf(manager).getNotification(101);
        assertEquals("Breaking", shadowOf(notification).getContentTitle());
        assertEquals("Storm warning", shadowOf(notification).getContentText());
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(LauncherActivity.class.getName(), tap.getComponent().getClassName());

        Intent story = launch(tap);
        assertEquals(ContentActivity.class.getName(), story.getComponent().getClassName());
        assertEquals("https://localhost/stories/news-2.html", story.getStringExtra("DEEP_LINK"));
    }

    @Test
    public void theWebTabLoadsItsPageWithoutTheToolbar() throws Exception {
        TabContainerActivity activity = AppTestSupport.startApp();
        TabLayout tabs = activity.findViewById(R.id.tabs);
        // Idling the main looper lets the switch to tab 4 finish before the WebView is looked up.
        tabs.getTabAt(4).select();
        shadowOf(Looper.getMainLooper()).idle();
        WebView web = activity.findViewById(R.id.webview);
        assertEquals("https://localhost/about.html", shadowOf(web).getLastLoadedUrl());
        assertFalse(activity.getSupportActionBar().isShowing());

        // The rebuilt tab screen must load the same page again.
        WebView restored = AppTestSupport.restoreTabs().findViewById(R.id.webview);
        assertEquals("https://localhost/about.html", shadowOf(restored).getLastLoadedUrl());
    }
}
