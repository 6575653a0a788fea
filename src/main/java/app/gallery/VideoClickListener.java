/*
 * Receives page taps and page binds from the video pager.
 */
package app.gallery;

import android.widget.VideoView;

public interface VideoClickListener {
    void onVideoClick(int position);

    void onVideoReady(VideoView videoView, int position);
}
