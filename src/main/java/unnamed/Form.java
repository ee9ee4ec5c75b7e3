package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A list of menu entries: the base of every MenuScreen, and on its own a popup menu or dialog that a
 * screen stacks over its list (closed, i.e. not visible, until shown).
 */
public class Form extends MenuContainer
{
    /** Arrow drawn beside entries that open a sub-menu; null when the image is missing. */
    public static Image arrowImage = Display.loadImage("/menuarrow.png");

    public int paddingTop = 0, paddingLeft = 0;
    /** A popup closes after a leaf entry was chosen. */
    public boolean dismissible = true;
    public boolean locked = false;
    public boolean finished = false;
    public String leftSoftLabel = Theme.selectLabel;
    public String rightSoftLabel = Theme.cancelLabel;
    public Item linkedItem;
    public boolean repaintNeeded = false;
    public int scrollY = 0;

    public Form(String title)
    {
        super();
        visible = false;
        wrapAround = true;
        selectable = true;
    }

    public int addMenuItem(Item item)
    {
        items.addElement(item);
        item.setOwner(this);
        item.setListener(this);
        item.setDirty(true);
        dirty = true;
        measuredHeight = -1;
        return items.size() - 1;
    }

    public void addItem(Item item)
    {
        addMenuItem(item);
    }

    /** Takes the entry out without adjusting focus or the visible range. */
    public Item removeMenuItemAt(int pos)
    {
        Item item = (Item) items.elementAt(pos);
        item.setFocused(false);
        items.removeElementAt(pos);
        if (screen != null)
            screen.removeFocus(item);
        item.owner = null;
        dirty = true;
        measuredHeight = -1;
        return item;
    }

    /**
     * Replaces an entry and returns the old one, which no longer reports its focus here; the new
     * one takes over its focus.
     */
    public Item setMenuItem(int pos, Item item)
    {
        Item old = (Item) items.elementAt(pos);
        if (old == item)
            return old;
        old.setFocused(false);
        items.setElementAt(item, pos);
        old.owner = null;
        old.setListener(null);
        item.setOwner(this);
        item.setListener(this);
        if (pos == focusIndex)
            item.setFocused(true);
        setDirty(true);
        return old;
    }

    public void setLastVisible(int index)
    {
        if (index > items.size() - 1)
            index = items.size() - 1;
        if (index < -1)
            index = -1;
        lastVisible = index;
    }

    /**
     * First focusable index from start going down or up; start (kept inside the list) if none.
     */
    public int findIndex(int start, boolean down)
    {
        int n = items.size();
        if (n == 0)
            return -1;
        for (int i = start; i >= 0 && i < n; i += down ? 1 : -1)
            if (((Item) items.elementAt(i)).isFocusable())
                return i;
        return start < 0 ? 0 : (start >= n ? n - 1 : start);
    }

    /**
     * Key handling of an open popup. Keys other than FIRE and the select key move the focus (or go
     * to the focused entry) and give null; FIRE and the select key give the focused entry, opening
     * its sub-menu when it has several entries. An entry that uses FIRE itself (a text box, a
     * check box) keeps it, and null is returned.
     */
    public Item itemForKey(int key, int action)
    {
        if (action != Canvas.FIRE && key != -7)
        {
            super.handleKey(key);
            return null;
        }
        if (focusIndex < 0)
            focusFirst();
        Item f = getFocused();
        if (f == this || f == null)
            return null;
        if (action == Canvas.FIRE && key != -7 && f.handleKey(key))
        {
            setDirty(true);
            requestRepaint();
            return null;
        }
        Form sub = f.getSubForm();
        if (sub != null && sub.items.size() > 1 && screen != null)
        {
            sub.x = x + 10;
            sub.y = f.bounds[1];
            if (sub.width == 0)
                sub.width = width > 20 ? width - 10 : screenWidth() - 2 * sub.x;
            screen.addPopup(sub);
        }
        return f;
    }

    private void focusFirst()
    {
        int i = findIndex(0, true);
        if (i >= 0 && ((Item) items.elementAt(i)).isFocusable())
            setFocusIndex(i);
    }

    /** An opened popup starts with its first focusable entry focused. */
    public void setVisible(boolean visible)
    {
        super.setVisible(visible);
        // An open popup holds the keys: ChatScreen leaves them to its menu while it is locked.
        locked = visible;
        if (visible && focusIndex < 0)
            focusFirst();
    }

    /**
     * The bottom menu popup paints its labels swapped (MenuScreen.paintScreen), so default labels
     * are swapped for it; both kinds select with the left key and close with the right key.
     */
    public void setOwner(Form form)
    {
        super.setOwner(form);
        if (form instanceof MenuScreen && form != this)
        {
            boolean bottom = ((MenuScreen) form).popup == this;
            boolean defaults = (leftSoftLabel == Theme.selectLabel && rightSoftLabel == Theme.cancelLabel)
                || (leftSoftLabel == Theme.cancelLabel && rightSoftLabel == Theme.selectLabel);
            if (defaults)
            {
                leftSoftLabel = bottom ? Theme.cancelLabel : Theme.selectLabel;
                rightSoftLabel = bottom ? Theme.selectLabel : Theme.cancelLabel;
            }
        }
    }

    public int getHeight(Graphics g)
    {
        if (this instanceof MenuScreen)
            return super.getHeight(g);
        if (fixedHeight >= 0)
            return fixedHeight;
        int h = 2 * (paddingTop + 1);
        for (int i = 0; i < items.size(); i++)
            h += ((Item) items.elementAt(i)).getHeight(g);
        measuredHeight = h;
        return h;
    }

    /**
     * Paints whether or not the form counts as visible. A popup is cut to its own height, filled,
     * framed and inset by its padding.
     */
    public void paint(Graphics g, int w, int h)
    {
        width = w;
        bounds[0] = g.getTranslateX();
        bounds[1] = g.getTranslateY();
        bounds[2] = bounds[0] + w;
        bounds[3] = h;
        if (this instanceof MenuScreen)
        {
            paintContent(g, w, h);
            dirty = false;
            return;
        }
        int ph = getHeight(g);
        if (ph < h)
            h = ph;
        bounds[3] = h;
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        g.clipRect(0, 0, w, h);
        setDirty(true);
        g.setColor(bgColor >= 0 ? bgColor : Theme.backgroundColor);
        g.fillRect(0, 0, w, h);
        int insetX = 1 + paddingLeft, insetY = 1 + paddingTop;
        g.translate(insetX, insetY);
        g.clipRect(0, 0, w - 2 * insetX, h - 2 * insetY);
        paintContent(g, w - 2 * insetX, h - 2 * insetY);
        g.translate(-insetX, -insetY);
        g.setClip(cx, cy, cw, ch);
        g.clipRect(0, 0, w, h);
        g.setColor(borderColor >= 0 ? borderColor : Theme.borderColor);
        g.drawRect(0, 0, w - 1, h - 1);
        g.setClip(cx, cy, cw, ch);
        dirty = false;
    }

    /** RosterScreen's count of entries pinned at the top; nothing reads it. */
    public void setFixedItems(int count)
    {
    }
}
