package com.solmenix.archiveshot;

import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

// 按 action 把点击分发给 AuthActivity 或 FeedbackActivity
public final class ActivityClickListener implements View.OnClickListener {
    /**
     * 0 is AuthActivity's back arrow, every other value FeedbackActivity's; each presses back on
     * the given activity.
     */
    public final int action;
    public final AppCompatActivity activity;

    public ActivityClickListener(AppCompatActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (action) {
            case 0:
                activity.getOnBackPressedDispatcher().onBackPressed();
                break;
            default:
                activity.getOnBackPressedDispatcher().onBackPressed();
                break;
        }
    }
}
