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
     * Called once the captcha passes; it forwards the token with the button first, then the
     * activity.
     */
    @Override
    public final void onCaptchaPassed(String token) {
        activity.requestPhoneVerifyCode(token, this.button);
    }
}
