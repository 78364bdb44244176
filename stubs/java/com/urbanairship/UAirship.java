// Stand-in for the Airship (Urban Airship) SDK, which no registry serves (see README): the members this app
// calls, keeping the state they set and writing what Airship would send to the log.
package com.urbanairship;

import android.app.Application;

import com.urbanairship.actions.DeepLinkListener;
import com.urbanairship.analytics.Analytics;
import com.urbanairship.channel.AirshipChannel;
import com.urbanairship.channel.NamedUser;
import com.urbanairship.push.PushManager;

public class UAirship {
    public interface OnReadyCallback {
        void onAirshipReady(UAirship airship);
    }

    private static UAirship instance;

    private final PushManager pushManager = new PushManager();
    private final Analytics analytics;
    private final AirshipChannel channel = new AirshipChannel();
    private final NamedUser namedUser = new NamedUser();
    private DeepLinkListener deepLinkListener;

    private UAirship(AirshipConfigOptions options) {
        analytics = new Analytics(options.analyticsEnabled);
    }

    public static synchronized void takeOff(Application application, AirshipConfigOptions options) {
        if (instance == null) {
            instance = new UAirship(options);
        }
    }

    public static UAirship shared() {
        if (instance == null) {
            throw new IllegalStateException("takeOff must be called first");
        }
        return instance;
    }

    /**
     * Calls back at once on the caller's thread and throws if takeOff has not run; the SDK queues
     * the callback until takeoff and runs it on the main thread.
     */
    public static void shared(OnReadyCallback callback) {
        callback.onAirshipReady(shared());
    }

    public PushManager getPushManager() { return pushManager; }
    public Analytics getAnalytics() { return analytics; }
    public AirshipChannel getChannel() { return channel; }
    public NamedUser getNamedUser() { return namedUser; }
    public void setDeepLinkListener(DeepLinkListener listener) { deepLinkListener = listener; }
    public DeepLinkListener getDeepLinkListener() { return deepLinkListener; }
}
