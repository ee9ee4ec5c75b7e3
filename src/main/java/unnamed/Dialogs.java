package unnamed;

import java.util.Vector;

/**
 * Static helpers: colour shading, deep membership tests, and building popup dialogs.
 */
public final class Dialogs
{
    /** Adds delta to each of R, G and B, clamped to 0..255 (e.g. -10 on white gives 0xf5f5f5). */
    public static int shade(int rgb, int delta)
    {
        int r = clamp(((rgb >> 16) & 0xff) + delta);
        int g = clamp(((rgb >> 8) & 0xff) + delta);
        int b = clamp((rgb & 0xff) + delta);
        return (r << 16) | (g << 8) | b;
    }

    private static int clamp(int v)
    {
        return v < 0 ? 0 : (v > 255 ? 255 : v);
    }

    /** True when item is in v, in a Vector inside it, or in a container inside it. */
    public static boolean contains(Vector v, Item item)
    {
        if (v == null)
            return false;
        if (v.contains(item))
            return true;
        for (int i = 0; i < v.size(); i++)
        {
            Object o = v.elementAt(i);
            if (o instanceof Vector && contains((Vector) o, item))
                return true;
            if (o instanceof MenuContainer && o != item && contains(((MenuContainer) o).getItems(), item))
                return true;
        }
        return false;
    }

    /**
     * A closed popup at x, y of the given width: a bold title row when title is not empty, then
     * content wrapped to the width, if given.
     */
    public static Form create(String title, int x, int y, int width, LabelItem content)
    {
        Form form = new Form(title);
        form.x = x;
        form.y = y;
        form.width = width;
        form.visible = false;
        form.drawBorder = true;
        if (title != null && title.length() > 0)
        {
            LabelItem head = new LabelItem(title);
            head.font = Theme.boldFont;
            head.selectable = false;
            head.setWrap(true, width - 8);
            form.addMenuItem(head);
        }
        if (content != null)
        {
            content.selectable = false;
            content.setWrap(true, width - 8);
            form.addMenuItem(content);
        }
        return form;
    }

    /**
     * create(...) plus a focused text box holding text; the caller appends its buttons.
     */
    public static Form createInputDialog(String title, int x, int y, int width, LabelItem label, String text, String boxTitle)
    {
        Form form = create(title, x, y, width, label);
        TextBoxItem box = new TextBoxItem(boxTitle, text, 256, 0);
        box.setEditable(true);
        int index = form.addMenuItem(box);
        form.setFocusIndex(index);
        return form;
    }
}
