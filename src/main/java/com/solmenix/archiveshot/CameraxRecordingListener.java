/*
 * Receives recording start, stop and error events and updates the activity's isRecording flag on
 * the calling thread, then posts the UI work with runOnUiThread. Start locks the camera switch,
 * trim, settings, mode and menu buttons, starts the blinking indicator and starts the timer and
 * memory monitor. Stop and error undo all of that and pick the capture button icon by camera mode.
 * A stop also toasts the folder the video went to and, if an exit was requested during recording,
 * saves state, releases the preview and closes the activity.
 */
package com.solmenix.archiveshot;

import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Toast;

import i7.RecordingListener;
import app.config.AppConfig;

class CameraxRecordingListener implements RecordingListener {
    final CameraxPhotoActivity activity;

    public CameraxRecordingListener(CameraxPhotoActivity activity)
    {
        this.activity = activity;
    }

    /**
     * Undoes what handleRecordingStart set up and also clears any pending exit, so an error keeps
     * the activity open. iv_trim is enabled again only in camera mode 0.
     */
    void handleRecordingError(String message) {
        activity.stopRecordingTimer();
        activity.stopMemoryMonitor();
        activity.recordingInfoLayout.setVisibility(View.GONE);
        activity.resetRecordingInfoLayout();
        activity.v_black.setEnabled(true);
        if (activity.isExitingAfterRecording) {
            activity.isExitingAfterRecording = false;
        }
        activity.tvMemoryWarning.setVisibility(View.GONE);
        
        if (activity.cxv_preview.getCameraMode() == 0) {
            activity.iv_photo.setImageResource(R.drawable.ic_photo_mode);
        } else {
            activity.iv_photo.setImageResource(R.drawable.ic_video_record_ready);
        }
        activity.recordingIndicator.clearAnimation();
        activity.iv_switch.setEnabled(true);
        if (activity.cxv_preview.getCameraMode() == 0) {
            activity.iv_trim.setEnabled(true);
        }
        activity.camera_setting.setEnabled(true);
        activity.ivModeSwitch.setEnabled(true);
        activity.bt_menu_first.setEnabled(true);
        activity.bt_menu_sec.setEnabled(true);
        activity.bt_menu_third.setEnabled(true);

        Toast.makeText(activity, activity.getString(R.string.camera_recording_error) + message, Toast.LENGTH_LONG).show();
    }

    void handleRecordingStart() {
        activity.recordingInfoLayout.setVisibility(View.VISIBLE);
        activity.layoutRecordingInfoForRotation(activity.mCurrentOrientation);
        activity.iv_photo.setImageResource(R.drawable.ic_video_recording);
        
        activity.recordingIndicator.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.blink_animation));

        // 录制中禁止切换摄像头、相机设置和拍照
        activity.iv_switch.setEnabled(false);
        activity.iv_trim.setEnabled(false);
        activity.camera_setting.setEnabled(false);
        activity.ivModeSwitch.setEnabled(false);
        activity.bt_menu_first.setEnabled(false);
        activity.bt_menu_sec.setEnabled(false);
        activity.bt_menu_third.setEnabled(false);
        
        activity.startRecordingTimer();
        activity.startMemoryMonitor();
    }

    /**
     * Resets the UI the same way as the error path, except that isExitingAfterRecording is kept,
     * so a requested exit can run at the end.
     */
    void handleRecordingStop(String videoFolder) {
        activity.stopRecordingTimer();
        activity.stopMemoryMonitor();
        activity.recordingInfoLayout.setVisibility(View.GONE);
        activity.resetRecordingInfoLayout();
        activity.tvMemoryWarning.setVisibility(View.GONE);
        
        if (activity.cxv_preview.getCameraMode() == 0) {
            activity.iv_photo.setImageResource(R.drawable.ic_photo_mode);
        } else {
            activity.iv_photo.setImageResource(R.drawable.ic_video_record_ready);
        }
        activity.recordingIndicator.clearAnimation();
        activity.iv_switch.setEnabled(true);
        if (activity.cxv_preview.getCameraMode() == 0) {
            activity.iv_trim.setEnabled(true);
        }
        activity.camera_setting.setEnabled(true);
        activity.ivModeSwitch.setEnabled(true);
        activity.bt_menu_first.setEnabled(true);
        activity.bt_menu_sec.setEnabled(true);
        activity.bt_menu_third.setEnabled(true);

        // Shortens the path for display. With baseDir "/base" and videoFolder
        // "/base/Video/Day1/clip.mp4", the prefix cut gives "/Video/Day1/clip.mp4", the slash cut
        // gives "Video/Day1/clip.mp4" and the toast shows "Video/Day1". A path outside baseDir
        // keeps its leading slash, and a path with no slash left is shown whole.
        String displayPath = videoFolder;
        if (displayPath.startsWith(AppConfig.baseDir)) {
            displayPath = displayPath.substring(AppConfig.baseDir.length());
            if (displayPath.startsWith("/")) {
                displayPath = displayPath.substring(1);
            }
        }
        int lastSlashIndex = displayPath.lastIndexOf("/");
        String parentPath = (lastSlashIndex != -1) ? displayPath.substring(0, lastSlashIndex) : displayPath;
        Toast.makeText(activity, activity.getString(R.string.camera_video_saved) + "\n" +
                parentPath, Toast.LENGTH_LONG).show();

        // A requested exit is carried out only here, after the UI reset and toast. State is stored
        // before the preview is released and the activity finished.
        if (activity.isExitingAfterRecording) {
            activity.store_LastState();
            activity.cxv_preview.release();
            activity.finishActivity();
            activity.finish();
        }
    }


    @Override
    public void onRecordingError(String message) {
        // The flag is cleared on the callback's thread before the UI reset is posted, so the
        // memory-check runnable sees recording as stopped on its next run.
        activity.isRecording = false;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                handleRecordingError(message);
            }
        });
    }

    @Override
    public void onRecordingStart() {
        // The entitlement and the start time are handled in the callback itself, not in the posted
        // UI work.
        activity.activateRewardedEntitlementForCapture();
        activity.isRecording = true;
        activity.recordingStartTime = System.currentTimeMillis();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                handleRecordingStart();
            }
        });
    }

    @Override
    public void onRecordingStop(String videoFolder) {
        activity.isRecording = false;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                handleRecordingStop(videoFolder);
            }
        });
    }
}
