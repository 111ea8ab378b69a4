package unnamed;

import javax.microedition.lcdui.Font;

/**
 * UI constants and geometry tables.
 */
public final class UiConstants {
    public static int messageWidth = 120;
    /**
     * System face, plain style, small size.
     */
    public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static final int fontHeight = font.getHeight();
    /**
     * Width of one CJK ideograph in this font, measured once at class load.
     */
    public static final int wideCharWidth = font.stringWidth("\u5f3a");
    public static int bagCapacity = 160;
    public static int shake = 0;

    /**
     * Transform combination table: the row is the current sprite transform,
     * the column the transform applied on top of it.
     */
    public static final int[][] flipTable = { { 0, 1, 2, 3, 4, 5, 6, 7 },
            { 1, 0, 3, 2, 6, 7, 4, 5 }, { 2, 3, 0, 1, 5, 4, 7, 6 },
            { 3, 2, 1, 0, 7, 6, 5, 4 }, { 4, 6, 5, 7, 0, 1, 2, 3 },
            { 5, 7, 4, 6, 2, 3, 0, 1 }, { 6, 4, 7, 5, 1, 0, 3, 2 }, { 7, 5, 6, 4, 3, 2, 1, 0 } };

    public static final int[][] tileTable = { { 0, 0, 17, 0, 5, 0 },
            { 0, 0, 16, 11, 6, 0 }, { 0, 26, 24, 10, 7, 0 },
            { 19, 25, 3, 20, 8, 0 }, { 18, 0, 2, 1, 0, 0 }, { 13, 22, 9, 23, 14, 15 },
            { 0, 0, 21, 12, 0, 0 } };

    public static final int[] shakeOffsets = { -3, -6, 3, 6 };

    public static final int[] hitSpriteIds = { 322, 321 };
}
