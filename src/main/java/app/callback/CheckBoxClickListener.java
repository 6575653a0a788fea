/*
 * Copies a tapped check box's state into the third tab list's backing row map under the key
 * checkbox.
 */
package app.callback;

import android.view.View;
import android.widget.CheckBox;

import java.util.Map;

public class CheckBoxClickListener
implements View.OnClickListener {
    public final ThirdTabAdapter adapter;

    /**
     * Fixed at bind time; ThirdTabAdapter makes a new listener on each bind, so a recycled view
     * gets its new position.
     */
    public final int position;

    public CheckBoxClickListener(ThirdTabAdapter thirdTabAdapter, int position) {
        this.adapter = thirdTabAdapter;
        this.position = position;
    }

    public void onClick(View view) {
        CheckBox checkBox = (CheckBox)view;
        ((Map)this.adapter.fragment.fileAdapter.getItem(this.position)).put("checkbox", checkBox.isChecked());
    }
}
