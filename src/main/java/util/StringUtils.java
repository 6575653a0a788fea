/*
 * Small string helpers, plus a toast whose text comes from the fragment's resources but is shown
 * on the given context.
 */
package util;

import android.content.Context;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

public final class StringUtils {
    public static void showToast(Fragment fragment, int resId, Context context, int duration) {
        Toast.makeText(context, fragment.getString(resId), duration).show();
    }

    public static String concat(String a, String b) {
        return a + b;
    }

    /**
     * No separator is added: concatPath("a/", "b", ".jpg") gives "a/b.jpg".
     */
    public static String concatPath(String dir, String name, String ext) {
        return dir + name + ext;
    }

    public static StringBuilder newBuilder(String a, String b) {
        return new StringBuilder(a).append(b);
    }
}
