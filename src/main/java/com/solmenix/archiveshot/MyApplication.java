/*
 * Keeps a static reference to the running Application object in app, set when the application is
 * created.
 */
package com.solmenix.archiveshot;

import android.app.Application;

public class MyApplication extends Application {
    public static MyApplication app;

    @Override
    public void onCreate() {
        super.onCreate();
        app = this;
    }
}
