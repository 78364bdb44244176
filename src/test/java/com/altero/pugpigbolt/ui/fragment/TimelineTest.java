/*
 * Robolectric tests of the timeline screens and the local noxy proxy beneath them. They cover feed
 * tab order and selection, the group's retry when the feed list cannot be reached, the feed page's
 * bridge answers and loading mask, the ready watchdog, pull to refresh, story prefetch, and the
 * proxy's responses. Tests run against AppTestSupport's content server, whose request log shows
 * which paths the app fetched. Timers run only when a test idles the main looper for a set
 * duration, and waitFor polls for background work.
 */
package com.altero.pugpigbolt.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.AppTestSupport;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.android.AppBroadcastReceiver;
import com.altero.pugpigbolt.domain.FeedReference;
import com.altero.pugpigbolt.net.noxy.WebServer;
import com.altero.pugpigbolt.ui.TabContainerActivity;
import com.altero.pugpigbolt.ui.webview.PugpigBridgeService;
import com.altero.pugpigbolt.util.FileUtils;
import com.google.android.material.tabs.TabLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class TimelineTest {
    /**
     * Joins the tab bar titles with spaces and marks the selected tab with "*", as in "World*
     * News".
     */
    private static String feedTitles(TabContainerActivity activity) {
        TabLayout feeds = activity.findViewById(R.id.tabbar);
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < feeds.getTabCount(); i++) {
            titles.append(((TextView) feeds.getTabAt(i).getCustomView()).getText()).append(feeds.getTabAt(i).isSelected() ? "*" : "").append(' ');
        }
        return titles.toString().trim();
    }

    /**
     * Returns the status code and body, as in "200 <!DOCTYPE html>…". getInputStream throws on
     * error codes, so this is only used where a 200 is expected.
     */
    private static String get(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        return connection.getResponseCode() + " " + FileUtils.readString(connection.getInputStream());
    }

    @Test
    public void groupShowsItsFeedsInTheSavedOrderAndKeepsTheSelectedFeed() throws Exception {
        // Stores the order world, news for the "home" group before the app starts, so the first
        // tab shows World.
        FeedReference.saveSettingsFeedOrder(Arrays.asList("world", "news"), Arrays.asList("world", "news"), "home");
        TabContainerActivity activity = AppTestSupport.startApp();
        assertEquals("World* News", feedTitles(activity));

        ((TabLayout) activity.findViewById(R.id.tabbar)).getTabAt(1).select();
        TabLayout tabs = activity.findViewById(R.id.tabs);
        tabs.getTabAt(1).select();
        shadowOf(Looper.getMainLooper()).idle();
        tabs.getTabAt(0).select();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("World News*", feedTitles(activity));
        assertEquals("World News*", feedTitles(AppTestSupport.restoreTabs()));
    }

    @Test
    public void unreachableFeedListShowsRetryAndThePagerFollowsOnceTheListArrives() throws Exception {
        // With the content server down before start, timelines.json cannot be fetched and the
        // group shows its error with a retry button.
        AppTestSupport.stopContentServer();
        final TabContainerActivity activity = AppTestSupport.startApp();
        View error = activity.findViewById(R.id.timelinegroup_error);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(View.VISIBLE, error.findViewById(R.id.error_retry).getVisibility());

        // A retry while the list is still unreachable fails too; the next one, once it is back, fetches it.
        error.findViewById(R.id.error_retry).performClick();
        // Waits until the first retry has failed and logged that failure. Only then is the server
        // restarted, so that second retry is the one that fetches the list, in the default order
        // News, World.
        AppTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PugpigBolt")) {
                    if (item.msg.startsWith("Failed asynchronously https://localhost/timelines.json")) return true;
                }
                return false;
            }
        });
        AppTestSupport.startContentServer();
        error.findViewById(R.id.error_retry).performClick();
        AppTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return feedTitles(activity).equals("News* World");
            }
        });
    }

    @Test
    public void feedPageAnswersItsBridgeAndStopsTheMaskWhenReady() throws Exception {
        TabContainerActivity activity = AppTestSupport.startApp();
        FeedTimelineFragment page = TimelinePages.loadedPage(activity);
        // The page loads bolt_timeline.html from noxy and also registers the legacy "bridge"
        // interface.
        assertTrue(shadowOf(page.webView).getLastLoadedUrl().equals(App.getNoxyBaseUrl() + "/bolt_timeline.html"));
        assertTrue(shadowOf(page.webView).getJavascriptInterface("bridge") != null);

        TimelineFragment.TimelineBridge bridge = TimelinePages.bridge(page);
        JSONArray stories = new JSONObject(bridge.stories()).getJSONArray("stories");
        // The news feed has three stories; the first, news-1, starts neither read nor saved.
        assertEquals(3, stories.length());
        assertEquals("news-1", stories.getJSONObject(0).getJSONObject("entry").getString("id"));
        assertFalse(stories.getJSONObject(0).getBoolean("read"));
        assertFalse(stories.getJSONObject(0).getBoolean("saved"));
        // The theme stylesheet is also served through noxy.
        assertEquals(App.getNoxyBaseUrl() + "/css/timeline.css", new JSONObject(bridge.timelineInfo()).getJSONArray("themeURL").getString(0));

        View mask = page.getView().findViewById(R.id.loading_indicator);
        assertEquals(View.VISIBLE, mask.getVisibility());
        // The ready call hides the mask only after the main looper runs, and it records the page's
        // version "1.0".
        bridge.timelineIsReady("{\"version\": \"1.0\"}");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, mask.getVisibility());
        assertEquals("1.0", App.getBoltWebVersion());
    }

    @Test
    public void thePageIsToldTheUpdateTimeInUtc() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // A +05:30 zone makes local time differ from UTC, so a local time labelled Z would miss
        // the 60-second window; the zone is restored in finally.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:30"));
        try {
            final FeedTimelineFragment.FeedTimelineBridge bridge = (FeedTimelineFragment.FeedTimelineBridge) TimelinePages.bridge(TimelinePages.loadedPage(AppTestSupport.startApp()));
            AppTestSupport.waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    // Polls until updateTime reports a dateTime value starting with "2".
                    return bridge.updateTime().contains("\"dateTime\":\"2");
                }
            });
            SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
            utc.setTimeZone(TimeZone.getTimeZone("UTC"));
            long sent = utc.parse(new JSONObject(bridge.updateTime()).getString("dateTime")).getTime();
            // The value is read as UTC and must be within 60000 ms of the current time.
            assertTrue(Math.abs(sent - System.currentTimeMillis()) < 60000);
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void storyReadUpdatesReachThePageAfterItsViewIsBuiltAgain() throws Exception {
        FeedTimelineFragment page = TimelinePages.loadedPage(AppTestSupport.startApp());
        // Detaching and attaching rebuilds the fragment's view and WebView. The StoryMarkedRead
        // broadcast sent afterwards must still reach the new WebView.
        page.getParentFragmentManager().beginTransaction().detach(page).commitNow();
        page.getParentFragmentManager().beginTransaction().attach(page).commitNow();
        AppBroadcastReceiver.sendBroadcast(App.getBroadcastManager(), AppBroadcastReceiver.Action.StoryMarkedRead, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PugpigBridgeService.getUpdateScriptFor("stories"), shadowOf(page.webView).getLastEvaluatedJavascript());
    }

    @Test
    public void withoutTheReadyCallTheWatchdogShowsTheErrorAndRetryReloads() throws Exception {
        TabContainerActivity activity = AppTestSupport.startApp();
        FeedTimelineFragment page = TimelinePages.loadedPage(activity);
        String timelineUrl = shadowOf(page.webView).getLastLoadedUrl();
        // Finishing the page without timelineIsReady starts the watchdog. After 11 seconds the
        // error shows, the WebView is blanked to about:blank, and retry hides the error and
        // reloads the timeline URL.
        shadowOf(page.webView).getWebViewClient().onPageFinished(page.webView, timelineUrl);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));

        View error = page.getView().findViewById(R.id.timeline_error);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals("about:blank", shadowOf(page.webView).getLastLoadedUrl());

        error.findViewById(R.id.error_retry).performClick();
        assertEquals(View.GONE, error.getVisibility());
        assertEquals(timelineUrl, shadowOf(page.webView).getLastLoadedUrl());
    }

    @Test
    public void aRetryCancelsTheWatchdogOfTheLoadBefore() throws Exception {
        FeedTimelineFragment page = TimelinePages.loadedPage(AppTestSupport.startApp());
        WebViewClient client = shadowOf(page.webView).getWebViewClient();
        String timelineUrl = shadowOf(page.webView).getLastLoadedUrl();
        // Watchdog A starts at t=0, and the error at t=3 shows the error view. Retry and a new
        // finish start watchdog B at t=3. At t=11 no error shows, although A would have fired by
        // then had it not been cancelled. B fires by t=14.
        client.onPageFinished(page.webView, timelineUrl);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        client.onReceivedError(page.webView, -2, "unreachable", timelineUrl);
        View error = page.getView().findViewById(R.id.timeline_error);
        assertEquals(View.VISIBLE, error.getVisibility());

        error.findViewById(R.id.error_retry).performClick();
        client.onPageFinished(page.webView, timelineUrl);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        assertEquals(View.GONE, error.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(View.VISIBLE, error.getVisibility());
    }

    @Test
    public void pullToRefreshFetchesTheFeedAgain() throws Exception {
        TabContainerActivity activity = AppTestSupport.startApp();
        FeedTimelineFragment page = TimelinePages.loadedPage(activity);
        AppTestSupport.contentServer.requests.clear();
        // SwipeRefreshLayout keeps its listener in the private field mListener; the test calls
        // onRefresh on it as a swipe would. The request log was cleared first, so a new
        // /feeds/news.json request shows a refetch.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(page.swipeRefresh)).onRefresh();
        AppTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AppTestSupport.contentServer.requests.contains("/feeds/news.json");
            }
        });
    }

    @Test
    public void storyPrefetchIsQueuedOnceTheTimelineLoads() throws Exception {
        TabContainerActivity activity = AppTestSupport.startApp();
        TimelinePages.loadedPage(activity);
        // Twenty-one seconds of idling let the prefetch run. The requests then cover stories from
        // both the news and the world feeds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        AppTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AppTestSupport.contentServer.requests.containsAll(Arrays.asList("/stories/news-1.html", "/stories/news-3.html", "/stories/world-2.html"));
            }
        });
    }

    @Test
    public void localProxyServesTheContentServerAndTheOfflinePage() throws Exception {
        AppTestSupport.startApp();
        String noxy = App.getNoxyBaseUrl();
        assertTrue(get(noxy + "/stories/news-1.html").startsWith("200 <!DOCTYPE html>"));
        assertTrue(get(noxy + "/stories/news-1.html").contains("Budget passes: the full story."));

        AppTestSupport.contentServer.requests.clear();
        // favicon.ico is answered by the proxy itself and never requested from the content server.
        assertTrue(get(noxy + "/favicon.ico").startsWith("200 "));
        assertFalse(AppTestSupport.contentServer.requests.contains("/favicon.ico"));

        // A request that cannot be read is answered with a 500, and the connection closes.
        try (Socket unreadable = new Socket("localhost", new URL(noxy).getPort())) {
            // The 5-second read timeout keeps the test from hanging. readString returns only
            // because the server closes the connection after its 500 answer.
            unreadable.setSoTimeout(5000);
            unreadable.getOutputStream().write("nonsense\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            assertTrue(FileUtils.readString(unreadable.getInputStream()).startsWith("HTTP/1.1 500"));
        }

        // A stopped server lets its port go once the accept it waits in returns.
        final int port;
        // Binding to port 0 and closing yields a free port for a second WebServer.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        new WebServer(port, "https://localhost").startServer().stopServer();
        // This connection lets the accept that the stopped server waits in return; the poll then
        // passes once connections to the port are refused.
        new Socket("localhost", port).close();
        AppTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                try (Socket probe = new Socket()) {
                    probe.connect(new InetSocketAddress("localhost", port), 1000);
                    return false;
                } catch (ConnectException refused) {
                    return true;
                }
            }
        });

        AppTestSupport.stopContentServer();
        // With the content server down and no active network, the proxy answers a story it has
        // never fetched with 503 and the offline message.
        shadowOf((ConnectivityManager) App.getContext().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        HttpURLConnection offline = (HttpURLConnection) new URL(noxy + "/stories/never-fetched.html").openConnection();
        assertEquals(503, offline.getResponseCode());
        assertTrue(FileUtils.readString(offline.getErrorStream()).contains(App.getContext().getString(R.string.not_online_message)));
    }
}
