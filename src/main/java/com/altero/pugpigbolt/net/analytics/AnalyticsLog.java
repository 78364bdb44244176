package com.altero.pugpigbolt.net.analytics;

import android.app.Activity;

import com.altero.pugpigbolt.App;

import java.util.Map;

/**
 * "Developer" analytics: every screen and event goes to the app's log.
 */
public class AnalyticsLog implements Analytics {
    @Override
    public void setScreen(Activity activity, String screen, Map<String, String> dimensions) {
        App.getLog().i("Analytics screen %s %s", screen, dimensions);
    }

    @Override
    public void sendEvent(String eventName, String screen, String param, Map<String, String> dimensions) {
        App.getLog().i("Analytics event %s screen %s param %s %s", eventName, screen, param, dimensions);
    }
}
