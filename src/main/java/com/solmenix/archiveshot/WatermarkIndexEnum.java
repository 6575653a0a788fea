/*
 * Integer-indexed enums for watermark settings: text size, text color, position and text content
 * source. Each constant stores a fixed index returned by getIndex, and fromIndex maps an index
 * back by linear search over values(). An unknown index falls back to a per-enum default (MEDIUM,
 * WHITE, BOTTOM_LEFT, PROJECT_NAME), so an out-of-range stored value never throws.
 */
package com.solmenix.archiveshot;

/** 水印配置用的索引枚举 */
public class WatermarkIndexEnum {

    public enum TextSize {
        LARGE(0), MEDIUM(1), SMALL(2);
        private final int index;
        TextSize(int index) { this.index = index; }
        public int getIndex() { return index; }
        /**
         * For example, fromIndex(2) returns SMALL and fromIndex(7) returns MEDIUM.
         */
        public static TextSize fromIndex(int index) {
            for (TextSize v : values()) if (v.index == index) return v;
            return MEDIUM;
        }
    }

    public enum TextColor {
        WHITE(0), DARK_GRAY(1), RED(2), BLUE(3), GREEN(4), ORANGE(5);
        private final int index;
        TextColor(int index) { this.index = index; }
        public int getIndex() { return index; }
        public static TextColor fromIndex(int index) {
            for (TextColor v : values()) if (v.index == index) return v;
            return WHITE;
        }
    }

    public enum Position {
        BOTTOM_LEFT(0), BOTTOM_RIGHT(1);
        private final int index;
        Position(int index) { this.index = index; }
        public int getIndex() { return index; }
        public static Position fromIndex(int index) {
            for (Position v : values()) if (v.index == index) return v;
            return BOTTOM_LEFT;
        }
    }

    public enum TextContent {
        NONE(0),        // 不显示
        PROJECT_NAME(1),// 工程名
        FOLDER_NAME(2), // 当前文件夹名称
        CAPTURE_TIME(3),// 拍摄时间
        CUSTOM(4);      // 自定义
        private final int index;
        TextContent(int index) { this.index = index; }
        public int getIndex() { return index; }
        /**
         * Lookup uses the stored index, not ordinal(), so reordering constants keeps existing
         * stored values mapping to the same content; unknown values default to PROJECT_NAME rather
         * than NONE.
         */
        public static TextContent fromIndex(int index) {
            for (TextContent v : values()) if (v.index == index) return v;
            return PROJECT_NAME;
        }
    }
}
