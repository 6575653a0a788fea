package com.solmenix.archiveshot.auth;

import android.view.View;

/**
 * One class serves several buttons, and selector chooses which static handler on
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
        int selector = this.selector;
        AccountPasswordAuthFragment fragment = this.fragment;

        switch (selector) {
             case 0:
                AccountPasswordAuthFragment.forwardSubmitButtonClick(fragment, view);
                break;
            case 1:
                AccountPasswordAuthFragment.forwardForgotEntryClick(fragment, view);
                break;
            case 2:
                AccountPasswordAuthFragment.forwardToggleModeClick(fragment, view);
                break;
            case 3:
                AccountPasswordAuthFragment.forwardAgreementClick(fragment, view);
                break;
            case 4:
                AccountPasswordAuthFragment.forwardPrivacyClick(fragment, view);
                break;

            // Every selector other than 0 to 4, including negative values, goes to the get-SMS
            // handler.
            default:
                AccountPasswordAuthFragment.forwardGetSmsButtonClick(fragment, view);
                break;
        }
    }
}
