/*
 * Maps a stored theme index from 0 to 6 onto parallel arrays of activity styles, splash styles and
 * primary colors, and uses it to style chips and dialog windows. getThemeIndex reads the index
 * from PreferenceStore and falls back to 0 for missing or out-of-range values, so every array
 * lookup made through it stays in bounds. setThemeIndex writes the index back to the same key.
 */
package app.archive;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.solmenix.archiveshot.R;

import androidx.core.content.ContextCompat;

// 主题工具类
public abstract class ThemeUtils {

    // 7个Activity模版样式
    public static final int[] themeStyles = {
            R.style.Theme_FilesCamera_Orange,
            R.style.Theme_FilesCamera_Blue,
            R.style.Theme_FilesCamera_Green,
            R.style.Theme_FilesCamera_Purple,
            R.style.Theme_FilesCamera_Red,
            R.style.Theme_FilesCamera_Cyan,
            R.style.Theme_FilesCamera_Black
    };

    // 7个主色调颜色资源
    public static final int[] themeColors = {
            R.color.theme_orange,
            R.color.theme_blue,
            R.color.theme_green,
            R.color.theme_purple,
            R.color.theme_red,
            R.color.theme_cyan,
            R.color.theme_black
    };

    // 7个开机页模版样式
    public static final int[] splashStyles = {
            R.style.Theme_FilesCamera_Splash_Orange,
            R.style.Theme_FilesCamera_Splash_Blue,
            R.style.Theme_FilesCamera_Splash_Green,
            R.style.Theme_FilesCamera_Splash_Purple,
            R.style.Theme_FilesCamera_Splash_Red,
            R.style.Theme_FilesCamera_Splash_Cyan,
            R.style.Theme_FilesCamera_Splash_Black
    };

    // 圆角背景 + 文字颜色的药丸按钮样式
    public static void styleChip(Context ctx, TextView tv, int bgColor, int textColor) {
        // A radius of 22dp converted to pixels, e.g. 66px at density 3.
        float radius = ctx.getResources().getDisplayMetrics().density * 22f;
        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(radius);
        background.setColor(bgColor);
        tv.setBackground(background);
        tv.setTextColor(textColor);
        // Fades the chip to 60% on press and back to full on any other non-move action, such as up
        // or cancel. Returning false leaves click handling to the view. This replaces any touch
        // listener set earlier.
        tv.setOnTouchListener((v, e) -> {
            int action = e.getAction();
            if (action != MotionEvent.ACTION_MOVE) v.setAlpha(action == MotionEvent.ACTION_DOWN ? 0.6f : 1f);
            return false;
        });
    }

    // 按当前主色样式化药丸按钮
    public static void styleThemedChip(TextView tv, Context ctx) {
        int index = getThemeIndex(ctx);
        // Repeats the range check, so a bad index still maps to the first color.
        int colorRes = (index >= 0 && index < 7) ? themeColors[index] : themeColors[0];
        styleChip(ctx, tv, ContextCompat.getColor(ctx, colorRes), Color.WHITE);
    }

    // 弹窗统一固定窗口规格
    public static void setDialogWindow(Context context, Window window) {
        if (window == null) {
            return;
        }
        // A transparent window background lets only the inflated content's own drawing show.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        WindowManager.LayoutParams params = window.getAttributes();
        int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        params.width = (int) (screenWidth * 0.9f); // 窗口宽度 = 屏幕宽度的 90%
        params.height = WindowManager.LayoutParams.WRAP_CONTENT; // 窗口高度跟随内容自适应
        params.dimAmount = 0.35f; // 背景变暗程度
        window.setAttributes(params);
    }

    /**
     * Uses the same index for both style arrays, so the splash and main themes keep the same
     * color. setTheme must run before the activity inflates its views to take effect.
     */
    public static void applyActivityTheme(Activity activity, boolean isSplashActivity) {
        int index = getThemeIndex(activity);
        int[] styles = isSplashActivity ? splashStyles : themeStyles;
        if (index >= 0 && index < styles.length) {
            activity.setTheme(styles[index]);
        } else {
            // 兜底：使用默认的橙色主题
            activity.setTheme(styles[0]);
        }
    }

    // 读取主题索引，并限制在 0-6 之间
    public static int getThemeIndex(Context ctx) {
        Integer index = PreferenceStore.getInstance(ctx).getInt("APP_THEME_COLOR_INDEX");
        if (index == null || index < 0 || index >= 7) {
            return 0; // 默认索引 0 橙色
        }
        return index;
    }

    /**
     * There is no range check here: an index outside 0 to 6 is stored as given and read back as 0
     * by getThemeIndex.
     */
    public static void setThemeIndex(Context ctx, int index) {
        PreferenceStore.getInstance(ctx).putInt(index, "APP_THEME_COLOR_INDEX");
    }
}
