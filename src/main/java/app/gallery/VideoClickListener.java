package app.gallery;

import android.widget.VideoView;

/**
 * Implemented by the host activity of VideoPageAdapter.
 */
public interface VideoClickListener {
    void onVideoClick(int i);

    void onVideoReady(VideoView videoView, int i);
}
