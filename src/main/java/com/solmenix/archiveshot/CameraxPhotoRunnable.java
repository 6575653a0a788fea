/*
 * Runs one of four CameraxPhotoActivity steps chosen by kind, for code that must post a
 * no-argument task.
 */
package com.solmenix.archiveshot;

/** Merged no-arg Runnable lambda implementations of CameraxPhotoActivity, selected by kind. */
public final class CameraxPhotoRunnable implements Runnable {
    public final int kind;
    public final CameraxPhotoActivity activity;

    public CameraxPhotoRunnable(CameraxPhotoActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (kind) {
        case 0:
            activity.reEnableCaptureButton(); return;
        case 1:
            activity.applyFlashSetting(); return;
        case 2:
            activity.initCamera(); return;
        default:
            // Any kind above 2 releases the preview directly through the activity's cxv_preview
            // field rather than through an activity method.
            activity.cxv_preview.release(); return;
        }
    }
}
