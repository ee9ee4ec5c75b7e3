/*
 * Item that paints a solid rectangle at its own height, filled with its background colour or else
 * the theme border colour.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ColorBlock
    extends Item
{
    public ColorBlock(int height)
    {
        this.height = height;
    }
    
    public ColorBlock(int height, int color)
    {
        this.height = height;
        this.setBackground(color);
    }

    public final void paintContent(Graphics g, int width, int offset)
    {
        // A negative background means none was set, so the border colour is painted instead.
        g.setColor(bgColor >= 0 ? bgColor : Theme.borderColor);
        g.fillRect(0, 0, width, height);
    }

    /**
     * Fills with one of the theme colours: 0 primary, 1 secondary, 2 accent, 3 highlight, 4 border.
     */
    public final void setColorIndex(int index)
    {
        int[] palette = {Theme.primaryColor, Theme.secondaryColor, Theme.accentColor, Theme.highlightColor, Theme.borderColor};
        // An index outside 0 to 4 throws ArrayIndexOutOfBoundsException.
        this.setBackground(palette[index]);
    }
}
