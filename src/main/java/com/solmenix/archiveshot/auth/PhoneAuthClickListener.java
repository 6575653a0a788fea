package com.solmenix.archiveshot.auth;

import android.view.View;

/**
 * Same selector layout as AccountPasswordClickListener, with 0 to 4 mapped to fixed
 * PhoneAuthFragment handlers.
 */
public final class PhoneAuthClickListener implements View.OnClickListener {

    public final PhoneAuthFragment fragment;
    public final int selector;

    public PhoneAuthClickListener(PhoneAuthFragment fragment, int selector) {
        this.selector = selector;
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        int selector = this.selector;
        PhoneAuthFragment fragment = this.fragment;

        switch (selector) {
             case 0:
                PhoneAuthFragment.handleSubmitButtonClick(fragment, view);
                break;
            case 1:
                PhoneAuthFragment.handleForgotPasswordClick(fragment, view);
                break;
            case 2:
                PhoneAuthFragment.handleToggleModeClick(fragment, view);
                break;
            case 3:
                PhoneAuthFragment.handleAgreementClick(fragment, view);
                break;
            case 4:
                PhoneAuthFragment.handlePrivacyClick(fragment, view);
                break;

            // Any selector outside 0 to 4 goes to the get-SMS handler, so a mistyped selector is
            // not reported.
            default:
                PhoneAuthFragment.handleGetSmsButtonClick(fragment, view);
                break;
        }
    }
}
