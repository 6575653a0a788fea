/*
 * Runs one of several account-screen actions chosen by an integer code, so one Runnable class
 * serves as background task, UI-thread callback and purchase callback. Code 0 fetches the latest
 * version and hands the result to the fragment on the UI thread; on any exception it schedules a
 * code-2 instance of this class, which shows a failure toast. Code 1 refreshes the fragment's
 * status views, and any code other than 0, 1 or 2 hides the remove-ads button.
 */
package app.callback;

import android.view.View;
import android.widget.Toast;

import com.solmenix.archiveshot.R;

import app.archive.AppUpdateInfo;
import app.archive.UpdateChecker;

import fragment.AccountFragment;

public class AccountActionRunnable implements Runnable {

    public final AccountFragment fragment;
    public final int action;

    public AccountActionRunnable(AccountFragment fragment, int action) {
        this.fragment = fragment;
        this.action = action;
    }

    @Override
    public void run() {
        switch (action) {
            case 0:
                // 检查更新
                try {
                    AppUpdateInfo info = UpdateChecker.fetchLatestVersion();
                    // A null activity means the fragment is detached, so the result is dropped
                    // instead of posted.
                    if (fragment.getActivity() != null) {
                        fragment.getActivity().runOnUiThread(() -> fragment.onUpdateCheckResult(info));
                    }
                } catch (Exception e) {
                    if (fragment.getActivity() != null) {
                        // The error path reuses this class with code 2 so the toast is shown on
                        // the UI thread.
                        fragment.getActivity().runOnUiThread(new AccountActionRunnable(fragment, 2));
                    }
                }
                break;
            case 1:
                // 刷新状态
                fragment.refreshAuthStatus();
                fragment.refreshPhotoQuotaHint();
                fragment.updateRemoveAdsButton();
                break;
            case 2:
                // 显示更新检查错误
                if (fragment.isAdded() && fragment.getContext() != null) {
                    // The isAdded and context check comes first because requireContext throws when
                    // the fragment is not attached, which can happen between the post and its run.
                    Toast.makeText(fragment.requireContext(), R.string.app_update_check_failed, Toast.LENGTH_SHORT).show();
                }
                break;
            // Reached by code 3, which AccountClickListener passes as the callback of the
            // remove-ads purchase dialog.
            default:
                // 隐藏去广告按钮
                if (fragment.btn_remove_ads != null) {
                    fragment.btn_remove_ads.setVisibility(View.GONE);
                }
                break;
        }
    }
}
