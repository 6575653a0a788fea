/*
 * Clears the one-dialog flag whenever the session-kicked dialog closes.
 */
package auth;

import android.content.DialogInterface;

public final class DismissResetListener implements DialogInterface.OnDismissListener {
    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        SessionState.kickedDialogShowing = false;
    }
}
