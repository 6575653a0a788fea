/*
 * Handles dialog button presses for two auth fragments. Selector 0 casts the stored fragment to
 * AccountPasswordAuthFragment and passes it the dialog and button. Any other selector casts it to
 * PhoneAuthFragment and switches that fragment to register mode. Each selector must be paired with
 * the matching fragment type, or the cast throws ClassCastException.
 */
package com.solmenix.archiveshot.auth;

import android.content.DialogInterface;

import androidx.fragment.app.Fragment;

public final class AuthDialogClickListener implements DialogInterface.OnClickListener {

    public final Fragment fragment;
    public final int selector;

    public AuthDialogClickListener(Fragment fragment, int selector) {
        this.selector = selector;
        this.fragment = fragment;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (selector) {

            case 0:
                ((AccountPasswordAuthFragment) fragment).onGoRegisterConfirmed(dialog, which);
                break;

            // The mode is assigned before applyModeUi so that the refreshed UI reflects register
            // mode.
            default:
                ((PhoneAuthFragment) fragment).mode = PhoneAuthFragment.MODE_REGISTER;
                ((PhoneAuthFragment) fragment).applyModeUi();
                break;
        }
    }
}
