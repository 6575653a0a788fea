/*
 * Posts one of two MainActivity start-up steps by kind. Kind 0 requests the camera permission, and
 * any other kind may start an automatic update check.
 */
package com.solmenix.archiveshot;

import android.Manifest;

import androidx.core.app.ActivityCompat;

/** Merged no-arg Runnable lambda implementations of MainActivity, selected by kind. */
public final class MainActivityRunnable implements Runnable {
    public final int kind;
    public final MainActivity activity;

    public MainActivityRunnable(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (kind) {
        case 0:
            // The request code is passed back with the permission result so MainActivity can match
            // it to this request.
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, MainActivity.REQUEST_CAMERA_PERMISSION); return;
        default:
            activity.maybeStartAutoUpdateCheck(); return;
        }
    }
}
