/*
 * Shows a title-less dialog asking for a name, prefilled with defaultName and carrying a hint, and
 * hands the confirmed text to an OnNameConfirmListener. Each show call builds a new Dialog; the
 * confirm button's DialogClickListener (kind 0) reads this object's public context and callback,
 * trims the input and keeps the dialog open on empty text.
 */
package app.archive;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.solmenix.archiveshot.R;

import archive.DismissClickListener;

public final class NameInputDialog  {
    public final Context context;
    public final OnNameConfirmListener callback;

    public NameInputDialog(Context context, OnNameConfirmListener callback) {
        this.context = context;
        this.callback = callback;
    }

    public void show(String title, String defaultName, String hint) {
        Context context = this.context;
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_name, null);
        dialog.setContentView(view);

        TextView tvTitle = view.findViewById(R.id.tv_dialog_title);
        EditText etName = view.findViewById(R.id.et_name);
        TextView btnCancel = view.findViewById(R.id.btn_dialog_cancel);
        TextView btnConfirm = view.findViewById(R.id.btn_dialog_confirm);

        tvTitle.setText(title);
        etName.setText(defaultName);
        etName.setHint(hint);

        ThemeUtils.styleChip(context, btnCancel, -1052684, -10066330);
        ThemeUtils.styleThemedChip(btnConfirm, context);

        // Cancel is given only the dialog, not the callback.
        btnCancel.setOnClickListener(new DismissClickListener(dialog, 0));
        btnConfirm.setOnClickListener(new DialogClickListener(this, etName, dialog, 0));
        ThemeUtils.setDialogWindow(context, dialog.getWindow());
        // Lets the back key cancel the dialog, which does not reach the callback.
        dialog.setCancelable(true);
        dialog.show();
    }
}
