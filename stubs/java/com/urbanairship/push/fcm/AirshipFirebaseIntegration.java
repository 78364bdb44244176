// Stand-in for the Airship (Urban Airship) SDK, which no registry serves (see README): the members this app
// calls, keeping the state they set and writing what Airship would send to the log.
package com.urbanairship.push.fcm;

import android.content.Context;
import android.util.Log;

import com.google.firebase.messaging.RemoteMessage;

public class AirshipFirebaseIntegration {
    public static void processNewToken(Context context) {
        Log.i("UAirship", "new messaging token");
    }

    public static void processMessageSync(Context context, RemoteMessage message) {
        Log.i("UAirship", "message " + message.getData());
    }
}
