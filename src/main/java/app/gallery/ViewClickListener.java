/*
 * Dispatches a click by mode, casting target to the type that mode expects. Mode 0 toggles a file
 * row's checkbox, 1 reports a video page tap, 6 starts the gallery transfer, and 7 and 8 dismiss a
 * dialog fragment. Any other mode offers a rewarded ad from the first tab. A target of the wrong
 * type for its mode fails the cast at click time.
 */
package app.gallery;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import app.archive.Dialogs;
import app.archive.FileArchiveManager;
import app.archive.CopyTask;
import app.archive.TypedHolder;
import app.callback.TabFirstCallbacks;

import com.solmenix.archiveshot.MainActivity;
import com.solmenix.archiveshot.R;

import fragment.GalleryFragment;
import fragment.PhotoBatchRenameDialogFragment;
import fragment.ProjectBuildDialogFragment;
import fragment.TabFirstFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public final class ViewClickListener implements View.OnClickListener {
    public final int mode;
    public final Object target;

    public ViewClickListener(Object target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        int i = mode;
        Object obj = target;
        switch (i) {
            case 0:
                ((FileViewHolder) obj).checkBox.toggle();
                return;
            case 1:
                VideoPageViewHolder videoPageViewHolder = (VideoPageViewHolder) obj;
                VideoClickListener videoClickListener = videoPageViewHolder.adapter.listener;
                if (videoClickListener != null) {
                    // The position is looked up at click time; with no listener set, the tap is
                    // ignored.
                    videoClickListener.onVideoClick(videoPageViewHolder.getBindingAdapterPosition());
                    return;
                }
                return;
            case 6:
                GalleryFragment galleryFragment = (GalleryFragment) obj;
                ArrayList paths = galleryFragment.selectedPaths;
                FileArchiveManager fileArchiveManager = galleryFragment.fileArchiveManager;
                Context context = galleryFragment.getContext();
                String targetPath = galleryFragment.parentFolder;
                Context managerContext = fileArchiveManager.context;
                File file = new File(targetPath);
                // Goes ahead when the target folder exists or can be created; otherwise only a
                // toast with the path is shown.
                if (file.exists() || file.mkdirs()) {
                    Handler handler = new Handler(Looper.getMainLooper());
                    Dialog progressDialog = Dialogs.showProgressDialog(context, managerContext.getString(R.string.ADM_moving_photos));
                    ProgressBar progressBar = progressDialog.findViewById(R.id.progressBar);
                    TextView progressText = progressDialog.findViewById(R.id.progressText);
                    // The bar's maximum is the number of selected paths. CopyTask receives the
                    // bar, a main-thread handler and the dialog.
                    progressBar.setMax(paths.size());
                    // The two counters, the start time and the done flag are shared with the task.
                    // The task runs on its own thread, so the click returns at once.
                    int[] counters = {0, 0};
                    long startTime = System.currentTimeMillis();
                    AtomicBoolean done = new AtomicBoolean(false);
                    new Thread(new CopyTask(fileArchiveManager, paths, context, counters, file, handler, progressBar, done, startTime, progressDialog)).start();
                } else {
                    Toast.makeText(context, managerContext.getString(R.string.ADM_cannot_create_target_folder) + targetPath, Toast.LENGTH_SHORT).show();
                }
                // Runs whether or not the transfer started: it returns to the first page and
                // updates the bottom button.
                galleryFragment.mainActivity.JumpToFirstFragment();
                galleryFragment.mainActivity.Bottom_button_Enable(0);
                return;
            case 7:
                ((PhotoBatchRenameDialogFragment) obj).dismiss();
                return;
            case 8:
                ((ProjectBuildDialogFragment) obj).dismiss();
                return;
            default:
                TabFirstFragment tabFirstFragment = (TabFirstFragment) obj;
                // At 10 or more reward credits a toast is shown instead of an ad; a Toast duration
                // of 0 is LENGTH_SHORT.
                if (TypedHolder.getInstance(tabFirstFragment.requireContext()).getRewardCredits() >= 10) {
                    Toast.makeText(tabFirstFragment.requireContext(), R.string.rewarded_credit_full, 0).show();
                    return;
                }
                MainActivity mainActivity = (MainActivity) tabFirstFragment.getActivity();
                // A fragment not attached to an activity gets null here, and the click does
                // nothing.
                if (mainActivity != null) {
                    mainActivity.showRewardedAdForSplashExempt(new TabFirstCallbacks(tabFirstFragment));
                    return;
                }
                return;
        }
    }
}
