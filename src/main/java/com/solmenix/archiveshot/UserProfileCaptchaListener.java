package com.solmenix.archiveshot;

import android.widget.Button;

import com.solmenix.archiveshot.auth.SliderCaptchaDialogFragment;

/** Holder for the UserProfileActivity OnCaptchaPassedListener lambda. */
public final class UserProfileCaptchaListener implements SliderCaptchaDialogFragment.OnCaptchaPassedListener {
    public final UserProfileActivity activity;
    public final Button button;

    public UserProfileCaptchaListener(UserProfileActivity activity, Button button) {
        this.activity = activity;
        this.button = button;
    }

    /**
     * Called once the captcha passes; it hands the token and the button to the activity.
     */
    @Override
    public final void onCaptchaPassed(String token) {
        activity.requestPhoneVerifyCode(token, this.button);
    }
}
