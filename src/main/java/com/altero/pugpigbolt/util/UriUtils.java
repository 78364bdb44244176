/*
 * Builds the intent that opens a link in another app.
 */
package com.altero.pugpigbolt.util;

import android.content.Intent;
import android.net.Uri;

public class UriUtils {
    /**
     * A view intent that opens the link in another app. forceExternal marks links that must not
     * come back to this app (files such as PDFs), so the chooser is shown.
     */
    public static Intent getLaunchUriIntent(Uri uri, boolean forceExternal) {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // NEW_TASK lets the intent be started from a context that is not an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (forceExternal) {
            intent = Intent.createChooser(intent, null);
            // The chooser is a new intent, so the flag is set again on it; the first flag stays
            // only on the wrapped intent.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }
}
