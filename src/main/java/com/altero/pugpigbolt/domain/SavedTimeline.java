/*
 * Holds the user's saved stories in the inherited cache JSON, with "saved" as an array of
 * augmented story objects (newest first) and "read" taken from the stored JSON. The constructor
 * loads from the TextStore at once. add and remove find entries by "x-id", change the array in
 * place, broadcast SavedTimelineUpdated, persist with save() and report to analytics.
 */
package com.altero.pugpigbolt.domain;

import android.os.Bundle;
import android.text.TextUtils;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.android.AppBroadcastReceiver;
import com.altero.pugpigbolt.io.TextStore;
import com.altero.pugpigbolt.util.JSONUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SavedTimeline extends Timeline {
    public SavedTimeline(TextStore store, URLRewriter rewriter) {
        super(store, rewriter);
        load(store.read());
    }

    @Override
    public int load(String data) {
        // Replaces the cache's saved and read entries wholesale. The return value is always 0.
        JSONObject json = JSONUtils.parse(data);
        JSONUtils.put(cache, "saved", refreshBaseUrls(json.optJSONArray("saved")));
        JSONUtils.put(cache, "read", getRead(json));
        return 0;
    }

    @Override
    public int length() {
        return getSavedStories().length();
    }

    @Override
    public List<Story> getArticles() {
        ArrayList<Story> stories = new ArrayList<>();
        JSONArray storyArray = getSavedStories();
        for (int i = 0; i < storyArray.length(); i++) {
            JSONObject augmented = storyArray.optJSONObject(i);
            Story story = new Story(augmented);
            if (!TextUtils.isEmpty(story.getUrl())) {
                stories.add(story);
            }
        }
        return stories;
    }

    @Override
    protected JSONArray annotateStories(JSONObject json) {
        JSONArray stories = getSavedStories();
        JSONObject read = getRead(json);
        JSONArray annotated = new JSONArray();
        for (int i = 0; i < stories.length(); i++) {
            JSONObject augmented = (JSONObject)stories.opt(i);
            JSONObject entry = augmented.optJSONObject("entry");
            String id = JSONUtils.string(entry, "id");
            JSONUtils.put(augmented, "read", read.optBoolean(id));
            annotated.put(augmented);
        }
        return annotated;
    }

    /**
     * A story whose x-id is already saved is ignored. A new one is inserted at index 0, re-parsed
     * from its string form so the saved entry is separate from the story's own object. The
     * broadcast carries a null storyId, and the analytics section falls back to this timeline's
     * feed id.
     */
    public void add(Story story) {
        JSONObject augmented = story.getAugmentedStoryJsonObject();
        if (augmented != null) {
            String id = augmented.optString("x-id", "");
            JSONArray stories = getSavedStories();
            int idx = getSavedStoryIndex(stories, id);
            if (idx < 0) {
                synchronized(this) {
                    JSONUtils.insert(stories, JSONUtils.parse(augmented.toString()), 0);
                    onChange(null);
                    save();
                    String section = story.getFeedId();
                    if (TextUtils.isEmpty(section)) {
                        section = getFeedId();
                    }
                    App.getAnalytics().trackSave(section, story, story.indexInTimeline);
                }
            }
        }
    }

    /**
     * Deletes the matching entry and broadcasts the removed id. Analytics receives the story's
     * index within the saved list, not its timeline index.
     */
    public void remove(Story story) {
        JSONObject augmented = story.getAugmentedStoryJsonObject();
        if (augmented != null) {
            String id = augmented.optString("x-id", "");
            JSONArray stories = getSavedStories();
            int idx = getSavedStoryIndex(stories, id);
            if (idx >= 0) {
                synchronized(this) {
                    stories.remove(idx);
                    onChange(id);
                    save();

                    String section = story.getFeedId();
                    if (TextUtils.isEmpty(section)) {
                        section = getFeedId();
                    }
                    App.getAnalytics().trackUnsave(section, story, idx);
                }
            }
        }
    }

    public boolean isSaved(String id) {
        return getSavedStoryIndex(getSavedStories(), id) >= 0;
    }

    /**
     * Sends nothing while the app is not ready, so changes made during startup go unannounced.
     */
    private void onChange(String id) {
        if (App.isReady()) {
            Bundle extras = new Bundle();
            extras.putString("storyId", id);

            AppBroadcastReceiver.sendBroadcast(App.getBroadcastManager(), AppBroadcastReceiver.Action.SavedTimelineUpdated, extras);
        }
    }

    /**
     * Creates and caches an empty array when none exists, so callers can change the returned array
     * in place and the change stays in the cache.
     */
    private JSONArray getSavedStories() {
        JSONArray saved = cache.optJSONArray("saved");
        if (saved == null) {
            saved = new JSONArray();
            JSONUtils.put(cache, "saved", saved);
        }
        return saved;
    }

    /**
     * Linear scan by x-id, returning -1 for a null id or no match. Entries without x-id compare as
     * the empty string.
     */
    private int getSavedStoryIndex(JSONArray array, String id) {
        if (id != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject augmented = array.optJSONObject(i);
                if (augmented != null && augmented.optString("x-id", "").equals(id)) {
                    return i;
                }
            }
        }
        return -1;
    }

    private JSONArray refreshBaseUrls(JSONArray array) {
        // Rebuild each saved story's base URL from its original base URL
        if (array != null) {
            for (int idx = 0; idx < array.length(); idx++) {
                JSONObject elt = (JSONObject)array.opt(idx);
                if (elt != null) {
                    String originalUrl = elt.optString("originalBaseURL");
                    // Entries without originalBaseURL keep whatever baseURL they were stored with.
                    if (!TextUtils.isEmpty(originalUrl)) {
                        JSONUtils.put(elt, "baseURL", urlRewriter.noxyURL(originalUrl));
                    }
                }
            }
        }
        return array;
    }

    @Override
    public String getFeedId() {
        return "x-pugpigbolt-saved";
    }

    @Override
    public String getTitle() {
        return "Saved";
    }
}
