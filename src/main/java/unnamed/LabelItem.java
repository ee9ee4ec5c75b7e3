/*
 * Draws one row made of an optional leading column supplied by subclasses, an optional image and a
 * text, and reports the row's height. getLines breaks the text into lines and caches them by text
 * width, text reference and font. getHeight and paintContent both go through getLines, so the
 * setters only mark the item dirty and reset measuredHeight. Without wrapping the text stays on
 * one line, and paintContent shortens it with ".." when it is too wide.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A label: an optional image at the left and a text, on one line or wrapped to a width.
 */
public class LabelItem extends Item
{
    public String text = "";
    public Image image;
    /** Graphics anchor bits: LEFT, HCENTER or RIGHT. */
    public int alignment = Graphics.LEFT;
    public boolean wrap = false;
    public int wrapWidth = -1;
    public int fixedHeight = -1;
    public boolean autoSize = false;
    public int marginX = 0, marginY = 0;
    public ChangeListener changeListener;

    /**
     * Cache of the last getLines result. It is reused only while the text width, the text
     * reference (compared with ==) and the font object all match, so assigning an equal but
     * different String recomputes it.
     */
    private Vector lines;
    private int linesWidth = -1;
    private String linesText;
    private Font linesFont;

    public LabelItem(String text)
    {
        setText(text);
        // A label built from text alone can take focus.
        selectable = true;
    }

    public LabelItem(Image image)
    {
        this.image = image;
        // A label built from an image alone never takes focus.
        selectable = false;
    }

    public LabelItem(Image image, String text)
    {
        this.image = image;
        setText(text);
        // Selectable only with non-empty text. A null text counts as empty, because setText stores
        // "".
        selectable = this.text.length() > 0;
    }

    public void setText(String text)
    {
        this.text = text != null ? text : "";
        // -1 forces the height to be measured again.
        measuredHeight = -1;
        dirty = true;
    }

    public void setImage(Image image)
    {
        this.image = image;
        measuredHeight = -1;
        dirty = true;
    }

    /**
     * true wraps the text to width (-1: the width of the last paint, else the screen's); false
     * keeps it on one line.
     */
    public void setWrap(boolean wrap, int width)
    {
        this.wrap = wrap;
        this.wrapWidth = width;
        measuredHeight = -1;
        dirty = true;
    }

    /** -1 gives the natural height. */
    public void setFixedHeight(int height)
    {
        // Any value below -1 is stored as -1, meaning no fixed height. measuredHeight is left
        // alone because getHeight returns fixedHeight directly.
        fixedHeight = height < -1 ? -1 : height;
        dirty = true;
    }

    public void setMargins(int horizontal, int vertical)
    {
        marginX = horizontal;
        marginY = vertical;
        measuredHeight = -1;
        dirty = true;
    }

    /** Width of the column painted left of the image and text (check boxes). */
    protected int leadingWidth()
    {
        return 0;
    }

    /** Paints the leading column at x, inside height h. */
    protected void paintLeading(Graphics g, int x, int h, int color)
    {
    }

    private int textAreaWidth(int w)
    {
        // The 4 covers a 2-pixel gap on each side, since paintContent draws from marginX + 2 to w
        // - marginX - 2. For example, w 176 with marginX 2 and no image or leading column gives
        // 168. The result can be zero or negative, which getLines treats as no wrapping.
        int tw = w - 2 * marginX - 4 - leadingWidth();
        if (image != null)
            tw -= image.getWidth() + 2;
        return tw;
    }

    /** The text broken into lines for the given total width. */
    protected Vector getLines(int w)
    {
        Font f = getFont();
        int tw = textAreaWidth(w);
        if (lines != null && linesWidth == tw && linesText == text && linesFont == f)
            return lines;
        Vector v = new Vector();
        if (!wrap || tw <= 0)
        {
            v.addElement(text);
        }
        else
        {
            int start = 0;
            int len = text.length();
            while (start < len)
            {
                int nl = text.indexOf('\n', start);
                int end = nl < 0 ? len : nl;
                if (end == start)
                {
                    v.addElement("");
                    start = end + 1;
                    continue;
                }
                // longest piece of start..end that fits, broken at a space where possible
                int cut = end;
                // While the piece is too wide, cut jumps back to the last space after start, or
                // else drops one character. For example, with "ab cd" where only "ab" fits, cut
                // goes from 5 to the space at 2, and "ab" fits. Skipping spaces then makes the
                // next line "cd".
                while (cut > start && f.substringWidth(text, start, cut - start) > tw)
                {
                    int sp = text.lastIndexOf(' ', cut - 1);
                    if (sp > start)
                        cut = sp;
                    else
                        cut--;
                }
                // If not even one character fits, one is taken anyway so the loop always advances.
                if (cut == start)
                    cut = start + 1;
                v.addElement(text.substring(start, cut));
                start = cut;
                // A line that ends at a newline consumes it. So "ab\n" yields one line, and
                // "ab\n\ncd" yields "ab", "" and "cd".
                if (start == end && nl >= 0)
                    start++;
                while (start < len && start < end && text.charAt(start) == ' ')
                    start++;
            }
            // Empty text still gives one empty line.
            if (v.size() == 0)
                v.addElement("");
        }
        lines = v;
        linesWidth = tw;
        linesText = text;
        linesFont = f;
        return v;
    }

    private int layoutWidth()
    {
        // wrapWidth counts only when wrapping is on and it is positive. Otherwise the item's width
        // is used, or the screen width while that width is not yet set.
        if (wrap && wrapWidth > 0)
            return wrapWidth;
        return width > 0 ? width : screenWidth();
    }

    public int getHeight(Graphics g)
    {
        if (!visible)
            return 0;
        if (fixedHeight >= 0)
            return fixedHeight;
        Font f = getFont();
        // For example, 3 lines of a 14-pixel font beside a 16-pixel image give 42 + 2*spacing +
        // 2*marginY + 2.
        int th = getLines(layoutWidth()).size() * f.getHeight();
        int ih = image != null ? image.getHeight() : 0;
        measuredHeight = Math.max(th, ih) + 2 * spacing + 2 * marginY + 2;
        return measuredHeight;
    }

    protected int getTextColor()
    {
        // A focused selectable label is drawn in Theme.whiteColor over the focus color. A
        // textColor below 0 falls back to Theme.textColor.
        if (focused && selectable)
            return Theme.whiteColor;
        return textColor >= 0 ? textColor : Theme.textColor;
    }

    public void paintContent(Graphics g, int w, int h)
    {
        boolean highlight = focused && selectable;
        g.setColor(highlight ? getFocusColor() : getBackground());
        g.fillRect(0, 0, w, h);
        int color = getTextColor();
        int x = marginX + 2;
        int lw = leadingWidth();
        if (lw > 0)
        {
            paintLeading(g, x, h, color);
            x += lw;
        }
        if (image != null)
        {
            g.drawImage(image, x, (h - image.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
            x += image.getWidth() + 2;
        }
        // The background and the image are drawn even when there is no text.
        if (text.length() == 0)
            return;
        Font f = getFont();
        g.setFont(f);
        g.setColor(color);
        Vector v = getLines(wrap && wrapWidth > 0 ? Math.min(wrapWidth, w) : w);
        int right = w - marginX - 2;
        int tw = right - x;
        // Lines are centred vertically but never start above marginY, so text taller than h runs
        // off the bottom.
        int ty = (h - v.size() * f.getHeight()) / 2;
        if (ty < marginY)
            ty = marginY;
        for (int i = 0; i < v.size(); i++)
        {
            String line = (String) v.elementAt(i);
            // Only unwrapped lines are shortened; wrapped lines were already broken to fit.
            if (!wrap && f.stringWidth(line) > tw)
                line = truncate(line, f, tw);
            // Centred text uses the middle of the span from x to right, which begins after the
            // image.
            if ((alignment & Graphics.HCENTER) != 0)
                g.drawString(line, x + tw / 2, ty, Graphics.TOP | Graphics.HCENTER);
            else if ((alignment & Graphics.RIGHT) != 0)
                g.drawString(line, right, ty, Graphics.TOP | Graphics.RIGHT);
            else
                g.drawString(line, x, ty, Graphics.TOP | Graphics.LEFT);
            ty += f.getHeight();
        }
    }

    static String truncate(String s, Font f, int w)
    {
        int dots = f.stringWidth("..");
        int n = s.length();
        // Drops characters from the end until the prefix plus ".." fits in w. If none fit, the
        // result is just "..", even when that is wider than w.
        while (n > 0 && f.substringWidth(s, 0, n) + dots > w)
            n--;
        return s.substring(0, n) + "..";
    }

    public boolean handleKey(int keyCode)
    {
        // A label consumes no keys.
        return false;
    }
}
