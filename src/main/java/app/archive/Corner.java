/*
 * Names the two bottom corners where drawWatermark anchors its text block.
 */
package app.archive;

// 水印角落枚举，表示图片底部的可用位置
public enum Corner {
    BOTTOM_LEFT,
    BOTTOM_RIGHT
}
