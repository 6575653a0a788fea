/*
 * On a long press, opens MainActivity's remove-ads purchase dialog and passes the fragment's
 * refreshList as the callback. When the fragment has no activity, nothing is shown. The press is
 * consumed either way.
 */
package app.callback;

import android.view.View;

import com.solmenix.archiveshot.MainActivity;

import fragment.TabFirstFragment;

    /** 长按打开去广告购买弹窗 */
    public final class RemoveAdsLongClickListener implements View.OnLongClickListener {
        public final TabFirstFragment f;

        public RemoveAdsLongClickListener(TabFirstFragment fragment) {
            this.f = fragment;
        }

        @Override
        public final boolean onLongClick(View v) {
            MainActivity activity = (MainActivity) f.getActivity();
            if (activity != null) {
                activity.showRemoveAdsPurchaseDialog(f.requireActivity(),
                        f::refreshList);
            }
            return true;
        }
    }
