/*
 * Wraps LocalBroadcastManager with an enum of in-app actions. register builds one receiver per
 * caller: it maps each action's intent string to its handler and filters on those strings, and
 * onReceive looks up the handler by the incoming action. sendBroadcast is static and needs only
 * the manager, so senders need no receiver. The caller keeps the returned receiver and calls
 * unregister when done.
 */
package com.altero.pugpigbolt.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.altero.pugpigbolt.util.IRunnableWith;

import java.util.HashMap;
import java.util.Map;

/**
 * In-app events, sent through the LocalBroadcastManager. A receiver runs the handler registered
 * for each action, on the main thread, with the broadcast's extras (null when it has none).
 */
public class AppBroadcastReceiver extends BroadcastReceiver {
    public enum Action {
        AppIsReady,
        ApplicationForegrounded,
        AuthorisationUpdated,
        FeedsUpdated,
        SavedTimelineUpdated,
        SecurityChecked,
        SessionExpired,
        StoryMarkedRead;

        String intentAction() {
            // Example: FeedsUpdated becomes "com.altero.pugpigbolt.FeedsUpdated". The same string
            // is the filter action and the handler key, so sender and receiver match.
            return "com.altero.pugpigbolt." + name();
        }
    }

    private final LocalBroadcastManager manager;
    /**
     * Keyed by the action string rather than the enum, so onReceive can look up intent.getAction()
     * directly.
     */
    private final Map<String, IRunnableWith<Bundle>> handlers = new HashMap<>();

    private AppBroadcastReceiver(LocalBroadcastManager manager) {
        this.manager = manager;
    }

    public static AppBroadcastReceiver register(Context context, HashMap<Action, IRunnableWith<Bundle>> actions) {
        AppBroadcastReceiver receiver = new AppBroadcastReceiver(LocalBroadcastManager.getInstance(context));
        IntentFilter filter = new IntentFilter();
        // An empty map registers a filter with no actions, so such a receiver gets nothing.
        for (Map.Entry<Action, IRunnableWith<Bundle>> entry : actions.entrySet()) {
            receiver.handlers.put(entry.getKey().intentAction(), entry.getValue());
            filter.addAction(entry.getKey().intentAction());
        }
        receiver.manager.registerReceiver(receiver, filter);
        return receiver;
    }

    public void unregister() {
        manager.unregisterReceiver(this);
    }

    public static void sendBroadcast(LocalBroadcastManager manager, Action action, Bundle extras) {
        Intent intent = new Intent(action.intentAction());
        // With null extras the intent carries none, and the handler then receives null.
        if (extras != null) {
            intent.putExtras(extras);
        }
        manager.sendBroadcast(intent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        IRunnableWith<Bundle> handler = handlers.get(intent.getAction());
        // An action with no handler in this receiver is dropped without error.
        if (handler != null) {
            handler.run(intent.getExtras());
        }
    }
}
