/*
 * Click handler that dismisses its dialog; the kind passed to the constructor is not kept.
 */
package archive;

import android.app.Dialog;
import android.view.View;

// Closes the dialog it belongs to.
public final class DismissClickListener implements View.OnClickListener {
    public final Dialog dialog;

    public DismissClickListener(Dialog dialog, int kind) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        dialog.dismiss();
    }
}
