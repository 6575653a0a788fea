package com.solmenix.archiveshot;

import camera.CameraEventListener;
import camera.ShutterListener;

/** Implements ShutterListener and CameraEventListener for CameraxPhotoActivity. */
public final class CameraxPhotoCallbacks implements ShutterListener, CameraEventListener {
    /** Holds the activity so both listener interfaces can forward into it. */
    public final CameraxPhotoActivity activity;

    public CameraxPhotoCallbacks(CameraxPhotoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onShutter() {
        activity.playShutterSound();
    }

    @Override
    public void onCameraEvent(String message) {
        activity.postCaptureResult(message);
    }
}
