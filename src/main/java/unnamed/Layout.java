/*
 * Holds a fixed array of child slots and paints them in order. Each slot's size goes to the
 * subclass methods paintChild and advance, and the last occupied slot gets what is left through
 * paintRemaining. Calls that set dirty, screen, owner, text color and style are passed on to every
 * non-null child. Focus is kept as a slot index: gaining focus picks a focusable child, and keys
 * go to that child first. In direction 2, LEFT and RIGHT move focus across the slots.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * A fixed number of child slots painted one after another, as rows (HorizontalLayout, direction
 * 1) or as columns (VerticalLayout, direction 2). Weight 1 makes a child's size a percentage.
 */
public abstract class Layout extends Item
{
    public Item[] children;
    /** 1 = rows, 2 = columns. */
    public int direction;
    public int flags;
    public boolean autoFit;
    /** Slot of the focused child, -1 for none. */
    public int focusIndex = -1;

    public Layout(int count)
    {
        // All slots start empty, and their number stays fixed.
        children = new Item[count];
        selectable = true;
    }

    public abstract void setChild(Item item, int index, int size, int weight);

    public abstract int getChildSize(int index);

    public abstract int getMainSize(Graphics graphics, int available);

    public abstract void paintChild(int index, Graphics graphics, int width, int height, int size);

    public abstract void paintRemaining(int index, Graphics graphics, int width, int height, int used);

    public abstract void advance(Graphics graphics, int offset);

    public abstract int getHeight(Graphics graphics);

    /** Puts item into a slot; the same item may sit in more than one. */
    public void addItem(Item item, int index, int size, int weight)
    {
        setChild(item, index, size, weight);
        // The item takes the layout's current screen; later setScreen calls reach it too, because
        // setScreen walks the children.
        item.setScreen(screen);
        dirty = true;
    }

    public Item getItem(int index)
    {
        return children[index];
    }

    public void paintContent(Graphics g, int w, int h)
    {
        // Saved so that every translation made through advance can be undone at the end.
        int tx = g.getTranslateX(), ty = g.getTranslateY();
        if (bgColor >= 0)
        {
            g.setColor(bgColor);
            g.fillRect(0, 0, w, h);
        }
        // The last occupied slot is painted by paintRemaining rather than by the loop.
        int last = children.length - 1;
        while (last >= 0 && children[last] == null)
            last--;
        // Percentages refer to the width when direction is 2 and to the height otherwise.
        int main = getMainSize(g, direction == 2 ? w : h);
        int used = 0;
        for (int i = 0; i < last; i++)
        {
            if (children[i] == null)
                continue;
            // Weight 1 reads the slot size as a percentage of main; other weights use it in
            // pixels. For example, main 160 and size 30 give 48. With slots 0 and 1 filled, slot 0
            // takes 48, and slot 1 gets paintRemaining with used 48.
            int size = children[i].weight == 1 ? main * getChildSize(i) / 100 : getChildSize(i);
            paintChild(i, g, w, h, size);
            advance(g, size);
            used += size;
        }
        if (last >= 0)
            paintRemaining(last, g, w, h, used);
        // Translates by the difference, so the graphics ends at the translation it had on entry.
        g.translate(tx - g.getTranslateX(), ty - g.getTranslateY());
    }

    public boolean needsRepaint()
    {
        if (dirty)
            return true;
        // A child that is this layout itself is skipped, so the check does not recurse without
        // end.
        for (int i = 0; i < children.length; i++)
            if (children[i] != null && children[i] != this && children[i].needsRepaint())
                return true;
        return false;
    }

    public void setDirty(boolean dirty)
    {
        this.dirty = dirty;
        for (int i = 0; i < children.length; i++)
            if (children[i] != null)
                children[i].setDirty(dirty);
    }

    public void setScreen(MenuScreen screen)
    {
        this.screen = screen;
        for (int i = 0; i < children.length; i++)
            if (children[i] != null)
                children[i].setScreen(screen);
    }

    public void setOwner(Form form)
    {
        super.setOwner(form);
        for (int i = 0; i < children.length; i++)
            if (children[i] != null)
                children[i].owner = form;
    }

    public void setTextColor(int color)
    {
        super.setTextColor(color);
        for (int i = 0; i < children.length; i++)
            if (children[i] != null)
                children[i].setTextColor(color);
    }

    public void setStyle(int style)
    {
        super.setStyle(style);
        for (int i = 0; i < children.length; i++)
            if (children[i] != null)
                children[i].setStyle(style);
    }

    public boolean isFocusable()
    {
        // Focusable only when selectable, visible and holding at least one focusable child.
        if (!selectable || !visible)
            return false;
        for (int i = 0; i < children.length; i++)
            if (children[i] != null && children[i].isFocusable())
                return true;
        return false;
    }

    /** Gaining focus focuses the last focusable child (the label of a group row). */
    public void setFocused(boolean focused)
    {
        super.setFocused(focused);
        if (focused)
        {
            // A stored slot that is still focusable is kept, so focus returns where it was.
            // Otherwise the search runs from the last slot downward.
            if (focusIndex < 0 || children[focusIndex] == null || !children[focusIndex].isFocusable())
            {
                focusIndex = -1;
                for (int i = children.length - 1; i >= 0; i--)
                    if (children[i] != null && children[i].isFocusable())
                    {
                        focusIndex = i;
                        break;
                    }
            }
            if (focusIndex >= 0)
                children[focusIndex].setFocused(true);
        }
        else if (focusIndex >= 0 && children[focusIndex] != null)
        {
            // focusIndex is kept on losing focus, so the same slot is used when focus comes back.
            children[focusIndex].setFocused(false);
        }
    }

    public Item getFocused()
    {
        // Descends through nested layouts to the innermost focused item.
        if (focused && focusIndex >= 0 && children[focusIndex] != null)
            return children[focusIndex].getFocused();
        return this;
    }

    /**
     * The focused child gets the key first; in a row of columns LEFT and RIGHT then move the focus
     * between focusable children (e.g. OK and Cancel buttons).
     */
    public boolean handleKey(int keyCode)
    {
        if (focusIndex >= 0 && children[focusIndex] != null && children[focusIndex].handleKey(keyCode))
            return true;
        if (direction != 2)
            return false;
        int action = gameAction(keyCode);
        int step = action == Canvas.LEFT ? -1 : (action == Canvas.RIGHT ? 1 : 0);
        // Other keys, or having no focused slot, leave the key to the caller.
        if (step == 0 || focusIndex < 0)
            return false;
        // Walks in the key's direction, skipping empty and unfocusable slots. For example, with
        // focus at 0, RIGHT, slot 1 empty and slot 2 focusable, focus moves to 2. Running off
        // either end returns false.
        for (int i = focusIndex + step; i >= 0 && i < children.length; i += step)
        {
            if (children[i] != null && children[i].isFocusable())
            {
                children[focusIndex].setFocused(false);
                focusIndex = i;
                children[i].setFocused(true);
                dirty = true;
                requestRepaint();
                return true;
            }
        }
        return false;
    }
}
