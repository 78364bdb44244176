/*
 * The content server and a cleared app state must both be in place before BoltApplication.onCreate
 * runs.
 */
package com.altero.pugpigbolt.app;

import com.altero.pugpigbolt.AppTestSupport;

/**
 * Robolectric runs this in place of BoltApplication for every test: the app starts afresh, with
 * the content stand-in running.
 */
public class TestBoltApplication extends BoltApplication {
    @Override
    public void onCreate() {
        // startContentServer starts a server only once per process, while resetApp runs for every
        // new application.
        AppTestSupport.startContentServer();
        AppTestSupport.resetApp();
        super.onCreate();
    }
}
