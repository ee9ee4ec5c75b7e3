package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Base of every widget of the canvas toolkit: position and size, colours, focus and dirty flags,
 * and the links to the list, form and screen that hold it. Colours are 0xRRGGBB, -1 means unset.
 */
public class Item
{
    public int x, y, width, height;
    /** Cached height, -1 means it must be computed again. */
    public int measuredHeight = -1;
    public int prefWidth, prefHeight, weight;
    public boolean visible = true;
    public boolean selectable = false;
    public boolean focused = false;
    public boolean dirty = true;
    public boolean stretch, fixed, hasArrow, drawBorder;
    public int bgColor = -1, textColor = -1, borderColor = -1, borderWidth = -1;
    public int itemGap = -1, bottomGap = -1, spacing = 0, style = 0;
    public Font font;
    public Object data;
    /** {absolute x, absolute y, absolute right edge, height}, refreshed on paint. */
    public int[] bounds = new int[4];
    public Form owner;
    public MenuScreen screen;
    public ItemListener listener;
    public Item parent;
    public Form subForm;

    public Item()
    {
    }

    public int getHeight(Graphics g)
    {
        return visible ? height : 0;
    }

    /**
     * Paints the item at the current origin inside w x h, keeps h as its measured height and clears
     * its dirty flag.
     */
    public void paint(Graphics g, int w, int h)
    {
        if (!visible || h <= 0)
        {
            dirty = false;
            return;
        }
        width = w;
        bounds[0] = g.getTranslateX();
        bounds[1] = g.getTranslateY();
        bounds[2] = bounds[0] + w;
        bounds[3] = h;
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        g.clipRect(0, 0, w, h);
        paintContent(g, w, h);
        if (drawBorder)
            paintRect(g, 0, 0, w - 1, h - 1);
        g.setClip(cx, cy, cw, ch);
        // The height it was laid out with stays its measured height until it is marked dirty
        // again, so a container measured against the clip keeps its row height after painting.
        measuredHeight = h;
        dirty = false;
    }

    /** Hook for the item's own drawing. */
    public void paintContent(Graphics g, int w, int h)
    {
    }

    public void paintRect(Graphics g, int x, int y, int w, int h)
    {
        int c = g.getColor();
        g.setColor(borderColor >= 0 ? borderColor : Theme.borderColor);
        g.drawRect(x, y, w, h);
        if (borderWidth > 1)
            g.drawRect(x + 1, y + 1, w - 2, h - 2);
        g.setColor(c);
    }

    public boolean handleKey(int keyCode)
    {
        return false;
    }

    public boolean isFocusable()
    {
        return selectable && visible;
    }

    public void setFocused(boolean focused)
    {
        this.focused = focused;
        dirty = true;
    }

    public Item getFocused()
    {
        return this;
    }

    public boolean needsRepaint()
    {
        return dirty;
    }

    public void setDirty(boolean dirty)
    {
        this.dirty = dirty;
    }

    public void setActive(boolean active)
    {
        setDirty(active);
    }

    public boolean requestRepaint()
    {
        return screen != null ? screen.requestRepaint() : false;
    }

    public void setVisible(boolean visible)
    {
        this.visible = visible;
        dirty = true;
    }

    public void setOwner(Form form)
    {
        owner = form;
        setScreen(form instanceof MenuScreen ? (MenuScreen) form : (form != null ? form.screen : null));
    }

    public void setScreen(MenuScreen screen)
    {
        this.screen = screen;
    }

    public void setListener(ItemListener listener)
    {
        this.listener = listener;
    }

    public void setParent(Item parent)
    {
        this.parent = parent;
    }

    public void setStretch(boolean stretch)
    {
        this.stretch = stretch;
    }

    public void setStyle(int style)
    {
        this.style = style;
    }

    public void setWidth(int width)
    {
        this.width = width;
        measuredHeight = -1;
        dirty = true;
    }

    public void setBackground(int color)
    {
        if (bgColor != color)
        {
            bgColor = color;
            dirty = true;
        }
    }

    public void setTextColor(int color)
    {
        textColor = color;
        dirty = true;
    }

    public void setBorderColor(int color)
    {
        borderColor = color;
        dirty = true;
    }

    /** Labels show images; the base item has none. */
    public void setImage(Image image)
    {
    }

    public Form getSubForm()
    {
        return subForm;
    }

    public void setSubForm(Form form)
    {
        subForm = form;
        hasArrow = form != null;
        dirty = true;
    }

    public Font getFont()
    {
        if (font != null)
            return font;
        if (parent != null)
            return parent.getFont();
        return Theme.plainFont;
    }

    /** The colour under the item: its own, else the enclosing item's, else the theme's. */
    public int getBackground()
    {
        if (bgColor >= 0)
            return bgColor;
        if (parent != null && parent != this)
            return parent.getBackground();
        if (listener instanceof Item && listener != this)
            return ((Item) listener).getBackground();
        return Theme.backgroundColor;
    }

    /** Background of a focused row; lists may choose their own. */
    public int getFocusColor()
    {
        if (parent != null && parent != this)
            return parent.getFocusColor();
        if (listener instanceof Item && listener != this)
            return ((Item) listener).getFocusColor();
        return Theme.focusColor;
    }

    /** Width used to wrap text before the first paint. */
    static int screenWidth()
    {
        Display d = Display.getInstance();
        return d != null ? d.getWidth() : 176;
    }

    static int gameAction(int keyCode)
    {
        Display d = Display.getInstance();
        try
        {
            return d != null ? d.getGameAction(keyCode) : 0;
        }
        catch (IllegalArgumentException e)
        {
            return 0;
        }
    }
}
