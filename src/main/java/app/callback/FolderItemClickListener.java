/*
 * Handles taps in the folder browser: a directory tap descends into it and redraws the list, while
 * a file tap never navigates.
 */
package app.callback;

import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.solmenix.archiveshot.R;

import fragment.FloderFragment;

import java.io.File;

public class FolderItemClickListener
implements AdapterView.OnItemClickListener {
    public final FloderFragment fragment;

    public FolderItemClickListener(FloderFragment floderFragment) {
        this.fragment = floderFragment;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The list position indexes currentFiles directly, so the shown rows must be in the same
        // order as that array.
        File file = this.fragment.currentFiles[position];
        if (file.isFile()) {
            // Names ending in .jpg or .jpeg, in any letter case, pass silently; every other file
            // gets a cannot-open toast.
            if (!file.getName().toLowerCase().endsWith(".jpg") && !file.getName().toLowerCase().endsWith(".jpeg")) {
                Toast.makeText(this.fragment.requireContext(), this.fragment.getString(R.string.cannot_open_file), Toast.LENGTH_SHORT).show();
            }
            return;
        }
        File[] files = file.listFiles();
        // currentDir and currentFiles change together, so later taps and refreshes index the new
        // folder.
        this.fragment.currentDir = file;
        this.fragment.currentFiles = files;
        this.fragment.showFiles(this.fragment.currentFiles);
    }
}
