package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Lists the own-presence choices of Profiles. In mode 1 (from the roster) a choice sends that
 * presence through Session; the offline choice logs out. The screen then closes.
 */
public final class StatusScreen extends MenuScreen
{
    private static StatusScreen instance = null;

    private int mode = 0;
    /** The code last chosen (also kept when not connected). */
    public int chosenCode = 0;
    private LabelItem[] choices = new LabelItem[0];
    private final LabelItem selectItem = new LabelItem("");
    private final LabelItem closeItem = new LabelItem("");

    private StatusScreen()
    {
        setPopup(new Form(""));
        // Two entries: the right soft key takes entry 0, the left one entry 1.
        popup.addMenuItem(closeItem);
        popup.addMenuItem(selectItem);
        build();
    }

    public static synchronized StatusScreen getInstance()
    {
        if (instance == null)
            instance = new StatusScreen();
        return instance;
    }

    /** 1: opened from the roster, a choice is sent at once; 0: only remembered. */
    public void setMode(int mode)
    {
        this.mode = mode;
        build();
    }

    private void build()
    {
        StringTable strings = StringTable.getInstance();
        setTitle(strings.getString(51));
        selectItem.setText(strings.getString(38));
        closeItem.setText(strings.getString(20));
        clearItems();
        Profiles profiles = Profiles.getInstance();
        choices = new LabelItem[profiles.count()];
        int focus = 0;
        for (int i = 0; i < choices.length; i++)
        {
            Image image = null;
            try
            {
                image = ImageCache.getInstance().getImage(Session.getInstance().self, null, profiles.getCode(i));
            }
            catch (Throwable t)
            {
            }
            choices[i] = new LabelItem(image, profiles.getName(i));
            choices[i].selectable = true;
            addMenuItem(choices[i]);
            if (profiles.getCode(i) == chosenCode)
                focus = i;
        }
        if (choices.length > 0)
            focusItem(choices[focus]);
    }

    public void onMenuItemCommand(Item item)
    {
        choose(item);
    }

    public void onMenuItemSelected(Item item)
    {
        if (item == closeItem)
            Display.getInstance().close(this);
        else if (item == selectItem)
            choose(getFocused());
    }

    private void choose(Item item)
    {
        for (int i = 0; i < choices.length; i++)
        {
            if (choices[i] != item)
                continue;
            chosenCode = Profiles.getInstance().getCode(i);
            Display.getInstance().close(this);
            if ((mode == 1) && RosterScreen.isConnected())
            {
                Session.getInstance().setState(chosenCode, null);
                // Repaints the roster's status line with the new own status icon.
                RosterScreen.getInstance().requestRepaint();
            }
            return;
        }
    }
}
