/*
 * Tests three things about feed references: how they are parsed from a timelines list, how
 * authorisation hides them, and how a saved order picks and orders them. Every test first starts
 * the full app, so App's feed lists, auth state and settings are in place. ids turns a list of
 * feeds into a string so that a single assertion checks both membership and order.
 */
package com.altero.pugpigbolt.domain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.AppTestSupport;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FeedRulesTest {
    @Before
    public void start() throws Exception {
        AppTestSupport.startApp();
    }

    private static String ids(ArrayList<FeedReference> feeds) {
        StringBuilder ids = new StringBuilder();
        // Joins the identifiers with spaces in list order, for example "football cricket".
        for (FeedReference feed : feeds) ids.append(feed.identifier).append(' ');
        return ids.toString().trim();
    }

    @Test
    public void feedListParsingSkipsBadEntriesAndResolvesUrls() throws Exception {
        JSONObject json = new JSONObject("{\"timelines\": [{\"id\": \"a\", \"title\": \"A\", \"url\": \"feeds/a.json\", \"timeline_groups\": [\"g\"],"
                + " \"categories\": [{\"scheme\": \"s\", \"term\": \"t\"}]}, {\"title\": \"no id\", \"url\": \"x.json\"}, {\"id\": \"b\", \"url\": \"bad://\"},"
                + " {\"id\": \"c\", \"url\": \"https://other.example/c.json\", \"draft\": true}]}");
        ArrayList<FeedReference> feeds = FeedReference.feedsFromJSON(new URL("https://localhost/lists/timelines.json"), json);
        assertEquals("a c", ids(feeds));
        assertEquals("https://localhost/lists/feeds/a.json", feeds.get(0).url.toExternalForm());
        assertEquals(Arrays.asList("g"), feeds.get(0).timelineGroups);
        // categoryWithScheme picks a category by its scheme and gives null for a scheme not
        // present.
        assertEquals("t", feeds.get(0).categoryWithScheme("s").term);
        assertNull(feeds.get(0).categoryWithScheme("other"));
        // Feed c is kept with its absolute URL on another host, and its draft flag is read.
        assertTrue(feeds.get(1).isDraft);
        // A null list gives an empty result, not an exception.
        assertEquals(0, FeedReference.feedsFromJSON(new URL("https://localhost/"), null).size());
    }

    @Test
    public void feedsThatRequireAccessShowOnlyWithAccess() {
        FeedReference premium = App.getFeedByFeedId("premium");
        // With no stored credentials, premium is hidden, and getAuthorisedFeeds for the sport
        // group leaves it out.
        assertFalse(premium.isVisibleForAuthorisationState());
        assertTrue(App.getFeedByFeedId("football").isVisibleForAuthorisationState());
        assertEquals("football cricket", ids(App.getAuthorisedFeeds("sport")));

        // The token and access flag are written straight into the BoltAuth preferences, with
        // commit so they land at once. That alone changes what the same FeedReference reports,
        // because visibility is worked out on every call.
        App.getContext().getSharedPreferences("BoltAuth", Context.MODE_PRIVATE).edit().putString("Pugpig.token", "t").putBoolean("Pugpig.access", true).commit();
        assertTrue(premium.isVisibleForAuthorisationState());
        assertEquals("football cricket premium", ids(App.getAuthorisedFeeds("sport")));
    }

    @Test
    public void savedOrderKeepsLeftOutFeedsOutAndAddsNewFeedsAtTheEnd() throws Exception {
        // No order has been saved for home yet, so all of its visible feeds are active, in list
        // order.
        assertNull(FeedReference.orderedFeedIdsFromSettings("home"));
        assertEquals("news world", ids(App.getActiveFeeds("home")));

        // The saved order holds only world, out of the known news and world, so news is left out.
        FeedReference.saveSettingsFeedOrder(Arrays.asList("world"), Arrays.asList("news", "world"), "home");
        ArrayList<FeedReference> feeds = App.getFeeds("home");
        feeds.addAll(FeedReference.feedsFromJSON(new URL("https://localhost/timelines.json"),
                new JSONObject("{\"timelines\": [{\"id\": \"local\", \"url\": \"feeds/local.json\", \"timeline_groups\": [\"home\"]}]}")));
        // local was not known when the order was saved, so it is added at the end; news was known
        // and stays out.
        FeedReference.updateSettingsFeedOrder(feeds, "home");
        assertEquals(Arrays.asList("world", "local"), FeedReference.orderedFeedIdsFromSettings("home"));
        // App's own home feeds do not include local, so the active list is just world.
        assertEquals("world", ids(App.getActiveFeeds("home")));

        // A saved order with no visible feed left falls back to all the group's visible feeds.
        FeedReference.saveSettingsFeedOrder(Arrays.asList("premium", "gone"), Arrays.asList("premium", "gone"), "sport");
        // premium is hidden without access and gone names no feed, so nothing in the saved order
        // is visible and the fallback applies.
        assertEquals("football cricket", ids(App.getActiveFeeds("sport")));
    }
}
