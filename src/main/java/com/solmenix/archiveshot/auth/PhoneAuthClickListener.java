/*
 * Sends a view click to one of six PhoneAuthFragment handlers, chosen by the selector fixed at
 * construction. This lets one listener class serve the submit, forgot, register, agreement,
 * privacy and SMS buttons. Selectors 0 to 4 map in that order, and every other value falls through
 * to the SMS handler.
 */
package com.solmenix.archiveshot.auth;

import android.view.View;

public final class PhoneAuthClickListener implements View.OnClickListener {

    public final PhoneAuthFragment fragment;
    public final int selector;

    public PhoneAuthClickListener(PhoneAuthFragment fragment, int selector) {
        this.selector = selector;
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        switch (selector) {
             case 0:
                fragment.onSubmitClicked(view);
                break;
            case 1:
                fragment.enterForgotMode(view);
                break;
            case 2:
                fragment.switchRegisterMode(view);
                break;
            case 3:
                fragment.launchAgreement(view);
                break;
            case 4:
                fragment.launchPrivacyPolicy(view);
                break;

            // Any selector outside 0 to 4, including a negative one, requests an SMS code.
            default:
                fragment.onGetSmsClicked(view);
                break;
        }
    }
}
