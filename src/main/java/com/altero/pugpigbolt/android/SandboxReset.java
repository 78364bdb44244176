/*
 * At application start, compares the app version stored in the BoltUserDefaults settings with the
 * current one. If a stored version differs, the bundles directory and the active configuration key
 * are deleted. The current version is then written every time, so a first install only records it.
 */
package com.altero.pugpigbolt.android;

import android.content.Context;
import android.content.SharedPreferences;

import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.util.FileUtils;

import java.io.File;

/**
 * Drops what an older build of the app left behind. Configuration bundles downloaded for an older
 * build may not suit this one, which ships its own bundle 0, so on the first start after an update
 * they are deleted and the built-in bundle is made active again.
 */
public class SandboxReset {
    private static final SandboxReset instance = new SandboxReset();
    private static final String APP_VERSION_KEY = "com.altero.pugpigbolt.sandboxAppVersion";

    public static SandboxReset sharedInstance() {
        return instance;
    }

    public void onApplicationCreate(Context context) {
        SharedPreferences settings = context.getSharedPreferences("BoltUserDefaults", Context.MODE_PRIVATE);
        String version = context.getString(R.string.app_version_name);
        String lastVersion = settings.getString(APP_VERSION_KEY, null);
        // A null stored version means no version has been recorded yet, so nothing is deleted.
        if (lastVersion != null && !lastVersion.equals(version)) {
            FileUtils.deleteRecursively(new File(context.getFilesDir(), "bundles"));
            // Removing the key makes readers of the active configuration version fall back to
            // their default.
            settings.edit().remove("com.altero.pugpigbolt.activeConfigurationVersion").apply();
        }
        // apply writes in the background, and the value is written even when it has not changed.
        settings.edit().putString(APP_VERSION_KEY, version).apply();
    }
}
