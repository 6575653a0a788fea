/*
 * Draws a one- or two-row text watermark in a bottom corner of a canvas, and center-crops bitmaps
 * to a view's area. drawWatermark resolves sp sizes through spToPx and colors through
 * getTextColorValue, measures both rows, then places the block up from the bottom edge. centerCrop
 * works independently of it.
 */
package app.archive;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextUtils;

import com.solmenix.archiveshot.WatermarkIndexEnum;

// 水印渲染引擎类
public abstract class WatermarkRenderer {

    /**
     * Scales the source's width by the height ratio and its height by the width ratio, centers
     * that box on the source, clamps it to the bitmap and returns the cropped region. It returns
     * the source itself when the clamped box is empty. Example: a 500x1000 view, bmpWidth and
     * bmpHeight of 1000, and a 1000x1000 source give ratios 0.5 and 1.0, a 1000x500 box, and a
     * crop from (0, 250) to (1000, 750).
     */
    public static Bitmap centerCrop(Bitmap source, Rect viewRect, int bmpWidth, int bmpHeight) {
        // 计算视图与位图的缩放比例
        float widthRatio = (float) viewRect.width() / bmpWidth;
        float heightRatio = (float) viewRect.height() / bmpHeight;
        // 位图中心点坐标
        int centerX = source.getWidth() / 2;
        int centerY = source.getHeight() / 2;
        // 计算在原图中的裁剪区域
        int cropWidth = (int) (source.getWidth() * heightRatio);
        int cropHeight = (int) (source.getHeight() * widthRatio);
        int left = Math.max(0, centerX - cropWidth / 2);
        int top = Math.max(0, centerY - cropHeight / 2);
        int right = Math.min(source.getWidth(), centerX + cropWidth / 2);
        int bottom = Math.min(source.getHeight(), centerY + cropHeight / 2);
        // 确保裁剪区域有效
        int resultWidth = right - left;
        int resultHeight = bottom - top;
        // createBitmap may hand back source itself when the region covers it entirely.
        if (resultWidth > 0 && resultHeight > 0) {
            // 创建裁剪后的位图
            return Bitmap.createBitmap(source, left, top, resultWidth, resultHeight);
        }
        return source;
    }

    public static void drawWatermark(Canvas canvas, int canvasWidth, int canvasHeight,
            String line1Text, String line2Text, String line3Text,
            Corner corner, WatermarkIndexEnum.TextSize textSize, WatermarkIndexEnum.TextColor textColor,
            Context context) {

        // 检查水印文字是否为空
        boolean isLine1Empty = TextUtils.isEmpty(line1Text);
        boolean isLine2Empty = TextUtils.isEmpty(line2Text);
        boolean isLine3Empty = TextUtils.isEmpty(line3Text);

        // 安全检查：如果三行文字都为空，则不渲染水印
        if (isLine1Empty && isLine2Empty && isLine3Empty) {
            return; // 直接返回，不进行任何渲染操作
        }

        // 设置底边栏字号，单位为 sp，值越大字号越大
        float textSizePrimary;
        float textSizeSecondary;

        // The secondary size is two thirds of the primary size in each case; MEDIUM is also the
        // default.
        switch (textSize) {
            case LARGE:
                textSizePrimary = spToPx(context, 45f);
                textSizeSecondary = spToPx(context, 30f);
                break;
            case SMALL:
                textSizePrimary = spToPx(context, 18f);
                textSizeSecondary = spToPx(context, 12f);
                break;
            case MEDIUM:
            default:
                textSizePrimary = spToPx(context, 30f);
                textSizeSecondary = spToPx(context, 20f);
                break;
        }

        // 设置底边栏颜色
        int textColorResolved = getTextColorValue(textColor);

        // 创建主栏画笔
        Paint textPaintPrimary = new Paint();
        textPaintPrimary.setColor(textColorResolved);
        textPaintPrimary.setTextSize(textSizePrimary);
        textPaintPrimary.setAntiAlias(true);

        // 创建副栏画笔
        Paint textPaintSecondary = new Paint();
        textPaintSecondary.setColor(textColorResolved);
        textPaintSecondary.setTextSize(textSizeSecondary);
        textPaintSecondary.setAntiAlias(true);

        // 计算主栏文字宽度和高度
        String primaryText = !isLine1Empty ? line1Text : "";
        float primaryWidth = !isLine1Empty ? textPaintPrimary.measureText(primaryText) : 0;
        float primaryHeight = !isLine1Empty
                ? (textPaintPrimary.descent() - textPaintPrimary.ascent())
                : 0;

        // 计算副栏文字宽度和高度
        StringBuilder secondaryTextBuilder = new StringBuilder();
        if (!isLine2Empty)
            secondaryTextBuilder.append(line2Text);
        // The second and third texts share one row, joined by two spaces only when both are
        // present.
        if (!isLine3Empty) {
            if (secondaryTextBuilder.length() > 0)
                secondaryTextBuilder.append("  ");
            secondaryTextBuilder.append(line3Text);
        }
        String secondaryText = secondaryTextBuilder.toString();
        boolean hasSecondaryText = secondaryText.length() > 0;
        float secondaryWidth = hasSecondaryText ? textPaintSecondary.measureText(secondaryText) : 0;
        float secondaryHeight = hasSecondaryText
                ? (textPaintSecondary.descent() - textPaintSecondary.ascent())
                : 0;

        // 计算水印文字总体的宽度和高度和底边栏在图片中的位置坐标
        float totalWidth = Math.max(primaryWidth, secondaryWidth);
        float totalHeight = primaryHeight + secondaryHeight;
        // 底边栏与图片边缘距离，单位为像素，值越大距离越大
        float padding = 10f;
        // Both rows start at the same x, so at the right corner the block's right edge sits 10px
        // from the border and the shorter row stays left-aligned inside it. Padding and margin are
        // raw pixels, unlike the sp-scaled text.
        float xPos = corner == Corner.BOTTOM_LEFT ? padding : canvasWidth - totalWidth - padding;
        // 底边栏与图片底边距离，单位为像素，值越大距离越大
        float margin = 20f;
        // Example: a canvas height of 1000 and row heights of 40 and 27 give yPos 913 and
        // baselines at 953 and 980; descenders hang below each baseline.
        float yPos = canvasHeight - totalHeight - margin;

        // 渲染主行
        if (!isLine1Empty)
            canvas.drawText(primaryText, xPos, yPos + primaryHeight, textPaintPrimary);

        // 渲染副行
        if (hasSecondaryText)
            canvas.drawText(secondaryText, xPos, yPos + primaryHeight + secondaryHeight, textPaintSecondary);
    }

    // 获取水印字体颜色实际值
    public static int getTextColorValue(WatermarkIndexEnum.TextColor color) {
        // Named constants map directly. ORANGE is built from RGB, and WHITE or any unlisted value
        // gives white.
        switch (color) {
            case RED:
                return Color.RED;
            case GREEN:
                return Color.GREEN;
            case BLUE:
                return Color.BLUE;
            case ORANGE:
                return Color.rgb(255, 165, 0);
            case DARK_GRAY:
                return Color.DKGRAY;
            case WHITE:
            default:
                return Color.WHITE;
        }
    }

    // 将 sp 单位转换为像素单位
    public static float spToPx(Context context, float sp) {
        // scaledDensity includes the user's font scale, e.g. 30sp at 3.0 gives 90px.
        return sp * context.getResources().getDisplayMetrics().scaledDensity;
    }
}
