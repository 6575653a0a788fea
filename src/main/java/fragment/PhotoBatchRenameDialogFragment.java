/*
 * Shows a titleless dialog offering two rename choices as radio buttons, with cancel and confirm
 * chips. The caller may set the public title and option texts before the view is built, and any
 * left null fall back to resource strings in onCreateView. Confirm is handed to a
 * DialogClickListener together with the radio group and root view, while cancel only dismisses.
 * Window styling waits until onStart.
 */
package fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.solmenix.archiveshot.R;

import app.archive.DialogClickListener;
import app.archive.ThemeUtils;

public class PhotoBatchRenameDialogFragment extends DialogFragment {
    /**
     * These are read only in onCreateView, so they must be set before the view is created;
     * assigning them later does not change a dialog already on screen.
     */
    public String title, timeOptionText, numberOptionText;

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
        View view = inflater.inflate(R.layout.fragment_photo_batch_rename_dialog, container, false);
        // Each null text is replaced on its own, so a caller can override just the title and keep
        // both default option labels.
        if(title == null)
            title = getString(R.string.photo_batch_rename_title_in_folder);
        if(timeOptionText == null)
            timeOptionText = getString(R.string.rename_option_folder_time);
        if(numberOptionText == null)
            numberOptionText = getString(R.string.rename_option_folder_number);

        TextView titleView = view.findViewById(R.id.photo_rename_dialog_title_1);
        titleView.setText(title);

        RadioGroup radioGroup = view.findViewById(R.id.photo_rename_dialog_radioGroup);
        RadioButton timeOption = view.findViewById(R.id.photo_rename_dialog_option1);
        RadioButton numberOption = view.findViewById(R.id.photo_rename_dialog_option2);

        timeOption.setText(timeOptionText);
        numberOption.setText(numberOptionText);

        // 获取按钮并设置点击事件
        TextView cancelButton = view.findViewById(R.id.photo_rename_dialog_cancelButton);
        TextView doneButton = view.findViewById(R.id.photo_rename_dialog_okButton);
        // Cancel gets two fixed opaque colors, while confirm takes the theme-based chip styling.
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
        // Confirm handling is delegated: the listener receives this fragment, the radio group, the
        // root view and the constant 2. The dialog is not dismissed here.
        doneButton.setOnClickListener(
            new DialogClickListener(
                this,
                radioGroup,
                view,
                2
            )
        );

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        // By onStart the dialog has been created and has a window, so its window can be styled
        // here; the null check covers the fragment being used without a dialog.
        if (dialog != null) {
            ThemeUtils.setDialogWindow(requireContext(), dialog.getWindow());
        }
    }
}
