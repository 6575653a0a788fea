/*
 * Checks free memory while a recording runs. If enough memory is free, each run posts itself again
 * on the activity's handler after MEMORY_CHECK_INTERVAL. If the check fails, it shows the warning
 * view and posts a one-off task that stops recording and shows a long toast 100 ms later.
 */
package com.solmenix.archiveshot;

import android.view.View;
import android.widget.Toast;

class CameraxLowMemoryCallback implements Runnable {
    final CameraxPhotoActivity activity;

    public CameraxLowMemoryCallback(CameraxPhotoActivity activity) {
        this.activity = activity;
    }

    void stopForLowMemory() {
        activity.stopRecording();
        Toast.makeText(activity, R.string.camera_memory_low_warning, Toast.LENGTH_LONG).show();
    }

    @Override
    public void run() {
        // Returning here ends the polling loop, because nothing posts this runnable again once
        // recording has stopped.
        if (!activity.isRecording) {
            return;
        }

        if (!activity.checkAvailableMemory()) {
            activity.tvMemoryWarning.setVisibility(View.VISIBLE);
            activity.mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    stopForLowMemory();
                }
            }, 100);
        } else {
            activity.tvMemoryWarning.setVisibility(View.GONE);
            activity.mHandler.postDelayed(this, CameraxPhotoActivity.MEMORY_CHECK_INTERVAL); // 每2秒检查一次
        }
    }
}
