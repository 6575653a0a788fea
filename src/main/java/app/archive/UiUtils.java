/*
 * Gives layouts a pressed-state dim, validates folder names with toast feedback, and splits paths
 * into folder parts and volume keys. dimChildrenWhilePressed drives setChildrenDimmed from touch
 * events, while the path helpers are plain string functions.
 */
package app.archive;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import android.view.MotionEvent;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.solmenix.archiveshot.R;

import util.StringUtils;
import toast.ToastHelper;

import java.io.File;

public abstract class UiUtils {

    /**
     * Touches only direct children. ImageViews are grayscaled through zero saturation and set to
     * half alpha, and TextViews, including subclasses such as Button, get half alpha. Other views
     * are left alone. Passing false clears the filter and restores full alpha.
     */
    public static void setChildrenDimmed(ConstraintLayout layout, boolean dim) {
        for (int i = 0; i < layout.getChildCount(); i++) {
            View v = layout.getChildAt(i);
            if (v instanceof ImageView) {
                ImageView iv = (ImageView) v;
                if (dim) {
                    android.graphics.ColorMatrix m = new android.graphics.ColorMatrix();
                    m.setSaturation(0);
                    iv.setColorFilter(new android.graphics.ColorMatrixColorFilter(m));
                    iv.setAlpha(0.5f);
                } else {
                    iv.setColorFilter(null);
                    iv.setAlpha(1.0f);
                }
            } else if (v instanceof TextView) {
                TextView tv = (TextView) v;
                if (dim) {
                    tv.setAlpha(0.5f);
                } else {
                    tv.setAlpha(1.0f);
                }
            }
        }
    }

    public static void dimChildrenWhilePressed(ConstraintLayout layout) {
        // 设置 View 的触摸事件监听
        layout.setOnTouchListener((v, e) -> {
            int action = e.getAction();
            if (layout.isEnabled() && action != MotionEvent.ACTION_MOVE) setChildrenDimmed(layout, action == MotionEvent.ACTION_DOWN);
            return false;
        });
    }

    /**
     * Checks run in order: blank, longer than 100 chars, forbidden characters. Only the first
     * failure shows a toast, and only when isShowToast is true. Names with leading or trailing
     * spaces pass if the rest is valid.
     */
    public static boolean validateFolderName(Context context, String name, Boolean isShowToast) {
        if (name == null || name.trim().isEmpty()) {
            if (isShowToast) {
                ToastHelper.showToast(context, R.string.ADM_enter_valid_folder_name,
                        context.getApplicationContext(), Toast.LENGTH_SHORT);
            }
            return false;
        }

        if (name.length() > 100) {
            if (isShowToast) {
                ToastHelper.showToast(context, R.string.folder_name_too_long, context.getApplicationContext(),
                        Toast.LENGTH_SHORT);
            }
            return false;
        }

        // 检查非法字符：包含路径分隔符/或\、冒号，或通配符*?"<>|
        if (name.matches(".*[/\\\\:*?\"<>|].*")) {
            if (isShowToast) {
                ToastHelper.showToast(context, R.string.ADM_invalid_folder_name_chars,
                        context.getApplicationContext(), Toast.LENGTH_SHORT);
            }
            return false;
        }

        return true;
    }

    public static String[] splitPathParts(String path, String homeUri) {
        if (path == null || homeUri == null)
            return new String[] { "", "" };

        String relPath;
        try {
            // replace removes every occurrence of homeUri, not only a leading one.
            relPath = path.replace(homeUri, "");
        } catch (NullPointerException npe) {
            return new String[] { "", "" };
        }

        // 确保相对路径以分隔符开头
        String sep = File.separator;
        if (!relPath.startsWith(sep))
            relPath = StringUtils.concat(sep, relPath);

        String[] parts = relPath.split(sep);

        // A path equal to homeUri reduces to "/", which splits into no segments, so count stays 0.
        int count = 0;
        for (String p : parts) {
            if (!p.isEmpty()) {
                count++;
            }
        }

        if (count <= 0)
            return new String[] { "", "" };

        // Keeps the first and last non-empty segments, e.g. "/root/A/B/C" with homeUri "/root"
        // gives "/A/B/C" and then {"A", "C"}; a single segment fills both slots.
        String parent = "";
        String child = "";
        for (String p : parts) {
            if (!p.isEmpty()) {
                if (parent.isEmpty()) {
                    parent = p;
                }
                child = p;
            }
        }

        return new String[] { parent, child };
    }

    /**
     * Drops everything up to the first slash, then turns the next segment into a volume name
     * followed by a colon and the remainder: "/storage/emulated/0" gives "storage:emulated/0",
     * "/storage" gives "storage:", and "abc", which has no slash, gives "abc:".
     */
    public static String getVolumeKey(String rootPath) {
        int slashIdx = rootPath.indexOf('/');
        if (slashIdx == -1) {
            return rootPath + ":";
        }
        String rootName = rootPath.substring(slashIdx + 1);

        int nextSlashIdx = rootName.indexOf('/');
        if (nextSlashIdx == -1) {
            return rootName + ":";
        } else {
            String mountPoint = rootName.substring(0, nextSlashIdx);
            String absolutePath = rootName.substring(nextSlashIdx + 1);
            return mountPoint + ":" + absolutePath;
        }
    }

}
