/*
 * Asks the Dalvik runtime for an 8 MB minimum heap (1024 * 1024 * 8 bytes) as the application
 * starts.
 */
package com.eltera.opengesturepro2.mobile.android;

import android.app.Application;

import dalvik.system.VMRuntime;

public class LauncherApplication extends Application {
    @Override
    public void onCreate() {
        VMRuntime.getRuntime().setMinimumHeapSize(1024 * 1024 * 8);
        super.onCreate();
    }
}
