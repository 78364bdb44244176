/*
 * Runs once per process before any activity and passes App the application and the FileProvider
 * authority. For example, package a.b gives the authority "a.b.fileprovider".
 */
package com.altero.pugpigbolt.app;

import android.app.Application;

import com.altero.pugpigbolt.App;

/**
 * Starts the app when the process starts. The authority is that of the FileProvider that the
 * manifest declares, through which files are shared.
 */
public class BoltApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        App.INSTANCE.init(this, getPackageName() + ".fileprovider");
    }
}
