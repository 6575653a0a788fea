/*
 * Shows a titleless dialog with a spinner of caller-supplied names and cancel and confirm chips,
 * tied to the "project" folder under the storage root. The names must arrive as the string-list
 * argument "spinnerItems", and one adapter backs both the spinner's closed row and its dropdown
 * rows. Touches on the spinner go to a SpinnerTouchListener holding this fragment, and
 * measureDropDownHeight gives a row height for sizing a dropdown. Confirm is delegated to
 * DialogClickListener with the view and spinner, cancel just dismisses, and window styling is
 * applied in onStart.
 */
package fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.solmenix.archiveshot.R;

import app.archive.DialogClickListener;
import app.archive.FileArchiveManager;
import app.archive.ThemeUtils;

import java.io.File;
import java.util.ArrayList;

import app.callback.SpinnerTouchListener;

public class ProjectBuildDialogFragment extends DialogFragment {
    /**
     * This is set on every onCreateView to the "project" folder under the storage root, and is
     * null before the view is built.
     */
    public File projectDir;
    /**
     * It is public so code outside this class can hold a popup here; this class never assigns it.
     */
    public PopupWindow popupWindow;

    /**
     * Returns the pixel height of one dropdown row by laying out the adapter's first row. The
     * fallback is 44dp converted to pixels, used for an empty adapter or a row that measures 0.
     * For example, at density 2.0 the fallback is 88 px.
     */
    public int measureDropDownHeight(ArrayAdapter<String> adapter, int popupWidthPx) {
        int height = (int) (44 * getResources().getDisplayMetrics().density);
        if (adapter.getCount() == 0) return height;

        DisplayMetrics dm = getResources().getDisplayMetrics();
        // A non-positive width means the popup width is unknown, so 78% of the screen width is
        // used instead. On a 1080 px wide screen that is (int) 842.4 = 842 px.
        int width = popupWidthPx > 0 ? popupWidthPx : (int) (dm.widthPixels * 0.78f);
        View itemView = adapter.getDropDownView(0, null, null);
        // An exact width with unspecified height lets the row wrap its text at that width and
        // report its natural height. Only row 0 is measured, so every row is taken to be that
        // tall.
        itemView.measure(
                    View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        );
        int measured = itemView.getMeasuredHeight();
        return measured > 0 ? measured : height;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, 0); // 设置无标题样式
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState
    ) {
        // 加载 Dialog 布局
        View view = inflater.inflate(R.layout.project_build_dialog_layout, container, false);
        // getArguments() must be non-null and must hold this key, because the returned list
        // becomes the adapter's backing data.
        ArrayList<String> items = getArguments().getStringArrayList("spinnerItems");
        projectDir = new File(FileArchiveManager.getStorageRoot(getContext()), "project");

        Spinner spinner = view.findViewById(R.id.project_build_dialog_spinner);
        // 使用自定义适配器
        ArrayAdapter<String> adapter = new ArrayAdapter<>(
                getContext(),
                R.layout.custom_spinner_item,
                items
        );
        // The dropdown uses the same row layout as the closed spinner, so the row measured by
        // measureDropDownHeight matches the rows actually shown.
        adapter.setDropDownViewResource(R.layout.custom_spinner_item);
        spinner.setAdapter(adapter);

        // The touch listener receives the adapter and the spinner together with this fragment.
        spinner.setOnTouchListener(new SpinnerTouchListener(this, adapter, spinner));

        TextView cancelButton = view.findViewById(R.id.project_build_dialog_cancelButton);
        TextView doneButton = view.findViewById(R.id.project_build_dialog_okButton);
        ThemeUtils.styleChip(
                requireContext(),
                cancelButton,
                0xFFefeff4,
                0xFF666666
        );
        ThemeUtils.styleThemedChip(doneButton, requireContext());

        cancelButton.setOnClickListener(v -> {
            Dialog dialog = getDialog();
             if(dialog != null)
                dialog.dismiss();
        });
        // Confirm is delegated with the root view, the spinner and the constant 3. No dismiss
        // happens here.
        doneButton.setOnClickListener(
                new DialogClickListener(
                        this,
                        view,
                        spinner,
                        3
                )
        );
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            ThemeUtils.setDialogWindow(requireContext(), dialog.getWindow());
        }
    }
}
