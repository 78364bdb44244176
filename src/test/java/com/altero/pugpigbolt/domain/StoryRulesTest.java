/*
 * Tests three parts of story handling: the JSON shapes a Story is read from, the rules for a
 * calendar event, and the key and base URL that Story.annotate writes. It also tests
 * SavedTimeline's add, remove and reload on a real file. Each test first starts the app, so the
 * proxy base URL and the URL writer exist.
 */
package com.altero.pugpigbolt.domain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.AppTestSupport;
import com.altero.pugpigbolt.io.TextStore;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class StoryRulesTest {
    /**
     * One minimal entry is reused by every shape below. Its url becomes the key when annotate is
     * applied.
     */
    private static final String ENTRY = "{\"id\": \"s1\", \"title\": \"T\", \"url\": \"/stories/s1.html\"}";

    @Before
    public void start() throws Exception {
        AppTestSupport.startApp();
    }

    @Test
    public void storiesComeInThreeShapesAndFallBackToTheObjectItself() {
        // Four wrappings of the same entry. The first puts it inside story with x-id and feedid,
        // plus an outer index. The second has the same fields without the outer object. The third
        // is a stories array holding exactly one entry, and the fourth is the entry alone.
        Story wrapped = new Story("{\"story\": {\"x-id\": \"x\", \"feedid\": \"news\", \"entry\": " + ENTRY + "}, \"index\": 4}");
        Story flat = new Story("{\"x-id\": \"x\", \"feedid\": \"news\", \"entry\": " + ENTRY + "}");
        Story single = new Story("{\"stories\": [" + ENTRY + "]}");
        Story bare = new Story(ENTRY);
        for (Story story : new Story[] {wrapped, flat, single, bare}) {
            assertEquals("s1", story.getId());
            assertEquals("/stories/s1.html", story.getUrl());
        }
        assertEquals("news", wrapped.getFeedId());
        assertEquals("news", flat.getFeedId());
        // Only the wrapped form carries an index, which becomes indexInTimeline; the flat form
        // leaves it null.
        assertEquals(Integer.valueOf(4), wrapped.indexInTimeline);
        assertNull(flat.indexInTimeline);
        // The bare entry has no feedid anywhere, so getFeedId is null.
        assertNull(bare.getFeedId());
        // Two stories are no single story: the object itself is the entry.
        assertNull(new Story("{\"stories\": [" + ENTRY + ", " + ENTRY + "]}").getId());
    }

    @Test
    public void datesMustBothParseForAnEvent() {
        Story event = new Story("{\"title\": \"E\", \"startdate\": \"2026-12-20T10:00:00+01:00\", \"enddate\": \"2026-12-20T11:00:00Z\"}");
        // Both dates carry a time and a zone, and a title is present, so this counts as an event.
        assertTrue(event.isCalendarEvent());
        // getStartDate returns epoch milliseconds.
        assertEquals(1797757200000L, event.getStartDate());
        // A start given as a date with no time does not parse here, so the story is not an event.
        assertFalse(new Story("{\"title\": \"E\", \"startdate\": \"2026-12-20\", \"enddate\": \"2026-12-20T11:00:00Z\"}").isCalendarEvent());
        // A missing end date also rules out an event.
        assertFalse(new Story("{\"title\": \"E\", \"startdate\": \"2026-12-20T10:00:00Z\"}").isCalendarEvent());
        // Both dates are valid but there is no title, so this is not an event either.
        assertFalse(new Story("{\"startdate\": \"2026-12-20T10:00:00Z\", \"enddate\": \"2026-12-20T11:00:00Z\"}").isCalendarEvent());
    }

    @Test
    public void annotateKeysByUrlOrIdAndPointsTheBaseAtTheProxy() throws Exception {
        JSONObject annotated = Story.annotate(new JSONObject(ENTRY), "news", "https://localhost/feeds/news.json");
        // The entry has a url, so annotate keys it by that url and not by its id.
        assertEquals("/stories/s1.html", annotated.getString("x-id"));
        // baseURL points at the same feed path on the local proxy.
        assertEquals(App.getNoxyBaseUrl() + "/feeds/news.json", annotated.getString("baseURL"));
        // getAbsoluteUrl resolves the story's url against the content server, not against the
        // proxy.
        assertEquals("https://localhost/stories/s1.html", new Story(annotated).getAbsoluteUrl());
        // With no url, the id becomes the key; with no feed URL, no baseURL is written.
        assertEquals("s2", Story.annotate(new JSONObject("{\"id\": \"s2\"}"), null, null).getString("x-id"));
        assertFalse(Story.annotate(new JSONObject("{\"id\": \"s2\"}"), null, null).has("baseURL"));
        // A null entry gives null.
        assertNull(Story.annotate(null, "news", null));
    }

    @Test
    public void savedTimelineAddsOnceRemovesAndRefreshesBaseUrlsOnLoad() throws Exception {
        // The temporary file is made only to get a unique name and is then deleted, so the store
        // starts absent.
        File file = Files.createTempFile("saved", ".json").toFile();
        file.delete();
        SavedTimeline saved = new SavedTimeline(new TextStore(file), App.getURLWriter());
        Story story = new Story(Story.annotate(new JSONObject(ENTRY), "news", "https://localhost/feeds/news.json"));
        // Adding the same story twice stores it once. The newest addition comes first, so s2 is at
        // index 0.
        saved.add(story);
        saved.add(story);
        saved.add(new Story(Story.annotate(new JSONObject("{\"id\": \"s2\", \"url\": \"/stories/s2.html\"}"), "news", "https://localhost/feeds/news.json")));
        assertEquals(2, saved.length());
        assertEquals("s2", saved.getArticles().get(0).getId());

        // Removal takes a story, while isSaved takes its key, which here is the url.
        saved.remove(story);
        assertFalse(saved.isSaved("/stories/s1.html"));
        assertEquals(1, saved.length());

        // A base URL saved under another proxy port is rebuilt from the original on load.
        String stored = new String(Files.readAllBytes(file.toPath())).replace(App.getNoxyBaseUrl(), "http://localhost:1");
        Files.write(file.toPath(), stored.getBytes());
        SavedTimeline reloaded = new SavedTimeline(new TextStore(file), App.getURLWriter());
        // After the reload, the base points at the current proxy again, not at the edited port.
        assertEquals(App.getNoxyBaseUrl() + "/feeds/news.json", reloaded.getArticles().get(0).getAugmentedStoryJsonObject().getString("baseURL"));
    }
}
