/*
 * Shows a toast on appContext, with its text looked up through context's resources.
 */
package toast;

import android.content.Context;
import android.widget.Toast;

public final class ToastHelper {
    public static void showToast(Context context, int resId, Context appContext, int duration) {
        Toast.makeText(appContext, context.getString(resId), duration).show();
    }
}
