/*
 * Handles taps for several dialogs and list rows, choosing behavior by kind and casting the three
 * untyped constructor values to the types that kind expects. Kind 0 confirms a NameInputDialog,
 * kind 1 toggles a gallery photo's selection, kind 2 posts a batch-rename rule, kind 3 creates a
 * project, and any other kind shares selected files through apps or the LAN screen. Results leave
 * through LiveDataBus channels, callbacks and dialog dismissal, so each creator must pass
 * arguments in the order its case reads them.
 */
package app.archive;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.solmenix.archiveshot.LanShareActivity;
import com.solmenix.archiveshot.R;

import app.callback.PhotoAdapter;
import app.callback.PhotoViewHolder;
import app.task.CopyTemplateTask;

import bus.LiveDataBus;
import fragment.GalleryFragment;
import fragment.PhotoBatchRenameDialogFragment;
import fragment.ProjectBuildDialogFragment;
import fragment.TabFirstFragment;

import toast.ToastHelper;
import util.StringUtils;

import java.io.File;
import java.util.ArrayList;

public final class DialogClickListener implements View.OnClickListener {
    /**
     * Selects the case in onClick; values other than 0 to 3 fall to the share branch.
     */
    public final int kind;
    public final Object first;
    public final Object second;
    public final Object third;

    public DialogClickListener(Object first, Object second, Object third, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override
    public void onClick(View v) {
        switch (kind) {
            case 0: {
                NameInputDialog nameDialog = (NameInputDialog) first;
                EditText etName = (EditText) second;
                Dialog dialog = (Dialog) third;
                // Trimmed, so "  report " is passed on as "report" and a name of only spaces
                // counts as empty, leaving the dialog open after the toast.
                String newName = etName.getText().toString().trim();
                if (newName.isEmpty()) {
                    ToastHelper.showToast(nameDialog.context, R.string.name_cannot_empty, nameDialog.context, Toast.LENGTH_SHORT);
                } else {
                    // The callback runs before dismiss, so the dialog is still showing while the
                    // listener handles the name.
                    nameDialog.callback.onNameConfirmed(newName);
                    dialog.dismiss();
                }
                break;
            }
            case 1: {
                PhotoAdapter adapter = (PhotoAdapter) first;
                String path = (String) second;
                PhotoViewHolder holder = (PhotoViewHolder) third;

                GalleryFragment fragment = adapter.f;
                // The fragment's shared list is changed in place; its order is the selection order
                // shown in each badge.
                ArrayList selectedImages = fragment.selectedPaths;

                // A path already in the list is deselected; otherwise it is added only while fewer
                // than 20 are selected.
                int index = selectedImages.indexOf(path);
                if (index != -1) {
                    selectedImages.remove(index);
                    holder.circleBackground.setSelected(false);
                    holder.selectedOverlay.setVisibility(View.GONE);
                    holder.orderText.setVisibility(View.GONE);
                } else if (selectedImages.size() < 20) {
                    selectedImages.add(path);
                    ImageView circleBackground = holder.circleBackground;
                    TextView orderText = holder.orderText;
                    circleBackground.setSelected(true);
                    holder.selectedOverlay.setVisibility(View.VISIBLE);
                    orderText.setVisibility(View.VISIBLE);
                    // The badge is the new size, which is the photo's 1-based place: with 3
                    // selected, the next tap shows 4.
                    orderText.setText(String.valueOf(selectedImages.size()));
                } else {
                    Toast.makeText(fragment.getContext(), fragment.getString(R.string.max_selection_limit), Toast.LENGTH_SHORT).show();
                }

                // Re-evaluated after every tap, so removing the last selection disables the
                // button.
                fragment.leadInButton.setEnabled(!selectedImages.isEmpty());

                // Asks the adapter to rebind every row, not only the tapped one.
                adapter.notifyDataSetChanged();
                break;
            }
            case 2: {
                PhotoBatchRenameDialogFragment fragment = (PhotoBatchRenameDialogFragment) first;
                RadioGroup radioGroup = (RadioGroup) second;
                View customView = (View) third;

                int checkedId = radioGroup.getCheckedRadioButtonId();
                // -1 means no radio button is checked; the dialog then stays open.
                if (checkedId == -1) {
                    Toast.makeText(fragment.getContext(), fragment.getString(R.string.select_rename_rule), Toast.LENGTH_SHORT).show();
                } else {
                    RadioButton selectedRadio = customView.findViewById(checkedId);
                    // The rule sent on PHOTO_BATCH_RENAME_RULE is whatever text the chosen button
                    // displays.
                    String selectedRule = selectedRadio.getText().toString();
                    LiveDataBus.INSTANCE.with("PHOTO_BATCH_RENAME_RULE").post(selectedRule);
                    fragment.dismiss();
                }
                break;
            }
            case 3: {
                ProjectBuildDialogFragment fragment = (ProjectBuildDialogFragment) first;
                View customView = (View) second;
                Spinner groupSpinner = (Spinner) third;
                String folderName;
                EditText projectNameTV = customView.findViewById(R.id.project_build_dialog_inputEditText);
                // The name is used untrimmed, both for the validation and for the new folder path.
                folderName = projectNameTV.getText().toString();
                // Nothing further happens when validateFolderName returns false.
                if (UiUtils.validateFolderName(fragment.getContext(), folderName, true)) {
                    File newFolder = new File(fragment.projectDir, folderName);
                    // Only an existing entry with that exact name under projectDir blocks
                    // creation; no folder is created in this method.
                    if (newFolder.exists()) {
                        Toast.makeText(fragment.getContext(), fragment.getString(R.string.project_name_duplicate), Toast.LENGTH_SHORT).show();
                    } else {
                        LiveDataBus.INSTANCE.with("NEW_PROJECT_NAME").post(folderName);
                        String selectedGroup = groupSpinner.getSelectedItem().toString();
                        // new Handler() binds to the current thread's looper, which for a click
                        // callback is the main thread.
                        Handler handler = new Handler();
                        // The template copy task runs 100 ms after the name event is posted and the
                        // dialog dismissed.
                        handler.postDelayed(new CopyTemplateTask(selectedGroup, 2) , 100);
                        fragment.dismiss();
                    }
                }
                break;
            }
            default: {
                TabFirstFragment fragment = (TabFirstFragment) first;
                RadioGroup group = (RadioGroup) second;
                Dialog dialog = (Dialog) third;

                // The fragment's list of chosen paths is used by both share targets.
                ArrayList<String> filePaths = fragment.selectedPaths;
                int selectedId = group.getCheckedRadioButtonId();
                if (selectedId == R.id.radio_share_apps) {
                    Context context = fragment.fileHelper.context;
                    // 校验文件列表
                    if (filePaths == null || filePaths.isEmpty()) {
                        ToastHelper.showToast(context, R.string.ADM_select_files_to_share, context.getApplicationContext(), Toast.LENGTH_SHORT);
                    } else if (filePaths.size() > 20) {
                        // More than 20 files are refused; exactly 20 passes.
                        ToastHelper.showToast(context, R.string.ADM_share_limit, context.getApplicationContext(), Toast.LENGTH_SHORT);
                    } else {
                        // 校验文件有效性（存在+类型）
                        boolean allValid = true;
                        // Stops at the first file that is missing or rejected by isSupportedFile,
                        // showing its path or name, and then shares nothing.
                        for (String path : filePaths) {
                            File file = new File(path);
                            if (!file.exists()) {
                                Toast.makeText(context.getApplicationContext(), context.getString(R.string.ADM_file_not_exist_format) + path, Toast.LENGTH_SHORT).show();
                                allValid = false;
                                break;
                            }
                            if (!FileArchiveManager.isSupportedFile(file)) {
                                Toast.makeText(context.getApplicationContext(), context.getString(R.string.ADM_only_zip_images) + file.getName(), Toast.LENGTH_SHORT).show();
                                allValid = false;
                                break;
                            }
                        }

                        // 执行分享
                        if (allValid) {
                            try {
                                Intent intent = new Intent();
                                // 单个文件 vs 多个文件
                                if (filePaths.size() == 1) {
                                    // One file goes out as ACTION_SEND with its own MIME type from
                                    // getMimeType.
                                    File file = new File(filePaths.get(0));
                                    // The authority is the package name plus ".fileprovider",
                                    // which must match the app's declared provider; getUriForFile
                                    // throws for files outside that provider's configured paths,
                                    // landing in the catch below.
                                    Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
                                    intent.setAction(Intent.ACTION_SEND);
                                    intent.putExtra(Intent.EXTRA_STREAM, uri);
                                    intent.setType(FileArchiveManager.getMimeType(file));
                                } else {
                                    ArrayList<Uri> uriList = new ArrayList<>();
                                    for (String path : filePaths) {
                                        File file = new File(path);
                                        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
                                        uriList.add(uri);
                                    }
                                    intent.setAction(Intent.ACTION_SEND_MULTIPLE);
                                    intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriList);
                                    intent.setType("*/*");
                                }
                                //授予临时读取权限
                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                                // 启动系统分享选择器
                                Intent chooser = Intent.createChooser(intent, context.getString(R.string.ADM_sharing));
                                // The check uses the inner intent, not the chooser; when no app
                                // can receive it a toast is shown instead.
                                if(intent.resolveActivity(context.getPackageManager())!=null) {
                                    context.startActivity(chooser);
                                }else {
                                    Toast.makeText(context.getApplicationContext(),context.getString(R.string.ADM_no_share_apps),Toast.LENGTH_SHORT).show();
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                                // Any failure while building or launching is reported with the
                                // exception message appended.
                                Toast.makeText(context.getApplicationContext(),context.getString(R.string.ADM_share_failed) + e.getMessage(),Toast.LENGTH_SHORT).show();
                            }
                        }
                    }

                    // Reached in every outcome of the apps branch, so validation errors also close
                    // the dialog.
                    dialog.dismiss();
                } else if (selectedId == R.id.radio_share_lan) {
                    boolean hasFolder = false;
                    // A single directory in the selection blocks LAN sending, and the dialog then
                    // stays open.
                    for (String path : filePaths) {
                        File file = new File(path);
                        if (file.isDirectory()) {
                            hasFolder = true;
                            break;
                        }
                    }
                    if (hasFolder) {
                        StringUtils.showToast(fragment, R.string.cannot_send_folder, fragment.requireContext(), Toast.LENGTH_SHORT);
                    } else {
                        // Only plain files reach LanShareActivity, which gets the whole path list.
                        LanShareActivity.start(fragment.mainActivity, filePaths);
                        dialog.dismiss();
                    }
                } else {
                    // Neither option checked: a prompt is shown and the dialog stays open.
                    StringUtils.showToast(fragment, R.string.select_option, fragment.requireContext(), Toast.LENGTH_SHORT);
                }
                break;
            }
        }
    }
}
