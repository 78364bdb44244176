/*
 * Tests the rewriting of URLs between the content server and the local proxy. It also tests
 * FeedTimeline's load results, its read marks and its persistence in a store file. Only the second
 * test starts the app, because FeedTimeline takes its feed and proxy base from App. The rewriter
 * test uses fixed addresses.
 */
package com.altero.pugpigbolt.domain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.AppTestSupport;
import com.altero.pugpigbolt.io.TextStore;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class TimelineRulesTest {
    @Test
    public void urlRewritingMapsTheContentServerToTheLocalProxyAndBack() {
        // The arguments are the content server origin, the proxy origin, and the feed path that
        // relative URLs resolve against.
        URLRewriter rewriter = new URLRewriter("https://localhost", "http://localhost:5000", "/feeds/news.json");
        assertEquals("http://localhost:5000/stories/a.html", rewriter.noxyURL("/stories/a.html"));
        // A relative path resolves against the feed path's directory, /feeds/.
        assertEquals("http://localhost:5000/feeds/b.html", rewriter.noxyURL("b.html"));
        // The bare server origin maps to the bare proxy origin, with no slash added.
        assertEquals("http://localhost:5000", rewriter.noxyURL("https://localhost"));
        assertEquals("https://localhost/stories/a.html", rewriter.sourceURL("http://localhost:5000/stories/a.html"));
        assertEquals("https://localhost/feeds/b.html", rewriter.sourceURL("b.html"));
        // A host that merely starts with the same text, such as localhostmore.example, is left
        // unchanged.
        assertEquals("https://localhostmore.example/a", rewriter.noxyURL("https://localhostmore.example/a"));
        assertEquals("https://example.org/x", rewriter.noxyURL("https://example.org/x"));
        // Null in gives null out.
        assertNull(rewriter.noxyURL(null));
    }

    @Test
    public void loadGivesItsCodesAndPrunesTheReadState() throws Exception {
        AppTestSupport.startApp();
        File store = Files.createTempFile("timeline", ".json").toFile();
        // The temporary file is deleted, so the store starts empty and nothing counts as loaded.
        store.delete();
        FeedTimeline timeline = new FeedTimeline(new TextStore(store), App.getFeedByFeedId("news"),
                new URLRewriter("https://localhost", App.getNoxyBaseUrl(), "/feeds/news.json"), "b", "https://localhost/feeds/news.json");
        assertFalse(timeline.hasLoadedContent());

        String two = "{\"stories\": [{\"id\": \"a\", \"url\": \"/a.html\"}, {\"id\": \"b\", \"url\": \"/b.html\"}]}";
        // load returns 200 for new content and 304 when the text matches what is stored. Text that
        // does not parse gives 404 and leaves the two stories in place.
        assertEquals(200, timeline.load(two));
        assertEquals(304, timeline.load(two));
        assertEquals(404, timeline.load("not json"));
        assertEquals(2, timeline.length());

        timeline.setStoryRead("a");
        timeline.setStoryRead("b");
        // A new load keeps read marks only for stories still present: a is gone, so its mark is
        // dropped, while b stays read.
        assertEquals(200, timeline.load("{\"stories\": [{\"id\": \"b\", \"url\": \"/b.html\"}, {\"id\": \"c\", \"url\": \"/c.html\"}]}"));
        assertFalse(timeline.hasReadStory("a"));
        assertTrue(timeline.hasReadStory("b"));

        // A read map that comes with the stories replaces the kept one, pruned to their ids.
        timeline.load("{\"stories\": [{\"id\": \"c\", \"url\": \"/c.html\"}], \"read\": {\"c\": true, \"d\": true}}");
        // Here the incoming map {c, d} becomes {c}. b was read before, but the new map replaces
        // the old one, and d has no story.
        assertTrue(timeline.hasReadStory("c"));
        assertFalse(timeline.hasReadStory("b"));
        assertFalse(timeline.hasReadStory("d"));

        // What was loaded lasts: a new timeline on the same store starts from it.
        FeedTimeline reloaded = new FeedTimeline(new TextStore(store), App.getFeedByFeedId("news"), timeline.getUrlRewriter(), "b", "https://localhost/feeds/news.json");
        // A second timeline on the same store file has loaded content and the read marks without
        // any load call.
        assertTrue(reloaded.hasLoadedContent());
        assertTrue(reloaded.hasReadStory("c"));

        // Entries that are not stories are kept in the store but left out of what is shown.
        assertEquals(200, timeline.load("{\"stories\": [null, \"x\", {\"id\": \"e\", \"url\": \"/e.html\"}]}"));
        // Of the three entries only e is a story object, so getArticles and the array from getJSON
        // each hold one.
        assertEquals(1, timeline.getArticles().size());
        assertEquals(1, new JSONArray(timeline.getJSON()).length());
    }
}
