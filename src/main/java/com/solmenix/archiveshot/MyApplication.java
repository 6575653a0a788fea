package com.solmenix.archiveshot;

import android.app.Application;

/**
 * Application subclass with no custom startup work.
 */
public class MyApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
    }
}
