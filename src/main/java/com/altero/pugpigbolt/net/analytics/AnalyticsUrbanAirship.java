/*
 * Configures and starts the Airship SDK from the "AnalyticsUrbanAirship" analytics settings, then
 * acts as the app's Analytics and Push implementation by forwarding events, screen names and
 * Firebase tokens and messages to Airship. The constructor also listens for authorisation
 * broadcasts. When Pugpig user info changes, setStateFromUserProperties runs on the main thread
 * and mirrors that info into Airship tag groups and the named user id. knownUserInfo holds the
 * info last applied, so repeated broadcasts with unchanged info make no Airship calls, and tag
 * groups from the previous state can be cleared.
 */
package com.altero.pugpigbolt.net.analytics;

import android.app.Activity;
import android.app.Application;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.messaging.RemoteMessage;
import com.altero.pugpig.net.auth.Authorisation;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.android.AppBroadcastReceiver;
import com.altero.pugpigbolt.app.R;
import com.altero.pugpigbolt.ui.LauncherActivity;
import com.altero.pugpigbolt.util.IRunnableWith;
import com.urbanairship.AirshipConfigOptions;
import com.urbanairship.UAirship;
import com.urbanairship.actions.DeepLinkListener;
import com.urbanairship.analytics.CustomEvent;
import com.urbanairship.channel.TagGroupsEditor;
import com.urbanairship.push.fcm.AirshipFirebaseIntegration;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.json.JSONObject;

public class AnalyticsUrbanAirship implements Analytics, Push {

    /**
     * Starts as an empty map, so an empty user info on the first broadcast counts as no change; it
     * becomes null after a null user info has been applied.
     */
    private Map<String, String> knownUserInfo = new HashMap<>();

    public AnalyticsUrbanAirship() {

        AirshipConfigOptions.Builder config = new AirshipConfigOptions.Builder();
        // optString returns an empty string for a missing key, so each setter below runs only for
        // keys that are present with a non-empty value.
        JSONObject analytics = App.getConfig().analytics("AnalyticsUrbanAirship");

        String developmentAppKey = analytics.optString("developmentAppKey");
        if (!TextUtils.isEmpty(developmentAppKey))
            config.setDevelopmentAppKey(developmentAppKey);

        String developmentAppSecret = analytics.optString("developmentAppSecret");
        if (!TextUtils.isEmpty(developmentAppSecret))
            config.setDevelopmentAppSecret(developmentAppSecret);

        String productionAppKey = analytics.optString("productionAppKey");
        if (!TextUtils.isEmpty(productionAppKey))
            config.setProductionAppKey(productionAppKey);

        String productionAppSecret = analytics.optString("productionAppSecret");
        if (!TextUtils.isEmpty(productionAppSecret))
            config.setProductionAppSecret(productionAppSecret);

        String fcmSenderId = analytics.optString("fcmSenderId");
        if (!TextUtils.isEmpty(fcmSenderId))
            config.setFcmSenderId(fcmSenderId);

        // 'US' is default
        //
        String site = analytics.optString("site").toUpperCase().equals("EU") ? "EU" : "US";
        // Any value other than "eu" in any letter case, including a missing one, selects US; for
        // example "Eu" gives "EU" and "uk" gives "US".
        config.setSite(site);

        // We never try to use Airship in developer mode
        //
        config.setInProduction(true);

        // Default to enabled
        //
        config.setAnalyticsEnabled(analytics.optBoolean("analyticsEnabled", true));

        config.setDevelopmentLogLevel(Log.DEBUG);

        // A missing debugLogging counts as false, so Airship logs only errors unless the setting
        // is true.
        boolean enableStartupLogging = analytics.optBoolean("debugLogging", false);
        config.setDevelopmentLogLevel(enableStartupLogging ? Log.DEBUG : Log.ERROR);

        // For notifications
        config.setNotificationAccentColor(App.getTheme().getNotification_icon_colour());
        config.setNotificationIcon(R.drawable.notification_icon);

        // Finally, take off!
        UAirship.takeOff((Application)App.getContext(), config.build());
        // Comes after takeOff, which must run before UAirship.shared() is used; user notifications
        // are switched on each time this class is constructed.
        UAirship.shared().getPushManager().setUserNotificationsEnabled(true);

        // We need to hook up the deeplinks for clicks on push notifications
        //
        UAirship.shared(new UAirship.OnReadyCallback() {
            @Override
            public void onAirshipReady(UAirship airship) {
                // Runs once Airship is ready; each push deep link is stored as a Uri in
                // LauncherActivity.futureDeepLink, and returning true tells Airship the link was
                // handled.
                airship.setDeepLinkListener(new DeepLinkListener() {
                    @Override
                    public boolean onDeepLink(String deepLink) {
                        LauncherActivity.futureDeepLink = Uri.parse(deepLink);
                        return true;
                    }
                });
            }
        });

        // Debugging
        //
        App.getLog().i("Urban Airship started in production mode");
        // The channel ID may not exist yet at startup, so a null is logged as "unknown".
        String channelIdentifier = UAirship.shared().getPushManager().getChannelId();
        App.getLog().i("Urban Airship channel ID "+ (channelIdentifier != null ? channelIdentifier : "unknown"));

        // Set user properties whenever the user info is updated
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        HashMap<AppBroadcastReceiver.Action, IRunnableWith<Bundle>> actionMap = new HashMap<>();
        actionMap.put(
            AppBroadcastReceiver.Action.AuthorisationUpdated,
            new IRunnableWith<Bundle>() {
                @Override public void run(Bundle data) {
                    // Rudimentary filtering based on provider to avoid setting state if we don't
                    // need it
                    if ((data.get("type") == Authorisation.ChangeType.userinfo) &&
                        ("Pugpig".equals(data.getString("provider")))) {
                        // Reached only for a userinfo change from the "Pugpig" provider; the type
                        // is compared by reference, which works because enum constants are
                        // singletons.
                        mainHandler.post(new Runnable() {
                            public void run() {
                                setStateFromUserProperties();
                            }
                        });
                    }
                }
            }
        );

        // Registration is the last step, so no broadcast can reach the handler before Airship has
        // taken off.
        AppBroadcastReceiver.register(App.getContext(), actionMap);
    }

    /**
     * Builds one custom event named after event; category and action are added as the properties
     * "category" and "param" when non-null, then every non-null entry of params under its own key.
     * params must not be null, since its keySet is read directly.
     */
    @Override
    public void sendEvent(
        String event,
        final String category,
        String action,
        Map<String, String> params
    ) {
        CustomEvent.Builder builder = new CustomEvent.Builder(event);

        if (category != null) {
            builder.addProperty("category", category);
        }

        if (action != null) {
            builder.addProperty("param", action);
        }

        for (String key : params.keySet()) {
            String value = params.get(key);
            if (value != null) {
                builder.addProperty(key, value);
            }
        }

        UAirship.shared().getAnalytics().addEvent(builder.build());
    }

    /**
     * Only the screen name reaches Airship; activity and params are not used.
     */
    @Override
    public void setScreen(Activity activity, String screen, Map<String, String> params) {
        UAirship.shared().getAnalytics().trackScreen(screen);
    }

    //---

    @Override
    public void onNewToken(String token) {
        // Only the context is passed; the token argument is not forwarded.
        AirshipFirebaseIntegration.processNewToken(App.getContext());
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        // Processes the message synchronously on the calling thread.
        AirshipFirebaseIntegration.processMessageSync(App.getContext(), message);
    }

    //---

    private void setStateFromUserProperties() {
        // Compares the current user info with knownUserInfo and, when they differ, clears the old
        // custom tag groups, applies the new ones and brings the named user id into line.
        Map<String, String> userInfo = App.getAuth().userInfo();

        // Bale out if there's been no change to the pugpig info
        if (Objects.equals(knownUserInfo, userInfo)) {
            return;
        }

        TagGroupsEditor editor = UAirship.shared().getChannel().editTagGroups();

        // Clean out existing custom tags before re-applying
        boolean madeEdits = false;
        // Each key with the CustomTagScheme prefix names a group (the key minus the prefix) whose
        // tags are replaced by a single empty tag.
        if (knownUserInfo != null) {
            for (String key : knownUserInfo.keySet()) {
                if (key.startsWith(CustomTagScheme)) {
                    editor.setTag(key.substring(CustomTagScheme.length()), "");
                    madeEdits = true;
                }
            }
        }

        // Remember the data state for next time
        knownUserInfo = null;
        if (userInfo != null) {
            // A copy is kept so that later changes to the map from userInfo() cannot make the next
            // comparison report no change.
            knownUserInfo = new HashMap<>(userInfo);
        }

        // Set tags and extract user id from pugpig user data
        String userId = null;
        if (userInfo != null) {
            Set<String> keys = userInfo.keySet();
            for (String key : keys) {
                if (key.startsWith(CustomTagScheme)) {
                    String fromKey = key.substring(CustomTagScheme.length());
                    String fromVal = userInfo.get(key);
                    if (fromVal == null) { fromVal = ""; }
                    // A value of "news, sport" gives the tag set {"news", "sport"} after trimming;
                    // a null or empty value gives {""}, because splitting an empty string yields
                    // one empty element.
                    String[] splitString = fromVal.split(",");

                    for (int i = 0; i < splitString.length; i++) {
                        splitString[i] = splitString[i].trim();
                    }

                    editor.setTags(fromKey, new HashSet<String>(Arrays.asList(splitString)));
                    madeEdits = true;
                } else if (key.startsWith(CustomSchemeName + "UserID")) {
                    // Any key that starts with CustomSchemeName followed by "UserID" supplies the
                    // id; if several match, the one iterated last wins.
                    userId = userInfo.get(key);
                }
            }
        }

        // Save the tags (or clear the tag cloud if we're logged out)
        if (madeEdits) {
            // Skipped when neither the old nor the new info held tag keys, so a change to the user
            // id alone sends no tag update.
            editor.apply();
        }

        // Set the named user id to match logged in user
        String currAirshipUserId = UAirship.shared().getNamedUser().getId();
        // userId stays null when no id key is present, and then setId(null) is called; forceUpdate
        // runs only when the id has changed.
        if (!Objects.equals(currAirshipUserId, userId)) {
            UAirship.shared().getNamedUser().setId(userId);
            UAirship.shared().getNamedUser().forceUpdate();
        }
    }

    @Override
    public Uri getDeeplinkfromBundle(Bundle bundle) {
        return null;
    }
}
