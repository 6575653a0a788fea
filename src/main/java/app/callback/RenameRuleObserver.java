/*
 * Runs a batch rename when a rename-rule string arrives from the bus. The rule is matched against
 * two localized option labels to pick the rename mode.
 */
package app.callback;

import com.solmenix.archiveshot.R;

import bus.LiveDataBus;
import fragment.TabFirstFragment;

import java.util.ArrayList;

public final class RenameRuleObserver implements androidx.lifecycle.Observer<Object> {
    public final TabFirstFragment fragment;

    public RenameRuleObserver(TabFirstFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onChanged(Object o) {
        String rule = (String) o;
        if (rule != null) {
            String folderTimeStr = fragment.getString(R.string.rename_option_folder_time);
            String folderNumStr = fragment.getString(R.string.rename_option_folder_number);

            // Only the first selected path is renamed, so the selection must hold at least one
            // entry when a rule arrives.
            ArrayList<String> folderPaths = fragment.selectedPaths;

            // The folder-time label selects mode 1 and the folder-number label selects mode 2. Any
            // other string renames nothing, but the reset below still runs.
            if (rule.equals(folderTimeStr)) {
                fragment.fileHelper.renamePhotosInFolder(1, folderPaths.get(0));
            } else if (rule.equals(folderNumStr)) {
                fragment.fileHelper.renamePhotosInFolder(2, folderPaths.get(0));
            }

            // A null is posted once the rule is handled, and the null check above ignores that
            // value.
            LiveDataBus.INSTANCE.with("PHOTO_BATCH_RENAME_RULE").post(null);
        }
    }
}
