package com.altero.pugpigbolt.net;

import android.content.Context;
import android.content.SharedPreferences;

import com.altero.pugpigbolt.util.IRunnableWith;
import com.altero.pugpigbolt.util.JSONUtils;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * The reader's sign-in and subscription state across the configured providers: the sign-in
 * services of config.json's auth list (third party) and the app stores. The state of each
 * provider is kept in the "BoltAuth" preferences, so it lasts across restarts.
 */
public class Auth {
    public static class PugpigAuth {
        public final String key;
        public final URL url;
        public final boolean allowRegistration;

        PugpigAuth(String key, URL url, boolean allowRegistration) {
            this.key = key;
            this.url = url;
            this.allowRegistration = allowRegistration;
        }
    }

    /** Where a store purchase is linked to an account, when the sign-in service offers it. */
    public String registerReceiptEndpoint;

    private final SharedPreferences state;
    private final ArrayList<PugpigAuth> pugpigAuths = new ArrayList<>();
    private final ArrayList<String> googleSkus = new ArrayList<>();
    private final ArrayList<String> activeGoogleSkus = new ArrayList<>();
    private String amazonParentSku;
    private final HashMap<Integer, IRunnableWith<String>> listeners = new HashMap<>();

    public Auth(Context context) {
        state = context.getSharedPreferences("BoltAuth", Context.MODE_PRIVATE);
    }

    public void addPugpigAuth(String key, URL url, boolean allowRegistration) {
        pugpigAuths.add(new PugpigAuth(key, url, allowRegistration));
    }

    public void addStoreAuths(ArrayList<String> googleSkus, ArrayList<String> activeGoogleSkus, String amazonParentSku, ArrayList<String> amazonChildSkus, ArrayList<String> activeAmazonChildSkus) {
        this.googleSkus.addAll(googleSkus);
        this.activeGoogleSkus.addAll(activeGoogleSkus);
        this.amazonParentSku = amazonParentSku;
    }

    public boolean isThirdPartyEnabled() {
        return !pugpigAuths.isEmpty();
    }

    public boolean isStoreEnabled() {
        return !googleSkus.isEmpty() || amazonParentSku != null;
    }

    /** False when the app has neither sign-in nor a store, so nothing is locked. */
    public boolean isEnabled() {
        return isThirdPartyEnabled() || isStoreEnabled();
    }

    /** Signed in with one of the sign-in services. */
    public boolean isAuthorisedByThirdParty() {
        for (PugpigAuth auth : pugpigAuths) {
            if (state.contains(auth.key + ".token")) {
                return true;
            }
        }
        return false;
    }

    public boolean isAuthorisedByGoogleStore() {
        return state.getBoolean("google.access", false);
    }

    public boolean isAuthorised() {
        return isAuthorisedByThirdParty() || isAuthorisedByGoogleStore();
    }

    /** Entitled to locked content: by a store purchase, or by a sign-in that grants it. */
    public boolean hasAccess() {
        if (isAuthorisedByGoogleStore()) {
            return true;
        }
        for (PugpigAuth auth : pugpigAuths) {
            if (state.getBoolean(auth.key + ".access", false)) {
                return true;
            }
        }
        return false;
    }

    /** For analytics: "active" with access, "inactive" when signed in without it, else "unknown". */
    public String subscriberStatus() {
        return hasAccess() ? "active" : isAuthorised() ? "inactive" : "unknown";
    }

    /** What the sign-in service said about a signed-in reader's missing access, or "". */
    public String subscriptionMessage() {
        for (PugpigAuth auth : pugpigAuths) {
            String message = state.getString(auth.key + ".message", "");
            if (!message.isEmpty()) {
                return message;
            }
        }
        return "";
    }

    /** The signed-in reader's info from the sign-in service, or null when signed out. */
    public Map<String, String> userInfo() {
        for (PugpigAuth auth : pugpigAuths) {
            String json = state.getString(auth.key + ".userinfo", null);
            if (json != null) {
                HashMap<String, String> info = new HashMap<>();
                JSONObject object = JSONUtils.parse(json);
                for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    info.put(key, object.optString(key));
                }
                return info;
            }
        }
        return null;
    }

    /** Listeners are keyed, so the same key replaces its earlier listener. */
    public void addOnAuthChanged(int key, IRunnableWith<String> listener) {
        synchronized (listeners) {
            listeners.put(key, listener);
        }
    }

    public void removeOnAuthChanged(int key) {
        synchronized (listeners) {
            listeners.remove(key);
        }
    }
}
