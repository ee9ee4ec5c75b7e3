/*
 * Draws a square check box before the label text and flips its state on FIRE. handleKey toggles
 * checked, marks the item dirty, tells the change listener, reactivates the owning screen and asks
 * for a repaint; setChecked changes the state without any of the notification. leadingWidth
 * reserves the box's space, and paintLeading draws the box vertically centred in the row.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * A check box with a text; FIRE toggles it and tells the change listener.
 */
public class CheckItem extends LabelItem
{
    public boolean checked;

    public CheckItem(String text)
    {
        this(text, false);
    }

    public CheckItem(String text, boolean checked)
    {
        super(text);
        this.checked = checked;
    }

    /** Sets the state without telling the listener. */
    public void setChecked(boolean checked)
    {
        this.checked = checked;
        dirty = true;
    }

    public boolean handleKey(int keyCode)
    {
        // Returning false leaves every key other than FIRE unhandled.
        if (gameAction(keyCode) != Canvas.FIRE)
            return false;
        checked = !checked;
        dirty = true;
        if (changeListener != null)
            changeListener.onItemChanged(this);
        if (screen != null)
            screen.setActive(true);
        requestRepaint();
        return true;
    }

    protected int leadingWidth()
    {
        // The box is one font height wide, plus a two-pixel gap before the text.
        return getFont().getHeight() + 2;
    }

    protected void paintLeading(Graphics g, int x, int h, int color)
    {
        // The box is two pixels smaller than the font height and centred in the row height; e.g.
        // font height 14 and row height 20 give size 12 at y 4.
        int size = getFont().getHeight() - 2;
        int y = (h - size) / 2;
        g.setColor(Theme.whiteColor);
        g.fillRect(x, y, size, size);
        g.setColor(Theme.borderColor);
        g.drawRect(x, y, size - 1, size - 1);
        if (checked)
        {
            g.setColor(Theme.textColor);
            // The tick runs from the left middle down to a point near the bottom centre, then up
            // to the top right; each segment is drawn twice, one pixel apart, for a two-pixel
            // stroke.
            int x1 = x + 2, y1 = y + size / 2;
            int x2 = x + size / 2 - 1, y2 = y + size - 3;
            int x3 = x + size - 3, y3 = y + 2;
            g.drawLine(x1, y1, x2, y2);
            g.drawLine(x1, y1 + 1, x2, y2 + 1);
            g.drawLine(x2, y2, x3, y3);
            g.drawLine(x2, y2 + 1, x3, y3 + 1);
        }
    }
}
