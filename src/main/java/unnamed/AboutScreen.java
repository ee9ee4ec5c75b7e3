/*
 * A lazily built single screen: the constructor lays out one centred, wrapped, unselectable line
 * per about text and puts one close entry in the popup form. The title and close label are fetched
 * from StringTable again every time the screen is entered, so they follow a language change, while
 * the about lines keep the text they were built with.
 */
package unnamed;

import msonar.SMidlet;

/**
 * The About screen: AppStrings.aboutLines with %V replaced by the MIDlet version; Close returns
 * to the screen it was opened from.
 */
public final class AboutScreen extends MenuScreen
{
    private static AboutScreen instance = null;

    private final LabelItem closeItem;

    private AboutScreen()
    {
        String version = null;
        // Without a running MIDlet or its MIDlet-Version property, %V is replaced by nothing.
        if (SMidlet.instance != null)
            version = SMidlet.instance.getAppProperty("MIDlet-Version");
        if (version == null)
            version = "";
        // Lines wrap at 10 pixels less than the display width.
        int w = Display.getInstance().getWidth() - 10;
        for (int i = 0; i < AppStrings.aboutLines.length; i++)
        {
            LabelItem line = new LabelItem(replace(AppStrings.aboutLines[i], "%V", version));
            line.selectable = false;
            line.alignment = javax.microedition.lcdui.Graphics.HCENTER;
            line.setWrap(true, w);
            addMenuItem(line);
        }
        closeItem = new LabelItem("");
        setPopup(new Form(""));
        popup.addMenuItem(closeItem);
        refreshLabels();
    }

    public static synchronized AboutScreen getInstance()
    {
        if (instance == null)
            instance = new AboutScreen();
        return instance;
    }

    private void refreshLabels()
    {
        StringTable strings = StringTable.getInstance();
        setTitle(strings.getString(29));
        closeItem.setText(strings.getString(20));
    }

    public void onEnter()
    {
        refreshLabels();
    }

    public void onMenuItemSelected(Item item)
    {
        if (item == closeItem)
            Display.getInstance().close(this);
    }

    /**
     * Copies s left to right, putting with in place of each non-overlapping what; replace("v%V.",
     * "%V", "2") finds %V at 1, appends "v2", resumes at 3 and ends with "v2.". what must be
     * non-empty, because start only advances by its length.
     */
    static String replace(String s, String what, String with)
    {
        StringBuffer sb = new StringBuffer();
        int start = 0;
        int i;
        while ((i = s.indexOf(what, start)) >= 0)
        {
            sb.append(s.substring(start, i)).append(with);
            start = i + what.length();
        }
        sb.append(s.substring(start));
        return sb.toString();
    }
}
