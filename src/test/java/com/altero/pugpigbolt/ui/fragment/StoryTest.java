/*
 * Robolectric tests of opening and acting on single stories. The legacy bridge's viewArticle
 * starts ContentActivity, which loads the story through the local noxy base URL, marks it read
 * after a delay, applies the font size, sends outside links and images elsewhere, and shows a
 * paywall for locked stories. openStory calls the bridge and builds the recorded intent into an
 * activity, while save, share and calendar actions are checked through the intents they start.
 * Time only moves when a test idles the main looper, so the read mark and the image script happen
 * exactly when a test advances the clock.
 */
package com.altero.pugpigbolt.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.provider.CalendarContract;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.AppTestSupport;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.domain.SavedTimeline;
import com.altero.pugpigbolt.domain.Story;
import com.altero.pugpigbolt.io.TextStore;
import com.altero.pugpigbolt.ui.ContentActivity;
import com.altero.pugpigbolt.ui.ImageGalleryActivity;
import com.altero.pugpigbolt.ui.LoginActivity;
import com.altero.pugpigbolt.ui.SubscribeActivity;
import com.altero.pugpigbolt.ui.PaywallActivity;
import com.altero.pugpigbolt.ui.TabContainerActivity;
import com.altero.pugpigbolt.ui.webview.PugpigBridgeService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class StoryTest {
    /**
     * Pops the oldest activity intent recorded for this activity, or null when none is left.
     */
    private static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The ContentActivity that viewArticle opens for the given story of the first feed page. */
    private static ContentActivity openStory(TabContainerActivity activity, FeedTimelineFragment page, JSONObject story) {
        // viewArticle only records a start intent. The helper checks that it names
        // ContentActivity, then builds the activity through setup() so onCreate, onStart and
        // onResume all run.
        TimelinePages.legacyBridge(page).viewArticle(story.toString());
        Intent intent = nextStarted(activity);
        assertEquals(ContentActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(ContentActivity.class, intent).setup().get();
    }

    private static WebView storyView(Activity activity) {
        return activity.findViewById(R.id.webview);
    }

    @Test
    public void viewArticleOpensTheStoryThroughTheProxyAndMarksItReadAfterThreeSeconds() throws Exception {
        TabContainerActivity activity = AppTestSupport.startApp();
        FeedTimelineFragment page = TimelinePages.loadedPage(activity);
        ContentActivity content = openStory(activity, page, TimelinePages.stories(page).getJSONObject(0));
        // The story's relative url is loaded from the noxy base URL rather than the content
        // server, and the activity title is taken from the story.
        assertEquals(App.getNoxyBaseUrl() + "/stories/news-1.html", shadowOf(storyView(content)).getLastLoadedUrl());
        assertEquals("Budget passes", content.getTitle());

        // Two seconds leave the story unread and four mark it. Read state is then recorded in the
        // feed timeline and in the saved timeline, and the page is pushed the "stories" update
        // script.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(App.getTimelineByFeedId("news").hasReadStory("news-1"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(App.getTimelineByFeedId("news").hasReadStory("news-1"));
        assertTrue(App.getSavedTimeline().hasReadStory("news-1"));
        assertEquals(PugpigBridgeService.getUpdateScriptFor("stories"), shadowOf(page.webView).getLastEvaluatedJavascript());
        assertTrue(TimelinePages.stories(page).getJSONObject(0).getBoolean("read"));

        // A story already read is not marked again.
        page.webView.evaluateJavascript("reopened", null);
        openStory(activity, page, TimelinePages.stories(page).getJSONObject(0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals("reopened", shadowOf(page.webView).getLastEvaluatedJavascript());
    }

    @Test
    public void theStoryPageGetsTheFontSizeAndLinksToOtherSitesOpenOutside() throws Exception {
        TabContainerActivity activity = AppTestSupport.startApp();
        FeedTimelineFragment page = TimelinePages.loadedPage(activity);
        // The font scale 1.25 reaches the page as "1.250000*100" percent, with six decimals, once
        // the page finishes loading.
        App.setActiveFontSize(1.25);
        ContentActivity content = openStory(activity, page, TimelinePages.stories(page).getJSONObject(0));
        WebView view = storyView(content);
        // Robolectric's WebView never calls its client, so the test calls onPageFinished itself
        // with the loaded URL.
        shadowOf(view).getWebViewClient().onPageFinished(view, shadowOf(view).getLastLoadedUrl());
        assertEquals("document.documentElement.style.fontSize = (1.250000*100) + '%';", shadowOf(view).getLastEvaluatedJavascript());

        // true means the app handled the link itself, here by starting an ACTION_VIEW intent for
        // the outside URL. A noxy URL returns false, so the WebView loads it in place.
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "https://example.org/more"));
        Intent outside = nextStarted(content);
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("https://example.org/more", outside.getDataString());
        assertFalse(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, App.getNoxyBaseUrl() + "/stories/news-2.html"));
    }

    @Test
    public void storyImagesOpenInTheGallery() throws Exception {
        TabContainerActivity activity = AppTestSupport.startApp();
        FeedTimelineFragment page = TimelinePages.loadedPage(activity);
        ContentActivity content = openStory(activity, page, TimelinePages.stories(page).getJSONObject(0));
        WebView view = storyView(content);
        // onPageStarted schedules a script; one second of idling runs it, and the script sends
        // images to openImageGallery.
        shadowOf(view).getWebViewClient().onPageStarted(view, shadowOf(view).getLastLoadedUrl(), null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(shadowOf(view).getLastEvaluatedJavascript().contains("openImageGallery(img.src)"));

        // The JavaScript interface is registered under "pugpigBridgeService" on the story WebView.
        PugpigBridgeService bridge = (PugpigBridgeService) shadowOf(view).getJavascriptInterface("pugpigBridgeService");
        bridge.openImageGallery(App.getNoxyBaseUrl() + "/images/photo.png");
        Intent intent = nextStarted(content);
        assertEquals(ImageGalleryActivity.class.getName(), intent.getComponent().getClassName());
        // Final because the anonymous Callable below reads it.
        final ImageView image = Robolectric.buildActivity(ImageGalleryActivity.class, intent).setup().get().findViewById(R.id.image);
        AppTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return image.getDrawable() instanceof BitmapDrawable;
            }
        });
        // The gallery loads photo.png through noxy on a background thread, so the test polls until
        // a bitmap appears and then checks its 64-pixel width.
        assertEquals(64, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void setSavedPutsTheStoryAtTheTopOfTheSavedTabAndAgainRemovesIt() throws Exception {
        TabContainerActivity activity = AppTestSupport.startApp();
        FeedTimelineFragment page = TimelinePages.loadedPage(activity);
        JSONArray stories = TimelinePages.stories(page);
        // news-2 is saved first and news-1 second, and the saved tab lists news-1 before news-2,
        // so the latest save comes first.
        TimelinePages.legacyBridge(page).setSaved(new JSONObject().put("story", stories.getJSONObject(1)).toString());
        TimelinePages.legacyBridge(page).setSaved(new JSONObject().put("story", stories.getJSONObject(0)).toString());

        ((com.google.android.material.tabs.TabLayout) activity.findViewById(R.id.tabs)).getTabAt(2).select();
        shadowOf(Looper.getMainLooper()).idle();
        SavedTimelineFragment saved = (SavedTimelineFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        JSONArray savedStories = TimelinePages.stories(saved);
        assertEquals(2, savedStories.length());
        assertEquals("news-1", savedStories.getJSONObject(0).getJSONObject("entry").getString("id"));
        assertEquals("news-2", savedStories.getJSONObject(1).getJSONObject("entry").getString("id"));
        assertTrue(TimelinePages.stories(page).getJSONObject(0).getBoolean("saved"));

        // A fresh SavedTimeline read from the same file sees both stories, so the saves were
        // written to disk.
        SavedTimeline afterRestart = new SavedTimeline(new TextStore(App.getInternalFilesDir("timelines/SavedTimeline.json")), App.getURLWriter());
        assertEquals(2, afterRestart.length());

        // setSaved on an already saved story removes it. The saved page drops to one story and
        // gets the update script.
        TimelinePages.legacyBridge(page).setSaved(new JSONObject().put("story", stories.getJSONObject(0)).toString());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, TimelinePages.stories(saved).length());
        assertEquals(PugpigBridgeService.getUpdateScriptFor("stories"), shadowOf(saved.webView).getLastEvaluatedJavascript());
    }

    @Test
    public void shareStoryOffersTheShareUrl() throws Exception {
        TabContainerActivity activity = AppTestSupport.startApp();
        FeedTimelineFragment page = TimelinePages.loadedPage(activity);
        TimelinePages.legacyBridge(page).shareStory(TimelinePages.stories(page).getJSONObject(0).toString());
        // The chooser is recorded on the application's shadow, not the tab activity's.
        Intent chooser = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The share URL is built from the story id news-1.
        assertEquals("https://localhost/share/news-1", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void addToCalendarInsertsTheStorysEvent() throws Exception {
        TabContainerActivity activity = AppTestSupport.startApp();
        FeedTimelineFragment page = TimelinePages.loadedPage(activity);
        // The third story carries calendar event data.
        TimelinePages.legacyBridge(page).addToCalendar(TimelinePages.stories(page).getJSONObject(2).toString());
        Intent insert = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        assertEquals("New library opens", insert.getStringExtra(CalendarContract.Events.TITLE));
        // The begin and end times are passed through in milliseconds; the end is 7,200,000 ms
        // after the begin.
        assertEquals(1797760800000L, insert.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
        assertEquals(1797768000000L, insert.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0));
    }

    @Test
    public void theToolbarSavesAndSharesTheStoryOnScreen() throws Exception {
        TabContainerActivity activity = AppTestSupport.startApp();
        FeedTimelineFragment page = TimelinePages.loadedPage(activity);
        ContentActivity content = openStory(activity, page, TimelinePages.stories(page).getJSONObject(1));
        assertTrue(shadowOf(content).clickMenuItem(R.id.action_save));
        assertTrue(App.getSavedTimeline().isSaved("/stories/news-2.html"));
        assertTrue(shadowOf(content).clickMenuItem(R.id.action_share));
        Intent chooser = shadowOf(content.getApplication()).getNextStartedActivity();
        assertEquals("https://localhost/share/news-2", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aLockedStoryShowsThePaywallWhileTheReaderHasNoAccess() throws Exception {
        TabContainerActivity activity = AppTestSupport.startApp();
        JSONObject entry = new JSONObject("{\"id\": \"premium-1\", \"title\": \"Inside\", \"url\": \"/stories/premium-1.html\", \"paywall_locked\": true}");
        // Story.annotate wraps the entry with its feed id and feed URL, which is the shape that
        // stories() hands the page; "/Timeline" is the screen the story is opened from.
        ContentActivity.start(activity, "/Timeline", Story.annotate(entry, "premium", "https://localhost/feeds/premium.json").toString());
        ContentActivity content = Robolectric.buildActivity(ContentActivity.class, nextStarted(activity)).setup().get();
        // With no reader access the paywall container and both of its buttons show.
        assertEquals(View.VISIBLE, content.findViewById(R.id.paywall_container).getVisibility());
        assertEquals(View.VISIBLE, content.findViewById(R.id.paywall_signin).getVisibility());
        assertEquals(View.VISIBLE, content.findViewById(R.id.paywall_subscribe).getVisibility());
        content.findViewById(R.id.paywall_signin).performClick();
        assertEquals(LoginActivity.class.getName(), nextStarted(content).getComponent().getClassName());
        content.findViewById(R.id.paywall_subscribe).performClick();
        assertEquals(SubscribeActivity.class.getName(), nextStarted(content).getComponent().getClassName());
        // Opening subscribe from the paywall is tracked as BoltSubscriptionClicked.
        assertTrue(AppTestSupport.tracked("BoltSubscriptionClicked"));

        // With no URL there is nothing else to show, so viewArticle opens the paywall alone.
        FeedTimelineFragment page = TimelinePages.loadedPage(activity);
        // Removing url changes the same entry object, and it is annotated again before the call.
        entry.remove("url");
        TimelinePages.legacyBridge(page).viewArticle(Story.annotate(entry, "premium", "https://localhost/feeds/premium.json").toString());
        assertEquals(PaywallActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
    }

    @Test
    public void aContentUrlOpenedAloneFindsItsStory() throws Exception {
        AppTestSupport.startApp();
        // The DEEP_LINK extra holds the public https URL, which the activity maps to its noxy
        // address.
        Intent intent = new Intent(App.getContext(), ContentActivity.class).putExtra("DEEP_LINK", "https://localhost/stories/world-1.html");
        final ContentActivity content = Robolectric.buildActivity(ContentActivity.class, intent).setup().get();
        WebView view = storyView(content);
        assertEquals(App.getNoxyBaseUrl() + "/stories/world-1.html", shadowOf(view).getLastLoadedUrl());
        // Audio that the page asks for before its story is found plays without one.
        ((PugpigBridgeService) shadowOf(view).getJavascriptInterface("pugpigBridgeService")).playAudio("{\"name\": \"Summit\", \"url\": \"https://localhost/audio/world-1.mp3\"}");
        // With no story found yet, the service intent carries only the URI extra.
        assertEquals("https://localhost/audio/world-1.mp3", shadowOf((Application) App.getContext()).getNextStartedService().getStringExtra("com.altero.pugpigbolt.services.MediaPlayerService.EXTRA_URI"));
        // onPageStarted starts the lookup of the story for this URL; the title changes to the
        // story's title once it is found.
        shadowOf(view).getWebViewClient().onPageStarted(view, shadowOf(view).getLastLoadedUrl(), null);
        AppTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "Summit ends".contentEquals(content.getTitle());
            }
        });
    }
}
