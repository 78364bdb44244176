/*
 * Starts app services with an action set on the intent. start skips a null intent, while
 * startForeground picks the call the platform version needs for a foreground start.
 */
package com.altero.pugpigbolt.util;

import android.content.Intent;
import android.os.Build;

import com.altero.pugpigbolt.App;

public class ServiceUtils {
    /**
     * Sends the action to the service that the intent names. A null intent (the service was never
     * started) does nothing.
     */
    public static void start(Intent service, String action) {
        if (service != null) {
            // setAction changes the given intent itself, so the caller's intent keeps this action
            // afterwards.
            service.setAction(action);
            App.getContext().startService(service);
        }
    }

    public static void startForeground(Intent service, String action) {
        service.setAction(action);
        // From Android 8 on, startForegroundService is required here, and the service must then
        // promote itself with startForeground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            App.getContext().startForegroundService(service);
        } else {
            App.getContext().startService(service);
        }
    }
}
