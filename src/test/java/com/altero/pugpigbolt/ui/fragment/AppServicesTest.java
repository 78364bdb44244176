/*
 * Robolectric tests that drive the running app through its services: the audio player service
 * started from a timeline page's bridge, analytics events reaching each log-backed provider,
 * configuration bundle updates and fallbacks, session expiry and the reload of localized strings.
 * Each test starts the app with AppTestSupport.startApp and then reaches in through static App
 * accessors and Robolectric shadows. The helpers turn the next service intent the app started into
 * a created AudioPlayerService, and search logged messages by tag. AudioPlayerService.uri and
 * AudioPlayerService.story are static, so each assertion on them follows directly after the step
 * that sets or clears them.
 */
package com.altero.pugpigbolt.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.AppTestSupport;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.domain.BoltBundle;
import com.altero.pugpigbolt.domain.Session;
import com.altero.pugpigbolt.net.analytics.Analytics;
import com.altero.pugpigbolt.net.analytics.AnalyticsLog;
import com.altero.pugpigbolt.net.analytics.Push;
import com.altero.pugpigbolt.services.AudioPlayerService;
import com.altero.pugpigbolt.util.ClassUtils;
import com.altero.pugpigbolt.util.StringUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Locale;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class AppServicesTest {
    /**
     * Registered with ShadowMediaPlayer as a 60000 ms track before any playback. Both the bridge
     * call and App.startAudioPlayer pass this URL, and AudioPlayerService.uri is compared against
     * it.
     */
    private static final String AUDIO = "https://localhost/audio/news-1.mp3";

    /** Whether a stand-in logged a message with each of the texts. */
    private static boolean logged(String tag, String... texts) {
        // Every text must occur in the same message. So ("event BoltLogin {",
        // "category=/ArticleView") holds only when one message has both, not when they are split
        // across two. With no texts any message matches; with no messages for the tag the result
        // is false.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            boolean all = true;
            for (String text : texts) all &= item.msg.contains(text);
            if (all) return true;
        }
        return false;
    }

    /**
     * create() runs only onCreate, so onStartCommand is called by hand with the intent. This
     * delivery uses start id 1; later deliveries in the same test pass 2, 3 and 4.
     */
    private static AudioPlayerService deliver(Intent intent) {
        AudioPlayerService service = Robolectric.buildService(AudioPlayerService.class, intent).create().get();
        service.onStartCommand(intent, 0, 1);
        return service;
    }

    /**
     * The application's shadow queues every startService call. Each call here takes the oldest
     * intent off that queue, and returns null once the queue is empty.
     */
    private static Intent nextService() {
        return shadowOf((Application) App.getContext()).getNextStartedService();
    }

    /**
     * The title of the first notification action reads "Pause" while the player plays and "Play"
     * while it is paused, so it shows the player's state.
     */
    private static String firstAction(Notification notification) {
        return notification.actions[0].title.toString();
    }

    @Test
    public void playAudioPlaysInTheForegroundUntilPausedDismissedOrStopped() throws Exception {
        // MediaInfo(60000, 0) gives the track a 60000 ms duration and no preparation delay, so
        // playback begins as soon as the service prepares it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(AUDIO), new ShadowMediaPlayer.MediaInfo(60000, 0));
        FeedTimelineFragment page = TimelinePages.loadedPage(AppTestSupport.startApp());
        JSONObject story = TimelinePages.stories(page).getJSONObject(0);
        // The bridge only sends a start intent; the service does nothing until deliver hands that
        // intent to it.
        TimelinePages.bridge(page).playAudio(new JSONObject().put("story", story).put("name", "Budget podcast").put("url", AUDIO).toString());

        AudioPlayerService service = deliver(nextService());
        assertEquals(AUDIO, AudioPlayerService.uri);
        assertEquals("news-1", AudioPlayerService.story.getId());
        // Playing puts the service in the foreground with a notification whose first action
        // pauses.
        Notification playing = shadowOf(service).getLastForegroundNotification();
        assertEquals("Pause", firstAction(playing));
        assertTrue(AppTestSupport.tracked("BoltAudioPlay", "Budget podcast"));

        // Each notification action holds a PendingIntent; getSavedIntent recovers its Intent so it
        // can be fed back as a tap would. Action 0 pauses and swaps the title to Play; action 1
        // dismisses, which clears uri and stops the service.
        service.onStartCommand(shadowOf(playing.actions[0].actionIntent).getSavedIntent(), 0, 2);
        assertEquals("Play", firstAction(shadowOf(service).getLastForegroundNotification()));
        assertTrue(AppTestSupport.tracked("BoltAudioPause"));
        // Action 1 is read from the notification shown while playing, not from the paused one.
        service.onStartCommand(shadowOf(playing.actions[1].actionIntent).getSavedIntent(), 0, 3);
        assertTrue(AppTestSupport.tracked("BoltAudioDismiss"));
        assertNull(AudioPlayerService.uri);
        assertTrue(shadowOf(service).isStoppedBySelf());

        // Started again, App.stopAudioPlayer stops it.
        App.startAudioPlayer(page.getView(), story, "Budget podcast", AUDIO);
        service = deliver(nextService());
        // stopAudioPlayer sends an ACTION_STOP intent rather than stopping the service directly.
        // The uri clears only once that intent is delivered.
        App.stopAudioPlayer();
        Intent stop = nextService();
        assertEquals(AudioPlayerService.ACTION_STOP, stop.getAction());
        service.onStartCommand(stop, 0, 4);
        assertNull(AudioPlayerService.uri);
    }

    @Test
    public void audioOfAStoryThatLocksStops() throws Exception {
        AppTestSupport.startApp();
        // A story flagged paywall_locked, started while the reader still has access.
        JSONObject locked = new JSONObject("{\"id\": \"premium-1\", \"url\": \"/stories/premium-1.html\", \"paywall_locked\": true}");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(AUDIO), new ShadowMediaPlayer.MediaInfo(60000, 0));
        // The view argument may be null here, unlike the bridge path, which passes the page's
        // view.
        App.startAudioPlayer(null, locked, "Inside", AUDIO);
        deliver(nextService());
        App.getAuth().signOut();
        // Signing out takes away access. Idling the main looper runs the posted reaction, which
        // sends ACTION_STOP for the locked story's audio.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AudioPlayerService.ACTION_STOP, nextService().getAction());
    }

    @Test
    public void aTimelineEventReachesEveryProvider() throws Exception {
        FeedTimelineFragment page = TimelinePages.loadedPage(AppTestSupport.startApp());
        JSONObject story = TimelinePages.stories(page).getJSONObject(1);
        // The event's index is 1 and its story is the second one, titled "Storm warning". The
        // assertions show how dimensions are renamed: the custom_analytics URI key becomes
        // KGU_my_tag, ga_source becomes pp_ga_source, and the index becomes KGPageNumber=1.
        TimelinePages.bridge(page).trackAnalyticsEvent(new JSONObject().put("type", "BoltStoryImpression").put("story", story).put("index", 1)
                .put("dimensions", new JSONObject().put("ga_source", "page").put("http://schema.pugpig.com/custom_analytics/my-tag", "x")).toString());
        assertTrue(AppTestSupport.tracked("BoltStoryImpression", "pugpigPageName=Storm warning"));
        assertTrue(logged("FirebaseAnalytics", "event BoltStoryImpression {"));
        assertTrue(logged("FirebaseAnalytics", "KGPageName=Storm warning, KGPageNumber=1,"));
        assertTrue(logged("FirebaseAnalytics", "KGU_my_tag=x"));
        assertTrue(logged("FirebaseAnalytics", "pp_ga_source=page"));
        // The category comes from the screen the page reports, reduced to /Timeline.
        assertTrue(logged("FirebaseAnalytics", "category=/Timeline"));
        assertTrue(logged("UAirship", "event BoltStoryImpression {"));
    }

    @Test
    public void screensAreReducedToTheirCategoryForEvents() throws Exception {
        AppTestSupport.startApp();
        // setScreen records the current screen path, and each later event carries a category
        // reduced from it. "/Timeline/news/ArticleView" gives "/ArticleView",
        // "/Account/Subscribe/monthly" gives "/Account/Subscribe", and "/Custom/about" gives no
        // category at all.
        App.getAnalytics().setScreen(null, "/Timeline/news/ArticleView", "news", null);
        App.getAnalytics().trackLogin();
        assertTrue(logged("FirebaseAnalytics", "event BoltLogin {", "category=/ArticleView"));
        App.getAnalytics().setScreen(null, "/Account/Subscribe/monthly", "news", null);
        App.getAnalytics().trackLogout();
        assertTrue(logged("FirebaseAnalytics", "event BoltLogout {", "category=/Account/Subscribe"));
        App.getAnalytics().setScreen(null, "/Custom/about", "news", null);
        App.getAnalytics().trackSubscriptionClicked();
        assertTrue(logged("FirebaseAnalytics", "event BoltSubscriptionClicked {"));
        // With both texts, false means no BoltSubscriptionClicked message contains "category=".
        assertFalse(logged("FirebaseAnalytics", "event BoltSubscriptionClicked {", "category="));
    }

    @Test
    public void onlyConfiguredProvidersOfTheAnalyticsPackageLoad() {
        // classFromName resolves a simple class name inside this package and checks it against
        // Analytics. Push is a real class of the package, imported above, yet it gives null, so
        // existing in the package is not enough to load.
        String source = "com.altero.pugpigbolt.net.analytics";
        assertEquals(AnalyticsLog.class, ClassUtils.classFromName("AnalyticsLog", source, Analytics.class));
        assertNull(ClassUtils.classFromName("NoSuchProvider", source, Analytics.class));
        assertNull(ClassUtils.classFromName("Push", source, Analytics.class));
    }

    @Test
    public void aReturnToTheForegroundFetchesANewerBundleForTheNextStart() throws Exception {
        AppTestSupport.startApp();
        // The built-in bundle is version 1.
        assertEquals(1, App.getConfig().version);
        // A pause and stop followed by a restart and resume of the tab activity counts as a return
        // to the foreground, which starts the check for a newer bundle.
        AppTestSupport.tabs.pause().stop();
        AppTestSupport.tabs.restart().resume();
        AppTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return App.activeConfigurationVersion() == 2;
            }
        });
        // The download sets the active version to 2, but the running config stays at 1 until the
        // next start.
        assertEquals(1, App.getConfig().version);
        AppTestSupport.restartApp();
        assertEquals(2, App.getConfig().version);
        // The downloaded version 2 bundle retitles the home tab.
        assertEquals("Top stories", App.getConfig().tab("home").parameters.optString("title"));
    }

    @Test
    public void aBrokenBundleFallsBackToTheBuiltInOne() throws Exception {
        AppTestSupport.startApp();
        File bundle = BoltBundle.downloadedBundleDir(2);
        bundle.mkdirs();
        try (FileOutputStream output = new FileOutputStream(new File(bundle, "config.json"))) {
            // This config.json holds only version and live_domain. At restart the app cannot use
            // it, keeps the built-in version 1 and resets the active version to 0.
            output.write("{\"version\": 2, \"live_domain\": \"localhost\"}".getBytes("UTF-8"));
        }
        App.setActiveConfigurationVersion(2);
        AppTestSupport.restartApp();
        assertEquals(1, App.getConfig().version);
        assertEquals(0, App.activeConfigurationVersion());
    }

    @Test
    public void anUpdatedAppDropsTheBundlesOfTheOldOne() throws Exception {
        AppTestSupport.startApp();
        BoltBundle.downloadedBundleDir(2).mkdirs();
        App.setActiveConfigurationVersion(2);
        // A recorded sandbox app version of "2.9.0" makes the restart treat the downloaded bundles
        // as belonging to another app version. It deletes them and resets the active version to 0.
        App.getSharedPreferences().edit().putString("com.altero.pugpigbolt.sandboxAppVersion", "2.9.0").commit();
        AppTestSupport.restartApp();
        assertFalse(BoltBundle.downloadedBundleDir(2).exists());
        assertEquals(0, App.activeConfigurationVersion());
    }

    @Test
    public void aSessionExpiresAfterHalfAnHourInTheBackground() throws Exception {
        AppTestSupport.startApp();
        Session session = App.getSession();
        long id = session.getSessionId();
        AppTestSupport.tabs.pause().stop();
        AppTestSupport.tabs.restart().resume();
        // A short trip to the background keeps the same session id.
        assertFalse(session.isExpired(id));

        AppTestSupport.tabs.pause().stop();
        // The private background timestamp is moved back by 31 * 60 * 1000 = 1,860,000 ms. That is
        // one minute past half an hour, so the resume after it must expire the session. It is set
        // between stop and restart, so the stop cannot overwrite it.
        Field background = Session.class.getDeclaredField("epochAppWentToBackground");
        background.setAccessible(true);
        background.setLong(session, System.currentTimeMillis() - 31 * 60 * 1000);
        AppTestSupport.tabs.restart().resume();
        assertTrue(session.isExpired(id));
    }

    @Test
    public void aLocaleChangeReloadsTheLocalizedStrings() throws Exception {
        AppTestSupport.startApp();
        // The default locale is JVM-wide, so it is restored in finally and later tests are not
        // left in French.
        Locale before = Locale.getDefault();
        try {
            Locale.setDefault(Locale.FRENCH);
            App.getContext().sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
            // Idling runs the broadcast receiver that reloads the localized strings for the new
            // locale.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("Vous êtes hors ligne.", StringUtils.getLocalisableString(R.string.not_online_message));
            assertEquals("fr", BoltBundle.activeBundle.localeTag);
            // A string with no French translation still resolves, in English.
            assertEquals("The stories took too long to load.", StringUtils.getLocalisableString(R.string.timeline_loading_error_readytimeout));
        } finally {
            Locale.setDefault(before);
        }
    }
}
