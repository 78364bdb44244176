/*
 * Holds a scheme/term pair and builds lists of them from JSON arrays, where fromJSONArray reads
 * the entries in order and keeps each object that names a scheme.
 */
package com.altero.pugpigbolt.domain;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A scheme and term pair, as feeds and stories carry them.
 */
public class Category {
    public final String scheme;
    public final String term;

    public Category(String scheme, String term) {
        this.scheme = scheme;
        this.term = term;
    }

    /**
     * Entries without a scheme are skipped; a null array gives an empty list.
     */
    public static List<Category> fromJSONArray(JSONArray json) {
        ArrayList<Category> categories = new ArrayList<>();
        if (json != null) {
            for (int i = 0; i < json.length(); i++) {
                JSONObject category = json.optJSONObject(i);
                // Non-object entries come back null from optJSONObject and are dropped; an entry
                // with a scheme but no term still gets a non-null term from optString.
                if (category != null && category.has("scheme")) {
                    categories.add(new Category(category.optString("scheme"), category.optString("term")));
                }
            }
        }
        return categories;
    }
}
