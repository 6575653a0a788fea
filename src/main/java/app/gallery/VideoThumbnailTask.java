package app.gallery;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;

// Worker: takes a video's first frame as a square thumbnail and hands it to the row on the UI thread.
public final class VideoThumbnailTask implements Runnable {
    public final String path;
    public final int bindVersion;
    public final FileViewHolder holder;

    public VideoThumbnailTask(FileListAdapter adapter, String path, int bindVersion, FileViewHolder holder) {
        this.path = path;
        this.bindVersion = bindVersion;
        this.holder = holder;
    }

    @Override
    public void run() {
        // The retriever is closed when this block ends, even on failure.
        try (MediaMetadataRetriever retriever = new MediaMetadataRetriever()) {
            retriever.setDataSource(path);
            Bitmap frame = retriever.getFrameAtTime(0);
            // With no frame, or on any exception, nothing is posted and the row keeps what it
            // shows.
            if (frame != null) {
                new Handler(Looper.getMainLooper()).post(new UiRunnable(bindVersion, holder, FileListAdapter.centerCropSquare(frame)));
            }
        } catch (Exception ignored) {
        }
    }
}
