/*
 * Forwards an activity result to one of two activities by kind. Kind 0 treats it as a Boolean for
 * LanShareActivity, and any other kind treats it as an ActivityResult for MainActivity.
 */
package com.solmenix.archiveshot;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.appcompat.app.AppCompatActivity;

/** Merged ActivityResultCallback lambda implementations, selected by kind. */
public final class ActivityResultDispatcher implements ActivityResultCallback {
    public final int kind;
    public final AppCompatActivity activity;

    public ActivityResultDispatcher(AppCompatActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onActivityResult(Object result) {
        switch (kind) {
        case 0:
            ((LanShareActivity) activity).onWifiPermissionResult((Boolean) result); return;
        default:
            ((MainActivity) activity).handleCameraResult((ActivityResult) result); return;
        }
    }
}
