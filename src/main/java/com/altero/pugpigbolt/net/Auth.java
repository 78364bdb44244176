/*
 * Tracks sign-in and store entitlement for the configured providers. Sign-in services are
 * registered with addPugpigAuth. signIn posts credentials through post(), saves the token, access
 * flag, message and user info under keys prefixed with the provider key, and then calls changed(),
 * which on the main thread tells the registered listeners and broadcasts every change type. Store
 * state is never saved here: each query asks AppStore for its current purchases, and the access
 * checks combine both sources afresh on every call.
 */
package com.altero.pugpigbolt.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.altero.pugpig.net.auth.AuthError;
import com.altero.pugpig.net.auth.Authorisation;
import com.altero.pugpig.util.URLUtils;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.android.AppBroadcastReceiver;
import com.altero.pugpigbolt.util.IRunnableWith;
import com.altero.pugpigbolt.util.JSONUtils;
import com.altero.stubs.store.AppStore;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * The reader's sign-in and subscription state across the configured providers: the sign-in
 * services of config.json's auth list (third party) and the app stores. A sign-in service's answer
 * is kept in the "BoltAuth" preferences, so it lasts across restarts; store purchases are asked of
 * the store. Every change is told to the listeners (on the main thread) and broadcast as
 * AuthorisationUpdated.
 */
public class Auth {
    /**
     * One sign-in service. Its key prefixes its preference entries, and its url is the base that
     * "signin" and "register_receipt" are resolved against.
     */
    public static class PugpigAuth {
        public final String key;
        public final URL url;

        PugpigAuth(String key, URL url) {
            this.key = key;
            this.url = url;
        }
    }

    /** Where a store purchase is linked to an account, when a sign-in service allows registration. */
    public String registerReceiptEndpoint;

    /**
     * Holds the per-provider entries key.token, key.access, key.message and key.userinfo.
     */
    private final SharedPreferences state;
    private final OkHttpClient client = new OkHttpClient();
    /**
     * Completion callbacks and change notifications are posted here, so they run on the main
     * thread whatever thread OkHttp calls back on.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ArrayList<PugpigAuth> pugpigAuths = new ArrayList<>();
    private final ArrayList<String> googleSkus = new ArrayList<>();
    private final ArrayList<String> amazonSkus = new ArrayList<>();
    private String amazonParentSku;
    /**
     * Guarded by synchronizing on the map itself. changed() copies the map before calling out, so
     * a listener can remove itself without disturbing the loop.
     */
    private final HashMap<Integer, IRunnableWith<String>> listeners = new HashMap<>();

    public Auth(Context context) {
        state = context.getSharedPreferences("BoltAuth", Context.MODE_PRIVATE);
    }

    public void addPugpigAuth(String key, URL url, boolean allowRegistration) {
        pugpigAuths.add(new PugpigAuth(key, url));
        // Only the first service that allows registration sets the endpoint: "register_receipt" is
        // resolved against its url, so a url ending in /auth/ gives /auth/register_receipt.
        if (allowRegistration && registerReceiptEndpoint == null) {
            registerReceiptEndpoint = URLUtils.URLWithString("register_receipt", url).toExternalForm();
        }
    }

    /**
     * Only the full sku lists and the Amazon parent sku are kept; whether a purchase exists is
     * asked of the store at query time.
     */
    public void addStoreAuths(ArrayList<String> googleSkus, ArrayList<String> activeGoogleSkus, String amazonParentSku, ArrayList<String> amazonChildSkus, ArrayList<String> activeAmazonChildSkus) {
        this.googleSkus.addAll(googleSkus);
        this.amazonParentSku = amazonParentSku;
        this.amazonSkus.addAll(amazonChildSkus);
    }

    public boolean isThirdPartyEnabled() {
        return !pugpigAuths.isEmpty();
    }

    public boolean isStoreEnabled() {
        // The Amazon store counts as enabled by its parent sku alone, even with no child skus.
        return !googleSkus.isEmpty() || amazonParentSku != null;
    }

    /** False when the app has neither sign-in nor a store, so nothing is locked. */
    public boolean isEnabled() {
        return isThirdPartyEnabled() || isStoreEnabled();
    }

    /** Signed in with one of the sign-in services. */
    public boolean isAuthorisedByThirdParty() {
        for (PugpigAuth auth : pugpigAuths) {
            // Only the presence of the token key is tested, not the token's value.
            if (state.contains(auth.key + ".token")) {
                return true;
            }
        }
        return false;
    }

    /** The Google store's purchase of one of the configured subscriptions, or null. */
    public AppStore.Purchase googlePurchase() {
        return purchase(AppStore.google, googleSkus);
    }

    public boolean isAuthorisedByGoogleStore() {
        return googlePurchase() != null;
    }

    private boolean isAuthorisedByAmazonStore() {
        // Without a parent sku the Amazon store is not asked at all.
        return amazonParentSku != null && purchase(AppStore.amazon, amazonSkus) != null;
    }

    private static AppStore.Purchase purchase(AppStore store, List<String> skus) {
        // Each call asks the store afresh, so one hasAccess or subscriberStatus call can query the
        // stores several times. The first purchase whose sku is configured wins, in the order the
        // store lists them.
        for (AppStore.Purchase purchase : store.queryPurchases()) {
            if (skus.contains(purchase.sku)) {
                return purchase;
            }
        }
        return null;
    }

    public boolean isAuthorised() {
        return isAuthorisedByThirdParty() || isAuthorisedByGoogleStore() || isAuthorisedByAmazonStore();
    }

    /** Entitled to locked content: by a store purchase, or by a sign-in that grants it. */
    public boolean hasAccess() {
        // A store purchase grants access outright, whereas a sign-in grants it only when its
        // service answered with entitlement true.
        if (isAuthorisedByGoogleStore() || isAuthorisedByAmazonStore()) {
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
        // Example: signed in with entitlement false and no purchase gives "inactive"; no sign-in
        // and no purchase gives "unknown".
        return hasAccess() ? "active" : isAuthorised() ? "inactive" : "unknown";
    }

    /** What the sign-in service said about a signed-in reader's missing access, or "". */
    public String subscriptionMessage() {
        for (PugpigAuth auth : pugpigAuths) {
            // Providers are checked in registration order, and the first non-empty message wins.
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
            // The stored text is the reply's user_info as signIn saved it; each value is read back
            // with optString, so non-string values come back in their string form.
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

    /**
     * Sends the credentials to the provider's sign-in service. On the main thread, done gets null
     * once signed in, or the error.
     */
    public void signIn(final String providerKey, Map<String, String> params, final IRunnableWith<AuthError> done) {
        PugpigAuth auth = null;
        // If keys repeat, the last service with a matching key is used.
        for (PugpigAuth each : pugpigAuths) {
            if (each.key.equals(providerKey)) auth = each;
        }
        post(URLUtils.URLWithString("signin", auth.url).toExternalForm(), params, new IRunnableWith<JSONObject>() {
            @Override
            public void run(JSONObject answer) {
                // commit writes synchronously before changed() runs, so listeners read the new
                // state.
                state.edit().putString(providerKey + ".token", answer.optString("token"))
                        .putBoolean(providerKey + ".access", answer.optBoolean("entitlement"))
                        .putString(providerKey + ".message", answer.optString("message"))
                        .putString(providerKey + ".userinfo", String.valueOf(answer.optJSONObject("user_info")))
                        .commit();
                changed(providerKey);
            }
        }, done);
    }

    public void signOut() {
        SharedPreferences.Editor editor = state.edit();
        for (PugpigAuth auth : pugpigAuths) {
            for (String field : new String[] {".token", ".access", ".message", ".userinfo"}) {
                editor.remove(auth.key + field);
            }
        }
        editor.commit();
        // The first provider's key is broadcast as the provider, or null when no provider is set
        // up.
        changed(pugpigAuths.isEmpty() ? null : pugpigAuths.get(0).key);
    }

    /** Links the Google store purchase to the account whose credentials are given. */
    public void registerReceipt(Map<String, String> params, IRunnableWith<AuthError> done) {
        HashMap<String, String> form = new HashMap<>(params);
        // The receipt of the current Google purchase is added to a copy of the caller's params, so
        // the caller's map is left unchanged.
        form.put("receipt", googlePurchase().receipt);
        // With a null success callback nothing from the reply is saved; only done hears the
        // outcome.
        post(registerReceiptEndpoint, form, null, done);
    }

    /** Tells the listeners that a store purchase changed the reader's access. */
    public void storeChanged() {
        // All store changes are reported under the provider name "GoogleStore".
        changed("GoogleStore");
    }

    private void post(String url, Map<String, String> params, final IRunnableWith<JSONObject> success, final IRunnableWith<AuthError> done) {
        FormBody.Builder form = new FormBody.Builder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            form.add(param.getKey(), param.getValue());
        }
        client.newCall(new Request.Builder().url(url).post(form.build()).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // The error type separates having no connection from a request that failed while a
                // connection was present.
                finish(new AuthError(App.getDevice().isConnected() ? AuthError.NETWORK_FAILURE : AuthError.NO_INTERNET_CONNECTION, e.getLocalizedMessage()));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // string() consumes the body, so it is read once and the response closed before
                // the status is checked.
                JSONObject answer = JSONUtils.parse(response.body().string());
                response.close();
                if (!response.isSuccessful()) {
                    // A 401 becomes SIGN_IN, e.g. for wrong credentials; any other failing status
                    // becomes UNKNOWN, carrying the server's error text.
                    finish(new AuthError(response.code() == 401 ? AuthError.SIGN_IN : AuthError.UNKNOWN, answer.optString("error")));
                    return;
                }
                if (success != null) {
                    // success runs on OkHttp's thread before done is posted, so the saved state is
                    // in place by the time done runs on the main thread.
                    success.run(answer);
                }
                finish(null);
            }

            private void finish(final AuthError error) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        done.run(error);
                    }
                });
            }
        });
    }

    private void changed(final String provider) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                ArrayList<IRunnableWith<String>> current;
                synchronized (listeners) {
                    // Copying under the lock lets listeners add or remove themselves while they
                    // are being called.
                    current = new ArrayList<>(listeners.values());
                }
                for (IRunnableWith<String> listener : current) {
                    // Listeners always get the name of the state change type, whatever actually
                    // changed.
                    listener.run(Authorisation.ChangeType.state.name());
                }
                // One broadcast is sent for each ChangeType value, all with the same provider.
                for (Authorisation.ChangeType type : Authorisation.ChangeType.values()) {
                    Bundle extras = new Bundle();
                    extras.putSerializable("type", type);
                    extras.putString("provider", provider);
                    AppBroadcastReceiver.sendBroadcast(App.getBroadcastManager(), AppBroadcastReceiver.Action.AuthorisationUpdated, extras);
                }
            }
        });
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
