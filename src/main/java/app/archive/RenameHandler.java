/*
 * Handles the name a user enters to rename a file, a photo or a folder, chosen by the kind field.
 * Kinds 0 and 1 add a stored extension and reject names with reserved characters; they differ only
 * in their messages. Any other kind renames a folder to the bare name. Each path rejects an empty
 * name and an existing target in targetDir, then tries File.renameTo. On success it posts TRUE on
 * a LiveDataBus channel so a tab reloads its folder view; on any failure it shows a short toast.
 * The owner supplies only the Context for the toasts.
 */
package app.archive;

import android.content.Context;
import android.widget.Toast;

import com.solmenix.archiveshot.R;

import bus.LiveDataBus;
import util.StringUtils;
import toast.ToastHelper;

import java.io.File;

public final class RenameHandler implements OnNameConfirmListener {
    /**
     * Selects the branch in onNameConfirmed: 0 for file messages, 1 for photo messages, and any
     * other value for the folder path.
     */
    public final int kind;
    public final FileArchiveManager owner;
    public final String targetDir;
    public final File sourceFile;
    /**
     * Holds a String extension for kinds 0 and 1, or an Integer tab index for the folder kind.
     * onNameConfirmed casts it according to kind.
     */
    public final Object extra;

    /**
     * Folder-rename constructor: sets kind to 2 and keeps the tab index that decides which tab is
     * refreshed after a successful rename.
     */
    public RenameHandler(FileArchiveManager owner, String targetDir, File sourceFile, Integer notifyTabIndex) {
        kind = 2;
        this.owner = owner;
        this.targetDir = targetDir;
        this.sourceFile = sourceFile;
        this.extra = notifyTabIndex;
    }

    @Override
    public final void onNameConfirmed(String newName) {
        switch (this.kind) {
            case 0:
                {
                    String extension = (String) this.extra;
                    Context context = owner.context;
                    Context appContext;
                    int msgRes;
                    if (newName.isEmpty()) {
                        appContext = context.getApplicationContext();
                        msgRes = R.string.error_invalid_file_name;
                    } else if (newName.matches(".*[/\\\\:*?\"<>|].*")) {
                        appContext = context.getApplicationContext();
                        msgRes = R.string.ADM_invalid_file_name_chars;
                    } else {
                        String fileName = StringUtils.concat(newName, extension);
                        File newFile = new File(targetDir, fileName);
                        // An existing target is reported as a duplicate and no rename is
                        // attempted, so the other file is never touched.
                        if (newFile.exists()) {
                            appContext = context.getApplicationContext();
                            msgRes = R.string.ADM_duplicate_file_name;
                        } else {
                            // renameTo signals failure only by returning false, for example when
                            // permission is missing, so a false result leads to the rename-failed
                            // toast.
                            if (sourceFile.renameTo(newFile)) {
                                // A successful rename refreshes the first tab's folder view and
                                // returns before the toast, so success shows no message.
                                LiveDataBus.INSTANCE.with("TAB_FIRST_FRAGMENT_FLODER_REFURBISH").post(Boolean.TRUE);
                                return;
                            }
                            appContext = context.getApplicationContext();
                            msgRes = R.string.ADM_file_rename_failed;
                        }
                    }
                    // Reached only by the failure branches; appContext and msgRes were set by
                    // whichever check failed.
                    ToastHelper.showToast(context, msgRes, appContext, Toast.LENGTH_SHORT);
                    return;
                }
            case 1:
                {
                    // Same steps as kind 0, using the photo-specific message strings.
                    String extension = (String) this.extra;
                    Context context = owner.context;
                    Context appContext;
                    int msgRes;
                    if (newName.isEmpty()) {
                        appContext = context.getApplicationContext();
                        msgRes = R.string.error_invalid_photo_name;
                    } else if (newName.matches(".*[/\\\\:*?\"<>|].*")) {
                        appContext = context.getApplicationContext();
                        msgRes = R.string.ADM_invalid_photo_name_chars;
                    } else {
                        String fileName = StringUtils.concat(newName, extension);
                        File newFile = new File(targetDir, fileName);
                        if (newFile.exists()) {
                            appContext = context.getApplicationContext();
                            msgRes = R.string.ADM_duplicate_photo_name;
                        } else {
                            if (sourceFile.renameTo(newFile)) {
                                LiveDataBus.INSTANCE.with("TAB_FIRST_FRAGMENT_FLODER_REFURBISH").post(Boolean.TRUE);
                                return;
                            }
                            appContext = context.getApplicationContext();
                            msgRes = R.string.ADM_photo_rename_failed;
                        }
                    }
                    ToastHelper.showToast(context, msgRes, appContext, Toast.LENGTH_SHORT);
                    return;
                }
            default:
                {
                    // Folder path: the name is used as typed, with no extension and no
                    // reserved-character check.
                    Integer notifyTabIndex = (Integer) this.extra;
                    Context context = owner.context;
                    Context appContext;
                    int msgRes;
                    if (newName.isEmpty()) {
                        appContext = context.getApplicationContext();
                        msgRes = R.string.ADM_enter_valid_folder_name;
                    } else {
                        File newFile = new File(targetDir, newName);
                        // An existing folder or file with the new name gives the name-exists
                        // message instead of a rename attempt.
                        if (!newFile.exists()) {
                            if (sourceFile.renameTo(newFile)) {
                                // Index 1 refreshes the third tab and index 0 refreshes the first
                                // tab. Any other index renames without posting a refresh.
                                if (notifyTabIndex.intValue() == 1) {
                                    LiveDataBus.INSTANCE.with("TAB_THIRD_FRAGMENT_FLODER_REFURBISH").post(Boolean.TRUE);
                                }
                                if (notifyTabIndex.intValue() == 0) {
                                    LiveDataBus.INSTANCE.with("TAB_FIRST_FRAGMENT_FLODER_REFURBISH").post(Boolean.TRUE);
                                }
                                return;
                            }
                            appContext = context.getApplicationContext();
                            msgRes = R.string.ADM_rename_failed;
                        } else {
                            appContext = context.getApplicationContext();
                            msgRes = R.string.ADM_new_name_exists;
                        }
                    }
                    ToastHelper.showToast(context, msgRes, appContext, Toast.LENGTH_SHORT);
                    return;
                }
        }
    }

    /**
     * Constructor for kinds 0 and 1: the extension becomes extra and the kind comes from the
     * caller.
     */
    public RenameHandler(FileArchiveManager owner, String targetDir, String extension, File sourceFile, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.targetDir = targetDir;
        this.extra = extension;
        this.sourceFile = sourceFile;
    }
}
