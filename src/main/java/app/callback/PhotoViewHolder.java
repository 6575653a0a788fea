/*
 * Holds the four views of one photo cell. The constructor leaves the fields null, and
 * PhotoAdapter.onCreateViewHolder fills them right after it creates the holder.
 */
package app.callback;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

    public final class PhotoViewHolder extends RecyclerView.ViewHolder {
        public ImageView photoView;
        public FrameLayout selectedOverlay;
        public TextView orderText;
        public ImageView circleBackground;

        public PhotoViewHolder(@androidx.annotation.NonNull View itemView) {
            super(itemView);
        }
    }
