/*
 * Counts started activities to detect foreground changes and keeps App's resumed activity up to
 * date. A change is an edge of the count: going from 0 to 1 reports true and going from 1 to 0
 * reports false, and either is reported only when App.isReady(). The foreground activity is set on
 * resume and cleared on pause only if it is still the stored one.
 */
package com.altero.pugpigbolt.android;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.util.IRunnableWith;

/**
 * Keeps App's foreground activity, and reports true when the app comes to the foreground (its
 * first activity starts) and false when it goes to the background (its last activity stops).
 * Nothing is reported before the app is ready: the launch itself loads what a return to the
 * foreground would refresh.
 */
public class AppActivityLifeCycleCallbacks implements Application.ActivityLifecycleCallbacks {
    private final IRunnableWith<Boolean> foregroundChanged;
    /**
     * When one activity opens another, the new one starts before the old one stops, so the count
     * stays at 1 or more and no change is reported.
     */
    private int startedActivities = 0;

    public AppActivityLifeCycleCallbacks(IRunnableWith<Boolean> foregroundChanged) {
        this.foregroundChanged = foregroundChanged;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // The count changes even when the app is not ready, so the edges stay correct once it is.
        if (++startedActivities == 1 && App.isReady()) {
            foregroundChanged.run(true);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (--startedActivities == 0 && App.isReady()) {
            foregroundChanged.run(false);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        App.setForegroundActivity(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // The identity check leaves the field alone when the paused activity is not the stored
        // one.
        if (App.foregroundActivity() == activity) {
            App.setForegroundActivity(null);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

    @Override
    public void onActivityDestroyed(Activity activity) {}
}
