/*
 * Holds one video page's VideoView and wires its tap once, at creation. The tap is sent to a
 * listener that reports the holder's current binding position through the adapter, so a recycled
 * page still reports the right index.
 */
package app.gallery;

import android.view.View;
import android.widget.VideoView;

import androidx.recyclerview.widget.RecyclerView;

import com.solmenix.archiveshot.R;

public final class VideoPageViewHolder extends RecyclerView.ViewHolder {
    public final VideoPageAdapter adapter;
    public final VideoView videoView;

    public VideoPageViewHolder(VideoPageAdapter videoPageAdapter, View view) {
        super(view);
        this.adapter = videoPageAdapter;
        VideoView videoView = view.findViewById(R.id.video_view);
        this.videoView = videoView;
        videoView.setOnClickListener(new ViewClickListener(this, 1));
    }
}
