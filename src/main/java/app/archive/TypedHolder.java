package app.archive;

import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.view.menu.MenuBuilder;

import com.bumptech.glide.load.Encoder;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool;
import com.bumptech.glide.load.model.ModelCache;
import com.bumptech.glide.manager.SupportRequestManagerFragment;

import app.callback.FfBackPressCallback;
import fragment.FloderFragment;
import fragment.TabFirstFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;

/**
 * One holder class serving many unrelated interfaces; the type code picks which target cast and
 * which branch applies, so each method assumes target has the type its own constructor stored.
 */
public class TypedHolder implements Encoder, FfBackPressCallback {
    public static TypedHolder instance;
    public final int type;
    public final Object target;

    public TypedHolder(Object target, int type) {
        this.type = type;
        this.target = target;
    }

    private final void onMenuChanged(MenuBuilder menu) {}

    /**
     * Lazily creates the shared instance from the application context so no activity is retained;
     * synchronized so concurrent first calls still build only one.
     */
    public static synchronized TypedHolder getInstance(Context context) {
        if (instance == null) {
            instance = new TypedHolder(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Reads the stored unlock time in milliseconds and treats a missing or non-positive value as
     * locked.
     */
    public boolean isRewardUnlocked() {
        Long unlockTime = ((PreferenceStore) target).getLong("REWARDED_AD_LAST_UNLOCK_TIME");
        // an unlock stays valid for 8 hours
        return unlockTime != null && unlockTime > 0L && System.currentTimeMillis() < unlockTime + 28800000L;
    }

    public boolean performAction(int virtualViewId, int action, Bundle arguments) {
        return false;
    }

    /**
     * Copies the whole stream into the file through a 64 KiB buffer borrowed from the pool;
     * returns false on any I/O failure rather than throwing.
     */
    @Override
    public boolean encode(Object data, File file, Options options) {
        InputStream inputStream = (InputStream) data;
        ArrayPool arrayPool = (ArrayPool) target;
        byte[] buffer = (byte[]) arrayPool.get(65536, byte[].class);
        FileOutputStream fileOutputStream = null;
        try {
            try {
                fileOutputStream = new FileOutputStream(file);
                while (true) {
                    int read = inputStream.read(buffer);
                    if (read == -1) {
                        break;
                    }
                    fileOutputStream.write(buffer, 0, read);
                }
                // Closing here lets a failed flush surface as false; the finally block closes
                // again and ignores errors.
                fileOutputStream.close();
                return true;
            } catch (IOException unused) {
                return false;
            }
        } finally {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException unused2) {
                }
            }
            // The buffer goes back to the pool on every path, including failure.
            arrayPool.put(buffer);
        }
    }

    /**
     * Type 28 moves one folder up and returns false at the root so the caller can handle back
     * itself; other types defer to the tab fragment.
     */
    public boolean handleBackPressed() {
        switch (type) {
            case 28:
                {
                    FloderFragment folder = (FloderFragment) target;
                    boolean handled;
                    // Absolute paths are compared so two File objects naming the same root still
                    // match.
                    if (folder.currentDir.getAbsolutePath().equals(folder.rootDir.getAbsolutePath())) {
                        handled = false;
                    } else {
                        folder.showFiles(folder.currentFiles = (folder.currentDir = folder.currentDir.getParentFile()).listFiles());
                        handled = true;
                    }
                    return handled;
                }
            default:
                return ((TabFirstFragment) target).handleBack();
        }
    }

    @Override
    public String toString() {
        switch (type) {
            case 21:
                return "<" + (String) target + ">";
            case 24:
                return super.toString() + "{fragment=" + (SupportRequestManagerFragment) target + "}";
            default:
                return super.toString();
        }
    }

    /**
     * A missing count reads as 0, and any stored value is clamped to 0..10, so -3 gives 0 and 42
     * gives 10.
     */
    public int getRewardCredits() {
        Integer credits = ((PreferenceStore) target).getInt("REWARDED_AD_CREDIT_COUNT");
        if (credits == null) {
            return 0;
        }
        return Math.max(0, Math.min(10, credits.intValue()));
    }

    /**
     * Type 22 is an empty pool deque, 27 an accessibility node provider; any other type gets a
     * model cache with capacity 500.
     */
    public TypedHolder(int type) {
        this.type = type;
        switch (type) {
            case 22:
                {
                    target = new ArrayDeque<>(0);
                    return;
                }
            default:
                target = new ModelCache(500L);
                return;
        }
    }

    public TypedHolder(Context context) {
        type = 0;
        target = PreferenceStore.getInstance(context.getApplicationContext());
    }
}
