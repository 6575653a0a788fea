/*
 * Handles a tap on a row of the custom spinner popup: it selects that position in the Spinner and
 * closes the fragment's popup.
 */
package app.callback;

import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import fragment.ProjectBuildDialogFragment;

// Spinner 下拉项点击：选中该项并关闭弹窗
public final class SpinnerItemClickListener
        implements AdapterView.OnItemClickListener {
    public final ProjectBuildDialogFragment fragment;
    public final Spinner spinner;

    public SpinnerItemClickListener(ProjectBuildDialogFragment fragment, Spinner spinner) {
        this.fragment = fragment;
        this.spinner = spinner;
    }

    @Override
    public final void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        spinner.setSelection(position);
        // The popup is reached through the fragment's field, which SpinnerTouchListener replaces
        // on each touch down, so it is null-checked before dismissing.
        if (fragment.popupWindow != null) {
            fragment.popupWindow.dismiss();
        }
    }
}
