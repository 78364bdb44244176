/*
 * Holds one feed's stories in an in-memory JSON cache made of feed metadata, a stories array and a
 * read map. The whole cache is persisted as text through a TextStore. The constructor seeds the
 * metadata and restores the stored stories, and load merges freshly fetched JSON, saves it and
 * reports an HTTP-style status based on a hash of the stories. Readers rebuild annotated story
 * wrappers from the cache on each call. Loading also collects prefetch URLs into a static map that
 * all timelines share, and a single delayed main-thread task downloads them once loads stop
 * arriving.
 */
package com.altero.pugpigbolt.domain;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.android.Device;
import com.altero.pugpigbolt.io.TextStore;
import com.altero.pugpigbolt.util.JSONUtils;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Timeline {
	protected static int HASH_FAILED = -1;
	private static Handler prefetchHandler;
	private static Runnable prefetchRunnable;
	/**
	 * Maps a feed id to its latest prefetch URL set. Access is synchronized on the map itself.
	 * Entries are only ever added or replaced, so each run of the task queues every feed's most
	 * recent set again.
	 */
	private static final Map<String, HashSet<String>> prefetchPerTimelineUrls = new HashMap<>();

	/**
	 * Hash of the serialized stories array after the last successful load; HASH_FAILED until one
	 * succeeds.
	 */
	protected int hashOfStories = HASH_FAILED;
	final JSONObject cache = new JSONObject();
	private final TextStore store;
	protected URLRewriter urlRewriter;

	public Timeline(TextStore store, FeedReference feed, URLRewriter urlRewriter, String baseURL, String originalBaseURL) {
		this.store = store;
		this.urlRewriter = urlRewriter;

		JSONUtils.put(cache,"feedid", feed.identifier);
		JSONUtils.put(cache,"title", feed.title);
		JSONUtils.put(cache,"draft", feed.isDraft);
		JSONUtils.put(cache,"cost", feed.cost);
		JSONUtils.put(cache,"baseURL", baseURL);
		JSONUtils.put(cache,"originalBaseURL", originalBaseURL);

		String json = store.read();
		// Stored text is loaded without prefetch, and its hash seeds hashOfStories, so a later
		// network load of identical stories reports 304.
		hashOfStories = loadJSON(cache, json, false);
	}

	/**
	 * This constructor leaves the cache empty and the hash at HASH_FAILED.
	 */
	Timeline(TextStore store, URLRewriter urlRewriter) {
		this.store = store;
		this.urlRewriter = urlRewriter;
	}

	public String getSourceFeedURL() {
		return cache.optString("originalBaseURL");
	}

	public String getFeedId() {
		return cache.optString("feedid","");
	}

	public String getTitle() {
		if (cache.optBoolean("draft")) {
			// Example: a draft feed titled Weekly returns "[Draft] Weekly".
			return "[Draft] " + cache.optString("title","");
		}
		return cache.optString("title","");
	}

	public URLRewriter getUrlRewriter() {
		return urlRewriter;
	}

	public boolean containsStory(Story selectedStory) {
		// Matching is by absolute URL, and the annotated list is rebuilt on every call, so each
		// check costs one pass over all stories.
		JSONArray stories = annotateStories(cache);
		boolean result = false;
		for (int i = 0; i < stories.length(); i++) {
			Story story = new Story(stories.optJSONObject(i));
			if (story.getAbsoluteUrl().equals(selectedStory.getAbsoluteUrl())) {
				result = true;
				break;
			}
		}
		return result;
	}

	public List<Story> getArticles() {
		List<Story> result = new ArrayList<>();
		JSONArray stories = annotateStories(cache);
		for (int i = 0; i < stories.length(); i++) {
			JSONObject properties = stories.optJSONObject(i);
			Story entry = new Story(properties);
			// Stories without a url are left out.
			if(!TextUtils.isEmpty(entry.getUrl())){
				result.add(entry);
			}
		}
		return result;
	}

	public String getJSON() {
		return annotateStories(cache).toString();
	}

	public void setStoryRead(String storyId) {
		// The flag is kept only if the cache already holds a read object, which loadJSON always
		// puts there; otherwise getRead hands back a detached new object. Every call rewrites the
		// whole cache to the store.
		JSONObject read = getRead(cache);
		JSONUtils.put(read, storyId, true);
		save();
	}

	public boolean hasReadStory(String storyId) {
		return getRead(cache).optBoolean(storyId, false);
	}

	/**
	 * Never returns null; when the key is missing, the returned empty object is not attached to
	 * json.
	 */
	protected JSONObject getRead(JSONObject json) {
		JSONObject read = json.optJSONObject("read");
		if (read == null) {
			read = new JSONObject();
		}
		return read;
	}

	/**
	 * Returns 404 when the text is empty, unparsable or an empty object; in that case nothing is
	 * saved and the hash is kept. Otherwise it saves and returns 200, or 304 when the previous
	 * hash is 0 or equal to the new one. Example: previous 12345 and new 12345 gives 304; new 678
	 * gives 200.
	 */
	public int load(String json) {
		int code = HttpURLConnection.HTTP_NOT_FOUND;
		int hash = loadJSON(cache, json, true);
		if (hash != HASH_FAILED) {
			save();
			code = HttpURLConnection.HTTP_OK;
			if (hashOfStories == 0 || hash == hashOfStories) {
				code = HttpURLConnection.HTTP_NOT_MODIFIED;
			}
			hashOfStories = hash;
			App.getLog().i("Timeline %s load: %s stories, hash %s, code %s", getFeedId(), length(), hashOfStories, code);
		}
		return code;
	}

	public int length() {
		JSONArray stories = getStories(cache);
		return stories.length();
	}

	void save() {
		String json = cache.toString();
		store.write(json);
	}

	private String getStoryId(JSONObject story) {
		return JSONUtils.string(story,"id");
	}

	protected JSONArray annotateStories(JSONObject json) {
		JSONArray stories = getStories(json);
		JSONObject read = getRead(json);

		JSONArray result = new JSONArray();
		// The access check is computed once per call and applied to every story.
		boolean locked = App.getAuth().isEnabled() && !App.getAuth().hasAccess();
		for (int i = 0; i < stories.length(); i++) {
			JSONObject story = stories.optJSONObject(i);
			// Entries that are not objects are skipped, as loadJSON skips them.
			if (story == null) continue;
			String id = getStoryId(story);
			boolean paywallLocked = story.optBoolean("paywall_locked", false);
			// Each call creates fresh wrappers and leaves the cache itself unchanged.
			JSONObject annotated = Story.annotate(story, json.optString("feedid"), json.optString("originalBaseURL"));
			JSONUtils.put(annotated, "locked", paywallLocked && locked);
			JSONUtils.put(annotated, "diarised", false);
			JSONUtils.put(annotated, "read", read.optBoolean(id));
			JSONUtils.put(annotated, "saved", App.getSavedTimeline().isSaved(annotated.optString("x-id")));
			result.put(annotated);
		}
		return result;
	}

	private JSONArray getStories(JSONObject json) {
		JSONArray stories = json.optJSONArray("stories");
		if (stories == null) {
			stories = new JSONArray();
		}
		return stories;
	}

	/**
	 * On success the stories and the read map of timeline are replaced by the parsed ones and the
	 * hash of the stored stories is returned. On failure the existing values are written back
	 * unchanged and HASH_FAILED is returned.
	 */
	private int loadJSON(JSONObject timeline, String json, boolean prefetch) {
		JSONObject newTimeline = null;
		if (!TextUtils.isEmpty(json)) {
			newTimeline = JSONUtils.parse(json);
		}
		boolean success = false;
		if (!JSONUtils.isEmpty(newTimeline)) {
			success = true;
			// Prefetch is turned off only on cellular with data saver active; any other
			// connectivity keeps the requested value.
			if (prefetch && App.getDevice().getConnectivityState() == Device.ConnectivityState.Cellular) {
				prefetch = !App.getDevice().isDataSaverActive();
				if (!prefetch) {
					App.getLog().w("Data saver mode active and on mobile data - Disabling prefetch for %s", getFeedId());
				}
			}
			JSONArray stories = getStories(newTimeline);
			JSONObject read = getRead(newTimeline);
			// An incoming timeline without read flags keeps the current ones, so a refresh does
			// not forget what was read.
			if (read.length() <= 0) {
				read = getRead(timeline);
			}
			// Only ids still present and marked true survive. Example: read {a:true, b:true,
			// c:false} with stories a and c gives {a:true}.
			JSONObject strippedRead = new JSONObject();
			if (stories.length() > 0) {
				HashSet<String> prefetches = new HashSet<>();
				for (int i = 0; i < stories.length(); i++) {
					JSONObject story = stories.optJSONObject(i);
					if (story != null) {
						Story storyObj = new Story(story);
						if (prefetch) {
							for (String url : storyObj.getPrefetchURLs()) {
								// URLs are mapped back to their source form before queuing.
								prefetches.add(urlRewriter.sourceURL(url));
							}
						}
						String storyId = storyObj.getId();
						if (read.has(storyId)) {
							if (read.optBoolean(storyId)) {
								JSONUtils.put(strippedRead, storyId, true);
							}
						}
					}
				}
				// Scheduled only for a non-empty story list, so an empty feed leaves an earlier
				// set in place.
				if (prefetch) {
					schedulePrefetchForTimeline(getFeedId(), prefetches);
				}
			}
			// The array is stored as parsed, including non-object entries, which annotateStories
			// skips.
			JSONUtils.put(timeline,"stories", stories);
			JSONUtils.put(timeline, "read", strippedRead);
		} else {
			App.getLog().w("Failed to load stories for %s", getFeedId());
			JSONUtils.put(timeline,"stories", getStories(timeline));
			JSONUtils.put(timeline, "read", getRead(timeline));
		}
		// Hashing the serialized array makes identical story lists give equal hashes.
		return success ? getStories(timeline).toString().hashCode() : HASH_FAILED;
	}

	/**
	 * Debounces across all timelines. Each call cancels the pending task, records this feed's set,
	 * and posts a new task 20000 ms later on the main looper. A burst of loads therefore ends in
	 * one pass that queues every recorded set.
	 */
	private static void schedulePrefetchForTimeline(String identifier, HashSet<String> prefetches) {
		synchronized(prefetchPerTimelineUrls) {
			// Cancel any pending prefetch and reschedule it 20 seconds from now

			if (prefetchHandler == null) {
				prefetchHandler = new Handler(Looper.getMainLooper());
			}

			if (prefetchRunnable != null) {
				App.getLog().i("Cancelling prefetch (%d timelines pending)", prefetchPerTimelineUrls.size());
				prefetchHandler.removeCallbacks(prefetchRunnable);
				prefetchRunnable = null;
			}
			prefetchPerTimelineUrls.put(identifier, prefetches);

			prefetchRunnable = new Runnable() {
				@Override
				public void run() {
					synchronized (Timeline.prefetchPerTimelineUrls) {
						for (String identifier : prefetchPerTimelineUrls.keySet()) {
							HashSet<String> prefetches = prefetchPerTimelineUrls.get(identifier);
							App.getLog().i("Timeline %s scheduling prefetch for %d items", identifier, prefetches.size());
							for (String url : prefetches) {
								App.getDownloader().addAsyncDownload(url, -20000);
							}
						}
					}
				}
			};
			prefetchHandler.postDelayed(prefetchRunnable, 20000);
		}
	}

	/**
	 * True after any successful load, including the one from the store during construction.
	 */
	public boolean hasLoadedContent(){
		return hashOfStories != HASH_FAILED;
	}
}
