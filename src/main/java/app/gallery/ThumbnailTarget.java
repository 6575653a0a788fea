/*
 * Receives a decoded image bitmap from Glide for one file row. It applies the row's EXIF rotation
 * and a 100x100 center crop, and shows the result only if the row has not been rebound since the
 * load began.
 */
package app.gallery;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.widget.ImageView;

import com.bumptech.glide.request.target.BaseTarget;
import com.bumptech.glide.request.target.SizeReadyCallback;
import com.bumptech.glide.request.transition.Transition;
import com.bumptech.glide.util.Util;

public final class ThumbnailTarget extends BaseTarget<Bitmap> {
    public final FileViewHolder holder;
    public final int bindVersion;
    public final int rotation;

    public ThumbnailTarget(int bindVersion, FileViewHolder fileViewHolder, int rotation) {
        this.bindVersion = bindVersion;
        this.holder = fileViewHolder;
        this.rotation = rotation;
    }

    @Override
    public final void getSize(SizeReadyCallback sizeCallback) {
        // Integer.MIN_VALUE is Glide's Target.SIZE_ORIGINAL, which the dimension check accepts, so
        // the size is reported straight away.
        if (!Util.isValidDimensions(Integer.MIN_VALUE, Integer.MIN_VALUE)) {
            throw new IllegalArgumentException("Width and height must both be > 0 or Target#SIZE_ORIGINAL, but given width: -2147483648 and height: -2147483648, either provide dimensions in the constructor or call override()");
        }
        sizeCallback.onSizeReady(Integer.MIN_VALUE, Integer.MIN_VALUE);
    }

    @Override
    public final void removeCallback(SizeReadyCallback callback) {
    }

    @Override
    public final void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
        FileViewHolder fileViewHolder = holder;
        // A newer bind has incremented the holder's version, so this bitmap belongs to a previous
        // item and is dropped.
        if (bindVersion != fileViewHolder.bindVersion) {
            return;
        }
        ImageView imageView = fileViewHolder.icon;
        Bitmap rotated;
        // A rotation that is a multiple of 360, including 0, skips the extra bitmap copy.
        if (rotation % 360 == 0) {
            rotated = bitmap;
        } else {
            Matrix matrix = new Matrix();
            matrix.postRotate(rotation);
            rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }
        imageView.setImageBitmap(FileListAdapter.centerCropSquare(rotated));
    }
}
