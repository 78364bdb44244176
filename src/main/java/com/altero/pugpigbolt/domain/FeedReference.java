/*
 * Parses the timelines list into feed entries and keeps the reader's per-group feed order in
 * shared preferences. feedsFromJSON filters the entries and resolves each URL before the
 * package-private constructor reads the remaining fields. The order and the set of feeds ever seen
 * are stored as comma-joined id strings, under ORDER_KEY and KNOWN_KEY followed by the group name.
 * updateSettingsFeedOrder reads both, appends new feeds and writes them back through
 * saveSettingsFeedOrder. Visibility depends on App.getAuth() at the moment of the call.
 */
package com.altero.pugpigbolt.domain;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.altero.pugpig.util.URLUtils;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.util.JSONUtils;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One feed of the timelines list: its id, title, the timeline groups (tabs) it belongs to and
 * the URL of its stories, resolved against the list's own URL.
 */
public class FeedReference {
    /**
     * Preference keys are these prefixes followed by the group name, e.g. "FeedOrder_news" and
     * "FeedKnown_news".
     */
    private static final String ORDER_KEY = "FeedOrder_";
    private static final String KNOWN_KEY = "FeedKnown_";

    public final String identifier;
    public final String title;
    public final boolean isDraft;
    public final String cost;
    public final URL url;
    public final boolean requiresAccess;
    public final ArrayList<String> timelineGroups = new ArrayList<>();
    public final List<Category> categories;

    FeedReference(JSONObject json, URL url) {
        this.identifier = json.optString("id");
        this.title = json.optString("title");
        this.isDraft = json.optBoolean("draft");
        // A feed with no cost counts as "free".
        this.cost = json.optString("cost", "free");
        this.url = url;
        this.requiresAccess = json.optBoolean("requires_access");
        JSONArray groups = json.optJSONArray("timeline_groups");
        // The null test in the loop condition means a missing timeline_groups simply leaves the
        // list empty.
        for (int i = 0; groups != null && i < groups.length(); i++) {
            timelineGroups.add(groups.optString(i));
        }
        this.categories = Category.fromJSONArray(json.optJSONArray("categories"));
    }

    /**
     * Entries without an id or with a malformed url are left out. Null JSON gives an empty list.
     */
    public static ArrayList<FeedReference> feedsFromJSON(URL timelinesURL, JSONObject json) {
        ArrayList<FeedReference> feeds = new ArrayList<>();
        JSONArray timelines = json != null ? json.optJSONArray("timelines") : null;
        for (int i = 0; timelines != null && i < timelines.length(); i++) {
            JSONObject timeline = timelines.optJSONObject(i);
            // The id is checked before anything else is parsed, so an entry with a missing or
            // empty id is never built.
            if (timeline != null && !TextUtils.isEmpty(JSONUtils.string(timeline, "id"))) {
                // A relative url such as "feeds/a.json" is resolved against the timelines list's
                // own URL; a null result skips the entry.
                URL url = URLUtils.URLWithString(timeline.optString("url"), timelinesURL);
                if (url != null) {
                    feeds.add(new FeedReference(timeline, url));
                }
            }
        }
        return feeds;
    }

    /**
     * A feed that requires access is shown only while the reader has it, or while no sign-in or
     * store is set up.
     */
    public boolean isVisibleForAuthorisationState() {
        // This is evaluated on each call, so a sign-in or a purchase changes the answer without
        // the feed being rebuilt.
        return !requiresAccess || !App.getAuth().isEnabled() || App.getAuth().hasAccess();
    }

    /**
     * The first category with this scheme, or null.
     */
    public Category categoryWithScheme(String scheme) {
        for (Category category : categories) {
            // category.scheme is always filled by optString, so calling equals on it is never a
            // null dereference, and a null argument simply matches nothing.
            if (category.scheme.equals(scheme)) {
                return category;
            }
        }
        return null;
    }

    /**
     * The feed ids that the reader chose for the group, in the reader's order, or null when the
     * reader never chose.
     */
    public static ArrayList<String> orderedFeedIdsFromSettings(String group) {
        return idsFromSettings(ORDER_KEY + group);
    }

    /**
     * Saves the reader's choice and order of feeds for the group. Every feed of the group seen so
     * far is remembered, so that a feed left out stays out.
     */
    public static void saveSettingsFeedOrder(List<String> feedIds, List<String> knownFeedIds, String group) {
        // Both keys go into one edit so the order and the known list stay in step; apply writes
        // them to disk asynchronously.
        App.getSharedPreferences().edit()
                .putString(ORDER_KEY + group, TextUtils.join(",", feedIds))
                .putString(KNOWN_KEY + group, TextUtils.join(",", knownFeedIds))
                .apply();
    }

    /**
     * Keeps a saved order in step with the feed list: feeds that the group never had before are
     * added at the end of the order. Without a saved order there is nothing to keep.
     */
    public static void updateSettingsFeedOrder(ArrayList<FeedReference> feeds, String group) {
        ArrayList<String> order = orderedFeedIdsFromSettings(group);
        if (order == null) {
            return;
        }
        ArrayList<String> known = idsFromSettings(KNOWN_KEY + group);
        if (known == null) {
            // An order saved without a known list is taken as the known list, so only feeds
            // outside that order count as new.
            known = new ArrayList<>(order);
        }
        for (FeedReference feed : feeds) {
            // Example: order "a,c", known "a,b,c" and feeds a,b,c,d. Feed b is known and stays
            // left out, while d is new, so the order becomes "a,c,d" and known becomes "a,b,c,d".
            if (!known.contains(feed.identifier)) {
                known.add(feed.identifier);
                order.add(feed.identifier);
            }
        }
        saveSettingsFeedOrder(order, known, group);
    }

    private static ArrayList<String> idsFromSettings(String key) {
        SharedPreferences settings = App.getSharedPreferences();
        String ids = settings.getString(key, null);
        if (ids == null) {
            return null;
        }
        // An empty stored string means the reader chose no feeds, which is not the same as null
        // (never chose). Arrays.asList gives a fixed-size list, so it is copied into an ArrayList
        // that callers can append to, e.g. "a,b" gives [a, b].
        return ids.isEmpty() ? new ArrayList<String>() : new ArrayList<>(Arrays.asList(ids.split(",")));
    }
}
