/*
 * Locates and reads the configuration files of one version: version 0 from the app's assets, any
 * other from its unpacked download directory. getFileAsString picks the source by version, and
 * loadLocalizedStringBundle reads strings.json through it, records the language it found in
 * localeTag and publishes the resulting map to StringUtils.localizedOverrides. activeBundle is a
 * static slot shared across the app.
 */
package com.altero.pugpigbolt.domain;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.util.FileUtils;
import com.altero.pugpigbolt.util.JSONUtils;
import com.altero.pugpigbolt.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONObject;

/**
 * One version of the configuration files (config.json, theme.json, strings.json). Version 0 is
 * built into the app's assets under bundle/; any other version was downloaded and unpacked into
 * the files directory under bundles/<version>/.
 */
public class BoltBundle {
    public static BoltBundle activeBundle;

    public final int version;
    /** The language of the localized strings in use, or "" when the bundle has none for it. */
    public String localeTag = "";

    public BoltBundle(int version) {
        this.version = version;
    }

    /**
     * UpgradeCheck unzips into this same directory, so each version number maps to one folder,
     * e.g. version 3 gives bundles/3 under the internal files directory.
     */
    public static File downloadedBundleDir(int version) {
        return App.getInternalFilesDir("bundles/" + version);
    }

    /**
     * Returns null when the bundle has no such file.
     */
    public String getFileAsString(String name) {
        if (version == 0) {
            // A missing asset makes open throw IOException, which is turned into null as the
            // method promises.
            try {
                return FileUtils.readString(App.getContext().getAssets().open("bundle/" + name));
            } catch (IOException e) {
                return null;
            }
        }
        return FileUtils.readString(new File(downloadedBundleDir(version), name));
    }

    /**
     * Loads the strings of strings.json for the device's language, which then replace the app's own
     * strings (StringUtils.localizedOverrides). A language the file lacks gives no overrides.
     */
    public HashMap<String, String> loadLocalizedStringBundle() {
        HashMap<String, String> strings = new HashMap<>();
        String language = Locale.getDefault().getLanguage();
        // strings.json maps language codes, as Locale.getLanguage gives them (e.g. "fr"), to
        // objects of key/value strings; a language with no entry makes localized null.
        JSONObject localized = JSONUtils.parse(getFileAsString("strings.json")).optJSONObject(language);
        localeTag = localized != null ? language : "";
        if (localized != null) {
            for (Iterator<String> keys = localized.keys(); keys.hasNext(); ) {
                String key = keys.next();
                strings.put(key, localized.optString(key));
            }
        }
        // The static overrides are replaced on every call, even by an empty map, so strings of an
        // earlier language never linger.
        StringUtils.localizedOverrides = strings;
        return strings;
    }
}
