package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A filled rectangle of fixed height, used as a spacer or bar.
 */
public final class ColorBlock
    extends Displayable2
{
    public ColorBlock(int block)
    {
        this.height = block;
    }
    
    public ColorBlock(int block, int color)
    {
        this.height = block;
        this.setColor(color);
    }

    public final void paintRect(Graphics g, int width, int offset)
    {
        // A negative color means "unset" and falls back to the theme default.
        g.setColor(color >= 0 ? color : Theme.defaultColor);
        g.fillRect(0, 0, width, height);
    }
}
