package auth;

import android.content.DialogInterface;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import com.solmenix.archiveshot.MainActivity;

import app.archive.ThemeUtils;

/**
 * Styles the positive button of an AlertDialog when the dialog appears, with the stored activity
 * as the styling context.
 */
public final class ShowButtonListener implements DialogInterface.OnShowListener {
    public final AlertDialog dialog;
    public final MainActivity activity;

    public ShowButtonListener(AlertDialog alertDialog, MainActivity mainActivity) {
        this.dialog = alertDialog;
        this.activity = mainActivity;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        // The button comes from the stored dialog, not from the interface passed in. The null
        // check skips styling if the dialog has no positive button.
        Button positiveButton = this.dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        if (positiveButton != null) {
            ThemeUtils.styleThemedChip(positiveButton, this.activity);
        }
    }
}
