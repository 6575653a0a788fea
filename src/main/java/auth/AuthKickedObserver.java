/*
 * Reacts to a Boolean LiveData value in one of three ways, picked by kind, against the target
 * object given at construction. For kind 0 it shows the session-kicked dialog on MainActivity and
 * sets SessionState.kickedDialogShowing, which DismissResetListener clears when the dialog closes,
 * so only one dialog exists at a time. For kind 1 it refreshes three parts of the account page.
 * For any other kind it redraws the file list footer and then posts FALSE back on the credit
 * channel.
 */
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
    /**
     * Selects the branch in onChanged and so fixes which type target must have, because each
     * branch casts it without checking.
     */
    public final int kind;
    public final Object target;

    public AuthKickedObserver(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onChanged(Object value) {
        Object target = this.target;
        switch (this.kind) {
            case 0:
                MainActivity mainActivity = (MainActivity) target;
                // Boolean.TRUE.equals treats a null value the same as FALSE, so a null post does
                // nothing in any branch.
                Boolean kicked = (Boolean) value;
                // The flag is tested and then set before the dialog is built, so a second TRUE
                // arriving while a dialog is open is ignored. A finishing activity gets no dialog.
                if (Boolean.TRUE.equals(kicked) && !mainActivity.isFinishing() && !SessionState.kickedDialogShowing) {
                    SessionState.kickedDialogShowing = true;
                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mainActivity);
                    dialogBuilder.setTitle(R.string.auth_session_kicked_title);
                    dialogBuilder.setMessage(R.string.auth_session_kicked_message);
                    dialogBuilder.setPositiveButton(R.string.auth_session_kicked_ok, new DismissClickListener());
                    // Runs for both the OK button and a cancel, since the dialog is cancelable.
                    // This reopens the flag for the next kick.
                    dialogBuilder.setOnDismissListener(new DismissResetListener());
                    dialogBuilder.setCancelable(true);
                    AlertDialog alertDialog = dialogBuilder.create();
                    // The positive button can only be styled once the dialog is shown, so
                    // ShowButtonListener does that work on show.
                    alertDialog.setOnShowListener(new ShowButtonListener(alertDialog, mainActivity));
                    alertDialog.show();
                    return;
                }
                return;
            case 1:
                AccountFragment accountFragment = (AccountFragment) target;
                Boolean sessionKicked = (Boolean) value;
                if (Boolean.TRUE.equals(sessionKicked)) {
                    accountFragment.refreshAuthStatus();
                    accountFragment.refreshPhotoQuotaHint();
                    accountFragment.updateRemoveAdsButton();
                    return;
                }
                return;
            default:
                TabFirstFragment tabFirstFragment = (TabFirstFragment) target;
                Boolean creditChanged = (Boolean) value;
                if (!Boolean.TRUE.equals(creditChanged)) {
                    return;
                }
                FileListAdapter fileListAdapter = tabFirstFragment.fileAdapter;
                if (fileListAdapter != null && fileListAdapter.hasFooter) {
                    // The footer position equals the current list size, one past the last
                    // item. For example, 10 items put the footer at position 10.
                    fileListAdapter.notifyItemChanged(fileListAdapter.differ.getCurrentList().size(), "payload_footer_hint");
                }
                // Resets the channel after handling. A later delivery of this FALSE stops at the
                // TRUE check above.
                LiveDataBus.INSTANCE.with("REWARDED_AD_CREDIT_CHANGED").post(Boolean.FALSE);
                return;
        }
    }
}
