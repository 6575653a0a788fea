/*
 * Dialog button handler that maps its fixed option to an export call on TabFirstFragment; the
 * button index reported by the dialog is ignored.
 */
package app.callback;

import android.content.DialogInterface;

import fragment.TabFirstFragment;

public final class ReplaceOrSkipClickListener
        implements DialogInterface.OnClickListener {
    public final int option;
    public final TabFirstFragment f;

    public ReplaceOrSkipClickListener(TabFirstFragment fragment, int option) {
        this.option = option;
        this.f = fragment;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        TabFirstFragment fragment = this.f;
        // Options 0 and 2 call exportSelected(2); option 1 and any other value call
        // exportSelected(1).
        switch (option) {
            case 0:
                fragment.exportSelected(2);
                break;
            case 1:
                fragment.exportSelected(1);
                break;
            case 2:
                fragment.exportSelected(2);
                break;
            default:
                fragment.exportSelected(1);
                break;
        }
    }
}
