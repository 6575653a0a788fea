package app.archive;

import android.view.View;

// Refreshes the rewarded-ad entry after a reward.
public interface ActionCallback {
    /**
     * Implementations get the view to rebind once a reward arrives.
     */
    void bindRewardedView(View view);
}
