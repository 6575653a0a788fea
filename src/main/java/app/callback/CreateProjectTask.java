/*
 * Re-reads the first tab's current directory, reloads its list in the fragment's current selection
 * mode, and shows a new-project success toast.
 */
package app.callback;

import android.content.Context;
import android.widget.Toast;

import com.solmenix.archiveshot.R;

import util.StringUtils;

import fragment.TabFirstFragment;

public class CreateProjectTask implements Runnable {

    public final TabFirstHolder holder;

    public CreateProjectTask(TabFirstHolder holder) {
        this.holder = holder;
    }

    @Override
    public void run() {
        TabFirstFragment fragment = holder.fragment;
        // Listing again picks up entries added since the last listing; the old array would not
        // contain them.
        fragment.currentFiles = fragment.currentDir.listFiles();
        fragment.loadDirectory(fragment.currentFiles, fragment.selectionMode);
        Context context = fragment.requireContext();
        StringUtils.showToast(fragment, R.string.new_project_success, context, Toast.LENGTH_SHORT);
    }
}
