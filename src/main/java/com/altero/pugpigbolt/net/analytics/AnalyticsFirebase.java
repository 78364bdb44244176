/*
 * Acts as a provider of both analytics and push messages. sendEvent merges the label, the
 * category, the event dimensions and the user's custom-scheme values into at most 25 string
 * parameters. Their keys are escaped into alphanumeric names of at most 40 characters, and their
 * values are cut to length before the event is logged. setScreen records only a truncated screen
 * name. The push side reads deep links from bundle extras or incoming messages. It shows a
 * notification that opens the launcher activity whenever a message yields both a title and a body.
 */
package com.altero.pugpigbolt.net.analytics;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.RemoteMessage;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.android.AppUtils;
import com.altero.pugpigbolt.ui.LauncherActivity;

import java.util.HashMap;
import java.util.Map;

/**
 * Firebase analytics provider and implementation of Firebase push
 */
public class AnalyticsFirebase implements Analytics, Push {

    /**
     * Caps used when building parameters: 25 parameters per event, keys cut to 40 characters,
     * values and screen names cut to 100.
     */
    private static final int MAX_PARAM_SIZE = 25;
    private static final int MAX_KEY_LENGTH = 40;
    private static final int MAX_VALUE_LENGTH = 100;
    private static final int MAX_SCREEN_NAME_LENGTH = 100;

    private final FirebaseAnalytics firebaseAnalytics;

    public AnalyticsFirebase() {
        firebaseAnalytics = FirebaseAnalytics.getInstance(App.getContext());
    }

    @Override
    public void sendEvent(String eventName, String screen, String param, Map<String,String> dims) {

        // dims will be pruned if > 25
        Map<String,String> combinedDims = new HashMap<String,String>();
        // Only user-info keys under the custom analytics scheme are used, below.
        Map<String, String> customUserDims = App.getAuth().userInfo();

        if (!TextUtils.isEmpty(param)) {
            // For the three audio events the label keeps its last 40 characters rather than its
            // first 100, so the end of a long title survives.
            combinedDims.put("KGLabel", escapedValue(param, eventName.equals(EventName.BoltAudioDismiss) || eventName.equals(EventName.BoltAudioPlay) || eventName.equals(EventName.BoltAudioPause)));
        }
        if (!TextUtils.isEmpty(screen)) {
            combinedDims.put("category", escapedValue(screen, false));
        }

        // Event dimensions are added first, so they take slots before user values once the
        // 25-parameter cap is near. Escaped keys that turn out empty, or values that are null, are
        // skipped.
        for (String key : dims.keySet()) {
            if (combinedDims.size() >= MAX_PARAM_SIZE) break;
            String escapedKey = escapedKey(key);
            String val = dims.get(key);
            if (!escapedKey.isEmpty() && val != null) {
                combinedDims.put(escapedKey, escapedValue(val, false));
            }
        }
        // prioritise event dims
        if (customUserDims != null) {
            for (String key : customUserDims.keySet()) {
                if (combinedDims.size() >= MAX_PARAM_SIZE) break;
                // User keys outside the custom scheme are ignored; those kept become KGU_ keys
                // after escaping.
                if (key.startsWith(CustomSchemeName)) {
                    String escapedKey = escapedKey(key);
                    String val = customUserDims.get(key);
                    if (!escapedKey.isEmpty() && val != null) {
                        combinedDims.put(escapedKey, escapedValue(val, false));
                    }
                }
            }
        }

        // dimensions() escapes the keys again and caps the Bundle at 25 entries.
        Bundle firebaseDims = dimensions(combinedDims);

        firebaseAnalytics.logEvent(escapedKey(eventName), firebaseDims);
    }

    @Override
    public void setScreen(Activity activity, String screen, Map<String,String> dims) {

        String escapedScreenName = escapedScreenName(screen);

        // The screen name is truncated to 100 characters, and no class override is passed.
        firebaseAnalytics.setCurrentScreen(activity, escapedScreenName, null /* class override */);
    }

    @Override
    public Uri getDeeplinkfromBundle(Bundle bundle) {
        if (bundle != null) {
            // Expects the link in a "deepLink" string extra. It returns null if the bundle or the
            // extra is missing.
            String deeplink = bundle.getString("deepLink");
            return (deeplink != null) ? Uri.parse(deeplink) : null;
        }
        return null;
    }

    @Override
    public void onNewToken(String s) {

    }

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        App.getLog().i("KGFirebaseMessagingService: From: %s", remoteMessage.getFrom());

        // Check if message contains a notification payload.
        String title = null;
        String body = null;
        String deepLinkString = null;
        if (remoteMessage.getNotification() != null) {
            title = remoteMessage.getNotification().getTitle();
            body = remoteMessage.getNotification().getBody();

        }

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Map<String, String> data = remoteMessage.getData();
            App.getLog().i("KGFirebaseMessagingService: Message data payload: %s", data);

            if (data.get("title") != null) {
                title = data.get("title");
            }
            if (data.get("body") != null) {
                body = data.get("body");
            }
            deepLinkString = data.get("deepLink");
        }

        // Hand off to App
        if (title != null && body != null) {
            Uri deepLinkUri = (deepLinkString != null) ? Uri.parse(deepLinkString) : null;
            sendNotification(title, body, deepLinkUri);
        }
    }

    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param messageTitle FCM message title received.
     * @param messageBody FCM message body received.
     */
    private void sendNotification(String messageTitle, String messageBody, Uri uri) {
        App.getLog().i("Firebase custom notification: %s %s ; %s", messageTitle, messageBody, uri);

        // Opens the launcher activity, with the deep link URI as its data when there is one.
        // CLEAR_TOP brings an existing instance forward instead of stacking another on top.
        Intent intent = new Intent(App.getContext(), LauncherActivity.class);
        if (uri != null ) intent.setData(uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Uses request code 0 with FLAG_ONE_SHOT, so the pending intent can be sent only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(App.getContext(), 0 , intent, PendingIntent.FLAG_ONE_SHOT);

        // Fixed notification id
        AppUtils.showNotification(App.getContext(), 101, messageTitle, messageBody, null, pendingIntent);
    }

    /**
     * Copies the map into a Bundle, skipping null values and stopping after 25 entries. Which keys
     * survive depends on HashMap iteration order.
     */
    private Bundle dimensions(Map<String, String> dims) {

        Bundle bundle = new Bundle();
        // Pass at most MAX_PARAM_SIZE params to Firebase
        int added = 0;
        for (String key : dims.keySet()) {
            String val = dims.get(key);
            if (val == null) continue;
            bundle.putString(escapedKey(key), escapedValue(val, false));
            added += 1;
            if (added == MAX_PARAM_SIZE) {
                break;
            }
        }

        return bundle;
    }

    /**
     * Rewrites a key into a parameter name. The scheme prefixes become KGU_ and KGT_, keys
     * starting with google_, ga_ or firebase get a pp_ prefix, and a leading "pugpig" becomes
     * "KG". For example, "pugpigPageName" becomes "KGPageName" and "google_id" becomes
     * "pp_google_id".
     */
    private static String escapedKey(String key) {
        if (key.startsWith(CustomSchemeName)) {
            // custom schema
            key = "KGU_" + key.substring(CustomSchemeName.length());
        } else if (key.startsWith(CustomTagScheme)) {
            // custom tags
            key = "KGT_" + key.substring(CustomTagScheme.length());
        } else if (key.startsWith("google_") || key.startsWith("ga_") || key.startsWith("firebase")) {
            // check reserved prefixes
            key = "pp_" + key;
        } else {
            // swap out "pugpig" for something meaningful
            if (key.startsWith("pugpig")) {
                key = "KG" + key.substring("pugpig".length());
            }
        }

        // rules: only alphanumerics allowed (swap others for underscores)
        StringBuilder builder = new StringBuilder(key.length());
        // Character.isLetterOrDigit also accepts non-ASCII letters and digits. Every other
        // character becomes '_', and underscores are dropped until the first kept character, so
        // "__a-b" becomes "a_b".
        for (int i = 0; i < key.length(); i++) {
            char c = key.charAt(i);
            if (!Character.isLetterOrDigit(c)) {
                c = '_';
            }
            // No leading _
            if (c != '_' || builder.length() > 0) {
                builder.append(c);
            }
        }
        key = builder.toString();

        // The cut happens after the rewriting, so a long custom key keeps its KGU_ or KGT_ prefix
        // but loses its end.
        if (key.length() > MAX_KEY_LENGTH) {
            key = key.substring(0, MAX_KEY_LENGTH);
        }

        return key;
    }

    /**
     * With trimFrom set, the value keeps its last 40 characters, so a 50-character title loses its
     * first 10. Otherwise the value keeps its first 100 characters.
     */
    private static String escapedValue(String val, boolean trimFrom) {
        if (trimFrom) {
            if (val.length() > MAX_KEY_LENGTH) {
                val = val.substring(val.length() - MAX_KEY_LENGTH);
            }
            return val;
        }
        if (val.length() > MAX_VALUE_LENGTH) {
            val = val.substring(0, MAX_VALUE_LENGTH);
        }
        return val;
    }

    private static String escapedScreenName(String screen) {
        if (screen.length() > MAX_SCREEN_NAME_LENGTH) {
            screen = screen.substring(0, MAX_SCREEN_NAME_LENGTH);
        }
        return screen;
    }

}
