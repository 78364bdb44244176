package com.altero.pugpigbolt.net.firebase;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.altero.pugpigbolt.App;

/**
 * Firebase settings that depend on the configuration: preview builds send no crash reports.
 */
public class AppFirebase {
    public AppFirebase() {
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(!App.getConfig().isPreviewBuild);
    }
}
