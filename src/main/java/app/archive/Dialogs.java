/*
 * Builds two kinds of untitled dialog from layout resources and shows them at once. The confirm
 * dialog fills in a title, a message and two button labels, styles both buttons through
 * ThemeUtils, and attaches click handlers that receive the dialog and the caller's
 * ConfirmListener. It returns nothing, so the caller learns of a choice only through that
 * listener. The progress dialog shows a single message, cannot be cancelled, and is returned so
 * the caller can dismiss it when its work ends.
 */
package app.archive;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.solmenix.archiveshot.R;

import app.gallery.PathClickListener;
import archive.DismissClickListener;

/**
 * 业务无关的 UI 弹层构建器：确认框、进度框等
 */
public abstract class Dialogs {

    public static void showConfirmDialog(Context context, String title, String message,
                                         String confirmText, String cancelText,
                                         final ConfirmListener listener) {
        final Dialog dialog = new Dialog(context);
        // Must run before setContentView, because Android accepts window feature requests only
        // before content is added.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        View contentView = LayoutInflater.from(context).inflate(R.layout.dialog_confirm_message, null);
        dialog.setContentView(contentView);

        TextView tvDialogTitle  = contentView.findViewById(R.id.tv_dialog_title);
        TextView tvDialogMessage = contentView.findViewById(R.id.tv_dialog_message);
        TextView btnDialogCancel = contentView.findViewById(R.id.btn_dialog_cancel);
        TextView btnDialogConfirm = contentView.findViewById(R.id.btn_dialog_confirm);

        tvDialogTitle.setText(title);
        tvDialogMessage.setText(message);
        btnDialogCancel.setText(cancelText);
        btnDialogConfirm.setText(confirmText);

        // The cancel button gets fixed integer style arguments and the confirm button gets the
        // themed chip style, so the two buttons look different.
        ThemeUtils.styleChip(context, btnDialogCancel, -1052684, -10066330);
        ThemeUtils.styleThemedChip(btnDialogConfirm, context);

        btnDialogCancel.setOnClickListener(new DismissClickListener(dialog, 1));
        btnDialogConfirm.setOnClickListener(new PathClickListener(1, listener, dialog));

        Window window = dialog.getWindow();
        ThemeUtils.setDialogWindow(context, window);
        dialog.setCancelable(true);
        dialog.show();
    }

    public static Dialog showProgressDialog(Context context, String message) {
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Only the title text is filled in. Any progress views in this layout are left for the
        // caller to find and update.
        View contentView = LayoutInflater.from(context).inflate(R.layout.image_moving_dialog, null);
        dialog.setContentView(contentView);

        TextView tvProgressTitle = contentView.findViewById(R.id.tv_progress_title);
        tvProgressTitle.setText(message);

        Window window = dialog.getWindow();
        ThemeUtils.setDialogWindow(context, window);

        // The back key cannot close this dialog, so only code that holds the returned Dialog can
        // dismiss it.
        dialog.setCancelable(false);
        dialog.show();
        return dialog;
    }
}
