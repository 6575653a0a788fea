package app.gallery;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.widget.ImageView;

/**
 * Glide target that shows a rotated, 100x100 center-cropped thumbnail only if the holder still has
 * the bindVersion it was created with.
 */
public final class ThumbnailTarget extends u2.a_2 {
    public final FileViewHolder holder;
    public final int position;
    public final int rotation;

    public ThumbnailTarget(int i, FileViewHolder fileViewHolder, int i2) {
        this.position = i;
        this.holder = fileViewHolder;
        this.rotation = i2;
    }

    @Override
    public final void d(t2.f_2 sizeCallback) {
        // Both sizes are Integer.MIN_VALUE, the original-size marker, so the check passes and the
        // load uses the source size.
        if (!x2.n_2.h(Integer.MIN_VALUE, Integer.MIN_VALUE)) {
            throw new IllegalArgumentException("Width and height must both be > 0 or Target#SIZE_ORIGINAL, but given width: -2147483648 and height: -2147483648, either provide dimensions in the constructor or call override()");
        }
        sizeCallback.k(Integer.MIN_VALUE, Integer.MIN_VALUE);
    }

    @Override
    public final void a(t2.f_2 callback) {
    }

    @Override
    public final void b(Object obj) {
        Bitmap bitmap = (Bitmap) obj;
        FileViewHolder fileViewHolder = holder;
        if (position != fileViewHolder.bindVersion) {
            return;
        }
        ImageView imageView = fileViewHolder.icon;
        int i = rotation;
        Bitmap rotated;
        // Multiples of 360, including 0, skip the extra bitmap copy.
        if (i % 360 == 0) {
            rotated = bitmap;
        } else {
            Matrix matrix = new Matrix();
            matrix.postRotate(i);
            rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }
        imageView.setImageBitmap(FileListAdapter.centerCropSquare(rotated));
    }
}
