/*
 * Reads connectivity, Data Saver status and orientation from system services on every call.
 * Nothing is cached, so each answer reflects the moment it is asked. isConnected is simply
 * getConnectivityState being anything but Offline.
 */
package com.altero.pugpigbolt.android;

import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

/**
 * Network and screen state, as analytics and the downloader need them.
 */
public class Device {
    public enum ConnectivityState { Offline, Wifi, Cellular, Other }

    public enum OrientationState { Portrait, Landscape }

    private final Context context;

    public Device(Context context) {
        this.context = context;
    }

    private ConnectivityManager connectivityManager() {
        return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public boolean isConnected() {
        return getConnectivityState() != ConnectivityState.Offline;
    }

    public ConnectivityState getConnectivityState() {
        NetworkInfo info = connectivityManager().getActiveNetworkInfo();
        // No active network, or one that is not yet connected, counts as Offline.
        if (info == null || !info.isConnected()) {
            return ConnectivityState.Offline;
        }
        // Only Wi-Fi and mobile are told apart; other network types, such as Ethernet or VPN, fall
        // to Other.
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI: return ConnectivityState.Wifi;
            case ConnectivityManager.TYPE_MOBILE: return ConnectivityState.Cellular;
            default: return ConnectivityState.Other;
        }
    }

    /** Data Saver exists from Android 7 on. */
    public boolean isDataSaverActive() {
        // The version test comes first, so getRestrictBackgroundStatus, which exists only from API
        // 24, is never called on older versions, and those versions report false.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && connectivityManager().getRestrictBackgroundStatus() == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED;
    }

    public OrientationState getOrientationState() {
        // Any orientation value other than landscape, including undefined, reports Portrait.
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                ? OrientationState.Landscape : OrientationState.Portrait;
    }
}
