/*
 * Static colours, fonts and labels shared by the UI code, such as the margin that AdScreen
 * subtracts from the screen width. Colours are 0xRRGGBB ints and are public and non-final, so they
 * can be changed at run time. The fonts, margin and scroll bar width are fixed.
 */
package unnamed;

import javax.microedition.lcdui.Font;

public final class Theme
{

    public static int primaryColor = 0x223377;
    public static int secondaryColor = 0x223377;
    public static int accentColor = 0x223377;
    public static int highlightColor = 0x425397;
    public static int borderColor = 0x223377;
    public static int focusColor = 0x425397;
    public static int dimColor = 0x2407db;
    public static int selectionColor = 0x4427fb;
    public static int shadowColor = 0xb0c2c8;
    public static int lightColor = 0xddddff;
    public static int whiteColor = 0xffffff;
    public static int grayColor = 0x888888;
    public static int softLightColor = 0xddddff;
    public static int blackColor = 0;
    public static int clearColor = 0;
    public static int tintColor = 0x3b5997;
    public static int warmColor = 0xdde7ec;
    public static int warmColor2 = 0xdde7ec;
    public static int darkGrayColor = 0x444444;
    public static int mutedColor = 0xaaaaaa;
    public static int textColor = 0x223377;
    public static int iconColor = 0xacc2d8;
    public static boolean initialized = false;
    /**
     * Final, so it is assigned exactly once, in the static initializer, as 7 px.
     */
    public static final int margin;
    public static final Font plainFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static final Font boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    /**
     * Returned by getFont. It has the same face, style and size as plainFont.
     */
    private static final Font defaultFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Soft key labels, which are plain strings that can be replaced at run time.
     */
    public static String cancelLabel = "CANCEL";
    public static String selectLabel = "SELECT";
    public static String actionsLabel = "ACTIONS";
    public static String menuLabel = "MENU";
    /** Width of the scroll bar column, also the height of its arrow zones. */
    public static final int SCROLLBAR_X = 10;
    public static int backgroundColor = 0xffffff;
    public static int scrollTrackColor = 0xdde7ec;
    public static int scrollThumbColor = 0x3b5997;
    public static int menuColor = 0xddddff;
    public static boolean doubleSeparator = false;

    public static Font getFont()
    {
        return defaultFont;
    }

    static 
    {
        margin = 7;
    }
}
