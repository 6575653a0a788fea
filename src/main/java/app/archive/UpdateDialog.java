/*
 * Builds and shows a titleless update dialog from an AppUpdateInfo and hides the version line when
 * no name is given. Its button is wired to UpdateDismissListener, which may record the version as
 * dismissed before closing the dialog.
 */
package app.archive;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.solmenix.archiveshot.R;

// 应用更新弹窗
public abstract class UpdateDialog {

    public static void showUpdateDialog(Context context, AppUpdateInfo info, boolean isVersionSaved) {
        // A null context or info shows nothing.
        if (context == null || info == null) {
            return;
        }

        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View v = LayoutInflater.from(context).inflate(R.layout.dialog_app_update, null);
        dialog.setContentView(v);

        TextView tvTitle = v.findViewById(R.id.tv_dialog_title);
        TextView tvVersion = v.findViewById(R.id.tv_dialog_version);
        TextView tvNotes = v.findViewById(R.id.tv_release_notes);
        TextView btnOk = v.findViewById(R.id.btn_dialog_ok);

        tvTitle.setText(R.string.app_update_title);
        if (!TextUtils.isEmpty(info.versionName)) {
            tvVersion.setVisibility(View.VISIBLE);
            tvVersion.setText(info.versionName);
        } else {
            tvVersion.setVisibility(View.GONE);
        }

        // Null or empty notes clear the text view.
        tvNotes.setText(TextUtils.isEmpty(info.releaseNotes) ? "" : info.releaseNotes);

        // The button color follows the current theme index.
        ThemeUtils.styleThemedChip(btnOk, context);
        btnOk.setText(R.string.app_update_got_it);

        btnOk.setOnClickListener(new UpdateDismissListener(isVersionSaved, context, info, dialog));

        ThemeUtils.setDialogWindow(context, dialog.getWindow());

        // Cancelling with the back key closes the dialog without running the button's click
        // handler, so no dismissed version is stored.
        dialog.setCancelable(true);
        dialog.show();
    }
}
