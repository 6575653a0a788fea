/*
 * Sends a button click to one of six handlers on AccountPasswordAuthFragment, chosen by the
 * selector fixed at construction. Values 0 to 4 each map to a named handler, and every other value
 * requests an SMS code. The same selector always goes to the same handler.
 */
package com.solmenix.archiveshot.auth;

import android.view.View;

/**
 * One class serves several buttons, and selector chooses which handler on
 * AccountPasswordAuthFragment the click goes to.
 */
public final class AccountPasswordClickListener implements View.OnClickListener {

    public final AccountPasswordAuthFragment fragment;
    public final int selector;

    public AccountPasswordClickListener(AccountPasswordAuthFragment fragment, int selector) {
        this.selector = selector;
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        switch (selector) {
             case 0:
                fragment.handleSubmitClick(view);
                break;
            case 1:
                fragment.selectForgotMode(view);
                break;
            case 2:
                fragment.toggleRegisterMode(view);
                break;
            case 3:
                fragment.openAgreement(view);
                break;
            case 4:
                fragment.openPrivacyPolicy(view);
                break;

            // Any selector outside 0 to 4, including a negative one, ends up here, so an
            // unexpected value triggers an SMS request rather than being ignored.
            default:
                fragment.handleGetSmsClick(view);
                break;
        }
    }
}
