package com.altero.pugpigbolt.net.firebase;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.altero.pugpigbolt.App;

/**
 * Receives Firebase's messaging tokens and messages, and hands them to the push provider that
 * the configuration names (push_provider), if any.
 */
public class AppFirebaseMessagingService extends FirebaseMessagingService {
    @Override
    public void onNewToken(String token) {
        if (App.getAnalytics().pushDispatcher != null) {
            App.getAnalytics().pushDispatcher.onNewToken(token);
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        if (App.getAnalytics().pushDispatcher != null) {
            App.getAnalytics().pushDispatcher.onMessageReceived(message);
        }
    }
}
