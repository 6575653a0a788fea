package com.solmenix.archiveshot;

import android.view.View;

/** Merged View.OnClickListener lambda implementations of CameraxPhotoActivity, selected by kind. */
public final class CameraxPhotoClickListener implements View.OnClickListener {
    public final int kind;
    public final CameraxPhotoActivity activity;

    public CameraxPhotoClickListener(CameraxPhotoActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        // Kinds other than 0 and 1 toggle photo/video mode, so an unknown value is not ignored.
        switch (kind) {
        case 0:
            activity.handleCaptureButtonClick(); return;
        case 1:
            activity.switchCameraFacing(); return;
        default:
            activity.toggleCaptureMode(); return;
        }
    }
}
