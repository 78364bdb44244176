/*
 * Reads theme.json from a bundle once, at construction, and answers each theme getter by looking
 * up its key on demand. Colours go through colour(), which parses Android colour strings and falls
 * back to the getter's default, and fonts go through font(), which builds a Typeface from a family
 * name and a fixed style. Nothing is cached beyond the parsed JSON object, so every getter call
 * parses its value again.
 */
package com.altero.pugpigbolt.domain;

import android.graphics.Color;
import android.graphics.Typeface;

import com.altero.pugpigbolt.util.JSONUtils;

import org.json.JSONObject;

/**
 * Colours and fonts from the bundle's theme.json. A colour missing or malformed there takes the
 * default given here; a font is a family name.
 */
public class BoltTheme {
    private final JSONObject json;

    public BoltTheme(BoltBundle bundle) {
        json = JSONUtils.parse(bundle.getFileAsString("theme.json"));
    }

    /**
     * Color.parseColor accepts "#RRGGBB", "#AARRGGBB" and a set of colour names, and throws
     * IllegalArgumentException on anything else, e.g. "blue-ish", which falls back to the default
     * instead of failing the screen.
     */
    private int colour(String key, int defaultColour) {
        try {
            // has() is checked first so that an absent key goes straight to the default without
            // any parsing.
            return json.has(key) ? Color.parseColor(json.optString(key)) : defaultColour;
        } catch (IllegalArgumentException e) {
            return defaultColour;
        }
    }

    /**
     * The family name from theme.json, e.g. "serif", is handed to Typeface.create with the given
     * style; when the key is absent the default family is used.
     */
    private Typeface font(String key, String defaultFamily, int style) {
        return Typeface.create(json.optString(key, defaultFamily), style);
    }

    /**
     * Defaults are ARGB ints with full alpha (the 0xFF prefix). The key strings must match
     * theme.json exactly, or the configured value is silently replaced by the default.
     */
    public int getToolbar_backgroundColour() { return colour("toolbar_backgroundColour", 0xFF1565C0); }
    public int getToolbar_font_colour() { return colour("toolbar_font_colour", Color.WHITE); }
    public int getTabbar_backgroundColour() { return colour("tabbar_backgroundColour", Color.WHITE); }
    public int getTabbar_font_colour() { return colour("tabbar_font_colour", 0xFF616161); }
    public int getTabbar_selected_font_colour() { return colour("tabbar_selected_font_colour", 0xFF1565C0); }
    public int getNotification_icon_colour() { return colour("notification_icon_colour", 0xFF1565C0); }
    public int getTimeline_backgroundColour() { return colour("timeline_backgroundColour", 0xFFF5F5F5); }
    public int getTimeline_pull_to_refresh_background_colour() { return colour("timeline_pull_to_refresh_background_colour", Color.WHITE); }
    public int getTimeline_pull_to_refresh_icon_colour() { return colour("timeline_pull_to_refresh_icon_colour", 0xFF1565C0); }
    public int getTimeline_tabbar_tintColour() { return colour("timeline_tabbar_tintColour", 0xFF616161); }
    public int getTimeline_tabbar_selectedTintColour() { return colour("timeline_tabbar_selectedTintColour", 0xFF1565C0); }
    public int getTimelinepicker_backgroundColour() { return colour("timelinepicker_backgroundColour", Color.WHITE); }
    public int getTimelinepicker_tintColour() { return colour("timelinepicker_tintColour", 0xFF1565C0); }
    public int getTimelinepicker_font_colour() { return colour("timelinepicker_font_colour", 0xFF616161); }
    public int getTimelinepicker_selected_font_colour() { return colour("timelinepicker_selected_font_colour", 0xFF212121); }
    public Typeface getTimelinepicker_font() { return font("timelinepicker_font", "sans-serif", Typeface.NORMAL); }
    public Typeface getTimelinepicker_selected_font() { return font("timelinepicker_selected_font", "sans-serif", Typeface.BOLD); }
}
