package com.altero.pugpigbolt.android;

import android.content.Context;

/**
 * Shares content with other apps. Files are handed out through the FileProvider of the given
 * authority.
 */
public class Share {
    private final Context context;
    private final String authority;

    public Share(Context context, String authority) {
        this.context = context;
        this.authority = authority;
    }
}
