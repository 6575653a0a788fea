package app.gallery;

import android.graphics.Bitmap;
import android.view.View;

import auth.AuthResult;

import com.solmenix.archiveshot.CameraxPhotoActivity;
import com.solmenix.archiveshot.auth.AccountPasswordAuthFragment;
import com.solmenix.archiveshot.auth.PhoneAuthFragment;

/**
 * Deferred UI action whose meaning depends on kind: 0 thumbnail, 1 camera view, 2 and 3 auth
 * results, 4 callback, others via the generic constructor.
 */
public final class UiRunnable implements Runnable {
    public final int kind;
    public final int position;
    public final Object owner;
    public final Object value;

    public UiRunnable(int i, FileViewHolder fileViewHolder, Bitmap bitmap) {
        this.kind = 0;
        this.position = i;
        this.owner = fileViewHolder;
        this.value = bitmap;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                FileViewHolder fileViewHolder = (FileViewHolder) owner;
                Bitmap bitmap = (Bitmap) value;
                // Here position carries the bindVersion captured at load time; a mismatch means
                // the holder was rebound, so the stale bitmap is dropped.
                if (position == fileViewHolder.bindVersion) {
                    fileViewHolder.icon.setImageBitmap(bitmap);
                    return;
                }
                return;
            case 1:
                ((CameraxPhotoActivity) owner).positionRecordingInfo((View) value, position);
                return;
            case 2:
                ((AccountPasswordAuthFragment) owner).handleSubmitResult((AuthResult) value, position);
                return;
            case 3:
                ((PhoneAuthFragment) owner).onSubmitResult((AuthResult) value, position);
                return;
        }
    }

    /**
     * Generic form: kind is taken from the last argument, so callers must pass one of the values
     * run() handles.
     */
    public UiRunnable(Object obj, Object obj2, int i, int i2) {
        this.kind = i2;
        this.owner = obj;
        this.value = obj2;
        this.position = i;
    }
}
