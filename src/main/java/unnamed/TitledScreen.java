package unnamed;

import javax.microedition.lcdui.Image;

/**
 * A screen whose first row is a header of an icon and a caption. Subclasses fill the rest and
 * are told in onShow when they are shown.
 */
public abstract class TitledScreen extends MenuScreen
{
    public static StringTable strings = StringTable.getInstance();

    public LabelItem icon = new LabelItem((Image) null);
    public LabelItem caption = new LabelItem("");
    public VerticalLayout header = new VerticalLayout(2);

    public TitledScreen()
    {
        caption.font = Theme.boldFont;
        caption.selectable = false;
        icon.selectable = false;
        header.addItem(icon, 0, 0, 0);
        header.addItem(caption, 1, 0, 0);
        header.selectable = false;
        addMenuItem(header);
    }

    public abstract void onShow();

    public void onEnter()
    {
        onShow();
    }
}
