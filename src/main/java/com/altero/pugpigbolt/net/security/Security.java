package com.altero.pugpigbolt.net.security;

import android.os.Handler;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.altero.pugpigbolt.android.AppBroadcastReceiver;

/**
 * The start waits for SecurityChecked before it touches the network. This build makes no check
 * of its own, so it reports at once: on the main thread, after the caller has registered for it.
 */
public class Security {
    public Security(final LocalBroadcastManager localBroadcastManager) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AppBroadcastReceiver.sendBroadcast(localBroadcastManager, AppBroadcastReceiver.Action.SecurityChecked, null);
            }
        });
    }
}
