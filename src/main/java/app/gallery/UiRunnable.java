package app.gallery;

import android.graphics.Bitmap;
import android.view.View;

import auth.AuthResult;

import com.solmenix.archiveshot.CameraxPhotoActivity;
import com.solmenix.archiveshot.auth.AccountPasswordAuthFragment;
import com.solmenix.archiveshot.auth.PhoneAuthFragment;

/**
 * Deferred UI action whose meaning depends on kind: 0 thumbnail, 1 camera view, 2 and 3 auth
 * results; kinds other than 0 come through the generic constructor.
 */
public final class UiRunnable implements Runnable {
    public final int kind;
    public final int number;
    public final Object owner;
    public final Object value;

    public UiRunnable(int bindVersion, FileViewHolder fileViewHolder, Bitmap bitmap) {
        this.kind = 0;
        this.number = bindVersion;
        this.owner = fileViewHolder;
        this.value = bitmap;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                FileViewHolder fileViewHolder = (FileViewHolder) owner;
                Bitmap bitmap = (Bitmap) value;
                // Here number carries the bindVersion captured at load time; a mismatch means
                // the holder was rebound, so the stale bitmap is dropped.
                if (number == fileViewHolder.bindVersion) {
                    fileViewHolder.icon.setImageBitmap(bitmap);
                    return;
                }
                return;
            case 1:
                ((CameraxPhotoActivity) owner).positionRecordingInfo((View) value, number);
                return;
            case 2:
                ((AccountPasswordAuthFragment) owner).handleSubmitResult((AuthResult) value, number);
                return;
            case 3:
                ((PhoneAuthFragment) owner).onSubmitResult((AuthResult) value, number);
                return;
        }
    }

    /**
     * Generic form: kind is taken from the last argument, so callers must pass one of the values
     * run() handles.
     */
    public UiRunnable(Object owner, Object value, int number, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.value = value;
        this.number = number;
    }
}
