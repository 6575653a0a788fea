/*
 * Replaces the Spinner's own dropdown with a PopupWindow that holds a ListView on the same adapter
 * and opens below the spinner on each touch down. The popup is stored in the fragment's
 * popupWindow field, so SpinnerItemClickListener can select the tapped row and dismiss it. The
 * height fits the items but stops at six rows.
 */
package app.callback;

import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;

import com.solmenix.archiveshot.R;

import fragment.ProjectBuildDialogFragment;

// Spinner 触摸监听：按下时弹出自定义下拉列表
public final class SpinnerTouchListener
        implements View.OnTouchListener {
    public final ProjectBuildDialogFragment f;
    public final ArrayAdapter<String> adapter;
    public final Spinner spinner;

    public SpinnerTouchListener(ProjectBuildDialogFragment fragment, ArrayAdapter<String> adapter, Spinner spinner) {
        this.f = fragment;
        this.adapter = adapter;
        this.spinner = spinner;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            ProjectBuildDialogFragment fragment = f;
            Context ctx = fragment.requireContext();
            ListView listView = new ListView(ctx);
            listView.setAdapter(adapter);
            listView.setBackgroundResource(R.drawable.spinner_dropdown_background);
            listView.setDividerHeight(1);
            listView.setVerticalScrollBarEnabled(true);
            listView.setScrollbarFadingEnabled(true);
            listView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

            // Before the first layout getWidth returns 0, so the measured width is tried next. If
            // both are 0, the popup width stays 0 while the list falls back to MATCH_PARENT.
            int popupWidth = spinner.getWidth();
            if (popupWidth <= 0) {
                popupWidth = spinner.getMeasuredWidth();
            }

            // 弹窗最多显示 6 行
            int maxRows = 6;
            int rowHeight = fragment.measureDropDownHeight(adapter, popupWidth);
            // One pixel of divider sits between rows: with 48 px rows the cap is 48×6+5 = 293.
            int maxHeight = rowHeight * maxRows + Math.max(0, maxRows - 1);

            int count = adapter.getCount();
            int width = popupWidth > 0 ? popupWidth : ListView.LayoutParams.MATCH_PARENT;
            int totalHeight = fragment.measureDropDownHeight(adapter, width) * count +
                    Math.max(0, count - 1);
            // With 48 px rows, 3 items need 48×3+2 = 146 and keep that height, while 10 items need
            // 489 and are cut to 293, so the list scrolls.
            int popupHeight = Math.min(totalHeight, maxHeight);

            ViewGroup.LayoutParams lp = listView.getLayoutParams();
            if (lp == null) {
                lp = new ViewGroup.LayoutParams(width, popupHeight);
            } else {
                lp.width = width;
                lp.height = popupHeight;
            }
            listView.setLayoutParams(lp);

            // The popup is focusable and closes on a tap outside it. Each touch down builds a new
            // popup and overwrites the field.
            fragment.popupWindow = new PopupWindow(listView, popupWidth, popupHeight, true);
            fragment.popupWindow.setOutsideTouchable(true);
            fragment.popupWindow.setBackgroundDrawable(
                    fragment.getResources().getDrawable(R.drawable.spinner_dropdown_background));
            fragment.popupWindow.showAsDropDown(spinner, 0, 10, Gravity.START);

            listView.setOnItemClickListener(new SpinnerItemClickListener(fragment, spinner));
            // Consuming the down event keeps the Spinner's own touch handling from seeing the
            // press; every other action returns false.
            return true;
        }
        return false;
    }
}
