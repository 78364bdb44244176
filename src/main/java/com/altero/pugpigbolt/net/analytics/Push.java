package com.altero.pugpigbolt.net.analytics;

import android.net.Uri;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

/**
 * A push provider: it takes the messaging token and messages, and reads the deep link of a
 * notification's extras.
 */
public interface Push {
    Uri getDeeplinkfromBundle(Bundle bundle);
    void onNewToken(String token);
    void onMessageReceived(RemoteMessage message);
}
