package auth;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.Observer;

import com.solmenix.archiveshot.MainActivity;
import com.solmenix.archiveshot.R;

import app.gallery.FileListAdapter;
import bus.LiveDataBus;
import fragment.AccountFragment;
import fragment.TabFirstFragment;

/**
 * 按 {@code kind} 分派的 LiveData 观察者：0 为会话被踢弹窗，1 为账号页刷新，其余为文件列表页刷新。
 */
public final class AuthKickedObserver implements Observer {
    public final int kind;
    public final Object target;

    public AuthKickedObserver(Object obj, int i) {
        this.kind = i;
        this.target = obj;
    }

    @Override
    public final void onChanged(Object obj) {
        int i = this.kind;
        Object obj2 = this.target;
        switch (i) {
            case 0:
                MainActivity mainActivity = (MainActivity) obj2;
                Boolean bool2 = (Boolean) obj;
                // Repeated TRUE values show at most one dialog, because the process-wide flag
                // blocks a second one. Nothing is shown while the activity is finishing.
                if (Boolean.TRUE.equals(bool2) && !mainActivity.isFinishing() && !SessionState.kickedDialogShowing) {
                    // The flag is set before the dialog is built. Only the dismiss listener
                    // attached below clears it, so the next kick can show again only after a
                    // dismissal.
                    SessionState.kickedDialogShowing = true;
                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mainActivity);
                    dialogBuilder.setTitle(R.string.auth_session_kicked_title);
                    dialogBuilder.setMessage(R.string.auth_session_kicked_message);
                    dialogBuilder.setPositiveButton(R.string.auth_session_kicked_ok, new DismissClickListener());
                    DismissResetListener dismissResetListener = new DismissResetListener();
                    dialogBuilder.setOnDismissListener(dismissResetListener);
                    dialogBuilder.setCancelable(true);
                    AlertDialog alertDialog = dialogBuilder.create();
                    alertDialog.setOnShowListener(new ShowButtonListener(alertDialog, mainActivity));
                    alertDialog.show();
                    return;
                }
                return;
            case 1:
                AccountFragment accountFragment = (AccountFragment) obj2;
                Boolean bool3 = (Boolean) obj;
                accountFragment.getClass();
                // Only TRUE triggers a refresh; FALSE or null is ignored.
                if (Boolean.TRUE.equals(bool3)) {
                    accountFragment.refreshAuthStatus();
                    accountFragment.refreshPhotoQuotaHint();
                    accountFragment.updateRemoveAdsButton();
                    return;
                }
                return;
            default:
                TabFirstFragment tabFirstFragment = (TabFirstFragment) obj2;
                Boolean bool4 = (Boolean) obj;
                // Only TRUE continues; FALSE or null returns without touching the footer or
                // posting the event.
                if (!Boolean.TRUE.equals(bool4)) {
                    return;
                }
                FileListAdapter fileListAdapter = tabFirstFragment.fileAdapter;
                if (fileListAdapter != null && fileListAdapter.hasFooter) {
                    // The footer position equals the list size in differ.f, one past the last
                    // item. For example, 10 items put the footer at position 10.
                    fileListAdapter.notifyItemChanged(fileListAdapter.differ.getCurrentList().size(), "payload_footer_hint");
                }
                // The event is posted even when there is no adapter or footer.
                LiveDataBus.INSTANCE.with("REWARDED_AD_CREDIT_CHANGED").post(Boolean.FALSE);
                return;
        }
    }
}
