/*
 * While the third tab is in selection mode, a tap on a row's icon or body toggles its check box;
 * outside that mode the tap does nothing.
 */
package app.callback;

import android.view.View;
import android.widget.CheckBox;

public class RowClickListener
implements View.OnClickListener {
    public final ThirdTabAdapter adapter;
    public final CheckBox checkBox;

    public RowClickListener(ThirdTabAdapter thirdTabAdapter, CheckBox checkBox, int source) {
        this.adapter = thirdTabAdapter;
        this.checkBox = checkBox;
    }

    public void onClick(View view) {
        if (this.adapter.fragment.selectMode.booleanValue()) {
            // toggle fires the check box's checked-change listener but not its click listener.
            this.checkBox.toggle();
        }
    }
}
