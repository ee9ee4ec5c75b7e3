package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.TextField;

import msonar.SMidlet;

/**
 * The login screen (the first screen): user name, password, language, the version/update row and
 * a running indicator while connecting. Menu: Log in, Exit. It also answers the soft keys of the
 * update-check alerts according to lastResult.
 */
public final class LoginScreen extends MenuScreen implements ChangeListener
{
    private static LoginScreen instance = null;

    /** User name or JID. */
    public TextBoxItem userField;
    public TextBoxItem passwordField;
    public ListMenu languageMenu;
    /** The version/update row. */
    public LabelItem versionItem;
    /** Runs while connecting. */
    public AnimatedItem progress;
    /** The update-check outcome whose alert is open, or null. */
    public String lastResult = null;

    private final LabelItem userLabel = new LabelItem("");
    private final LabelItem passwordLabel = new LabelItem("");
    private final LabelItem loginItem = new LabelItem("");
    private final LabelItem exitItem = new LabelItem("");
    private String[] localeKeys = new String[0];
    private boolean checking = true;
    private boolean connecting = false;

    private LoginScreen()
    {
        StringTable strings = StringTable.getInstance();
        setTitle(AppStrings.appName);
        int w = Display.getInstance().getWidth();

        userLabel.selectable = false;
        userLabel.font = Theme.boldFont;
        passwordLabel.selectable = false;
        passwordLabel.font = Theme.boldFont;

        userField = new TextBoxItem(strings.getString(806), Config.getInstance().get(Config.USER, ""), 128, TextField.ANY);
        passwordField = new TextBoxItem(strings.getString(807), "", 64, TextField.PASSWORD);

        languageMenu = new ListMenu(strings.getString(808), false);
        buildLanguages();
        languageMenu.changeListener = this;

        versionItem = new LabelItem("");
        versionItem.selectable = false;
        versionItem.alignment = javax.microedition.lcdui.Graphics.HCENTER;
        // The row sits inside a one-cell layout; finishCheck fills it in.
        VerticalLayout versionRow = new VerticalLayout(1);
        versionRow.addItem(versionItem, 0, 100, 1);
        versionRow.selectable = false;

        progress = new AnimatedItem(strings.getString(810), false, 100, 0);
        progress.selectable = false;
        progress.setVisible(false);

        addMenuItem(userLabel);
        addMenuItem(userField);
        addMenuItem(passwordLabel);
        addMenuItem(passwordField);
        addMenuItem(languageMenu);
        addMenuItem(versionRow);
        addMenuItem(progress);

        setPopup(new Form(""));
        // Two entries: the right soft key takes entry 0 (Exit), the left one entry 1 (Log in).
        popup.addMenuItem(exitItem);
        popup.addMenuItem(loginItem);
        refreshLabels();
        focusItem(userField);
    }

    public static synchronized LoginScreen getInstance()
    {
        if (instance == null)
            instance = new LoginScreen();
        return instance;
    }

    /** Fills the language list from LanguageStrings (sorted by key) and selects Config.locale. */
    private void buildLanguages()
    {
        LanguageStrings langs = LanguageStrings.getInstance();
        Vector keys = new Vector();
        for (Enumeration e = langs.keys(); e.hasMoreElements();)
        {
            String key = (String) e.nextElement();
            int i = 0;
            while ((i < keys.size()) && (((String) keys.elementAt(i)).compareTo(key) < 0))
                i++;
            keys.insertElementAt(key, i);
        }
        localeKeys = new String[keys.size()];
        keys.copyInto(localeKeys);
        int selected = 0;
        for (int i = 0; i < localeKeys.length; i++)
        {
            languageMenu.addItem(langs.get(localeKeys[i]));
            if (localeKeys[i].equals(Config.locale.trim()))
                selected = i;
        }
        if (localeKeys.length > 0)
            languageMenu.setSelectedIndex(selected);
    }

    /** Puts every label in the current language. */
    private void refreshLabels()
    {
        StringTable strings = StringTable.getInstance();
        userLabel.setText(strings.getString(806));
        passwordLabel.setText(strings.getString(807));
        userField.title = strings.getString(806);
        passwordField.title = strings.getString(807);
        languageMenu.titleItem.setText(strings.getString(808));
        languageMenu.list.setTitle(strings.getString(808));
        progress.setText(strings.getString(810));
        loginItem.setText(strings.getString(5));
        exitItem.setText(strings.getString(72));
        versionItem.setText(buildVersionText(this));
        popup.leftSoftLabel = Theme.cancelLabel;
        popup.rightSoftLabel = Theme.selectLabel;
    }

    /** Relabels the screen and repaints it. */
    public void refresh()
    {
        refreshLabels();
        setActive(true);
        requestRepaint();
    }

    /** Ends the "checking for updates" state and shows the version row. */
    public static void finishCheck(LoginScreen screen)
    {
        Display.lock();
        try
        {
            screen.checking = false;
            screen.versionItem.setText(buildVersionText(screen));
            screen.requestRepaint();
        }
        finally
        {
            Display.unlock();
        }
    }

    /** The text of the version row, e.g. "Version 1.0.3". */
    public static String buildVersionText(LoginScreen screen)
    {
        String version = null;
        if (SMidlet.instance != null)
            version = SMidlet.instance.getAppProperty("MIDlet-Version");
        StringBuffer sb = new StringBuffer(StringTable.getInstance().getString(809));
        if (version != null)
            sb.append(' ').append(version.trim());
        if (screen.checking)
            sb.append(" ...");
        return sb.toString();
    }

    /** true opens the native editor of the focused text field. */
    public void setEditing(boolean on)
    {
        if (!on)
            return;
        Item focused = getFocused();
        if (focused instanceof TextBoxItem)
            ((TextBoxItem) focused).show();
    }

    public boolean handleKey(int key)
    {
        if ((popups.size() > 0) && (lastResult != null))
        {
            String result = lastResult;
            boolean update = result.equals("NON_MANDATORY_UPFATE") || result.equals("MANDATORY_UPFATE");
            if ((key == -7) && update)
            {
                // "Update" (79): open the update link and quit.
                lastResult = null;
                SMidlet.instance.openUrl(Account.getInstance().getUpdateLink());
                SMidlet.exit();
                return true;
            }
            if ((key == -6) && (result.equals("MANDATORY_UPFATE") || result.equals("NETWORK_ERROR")))
            {
                // "Quit" (6).
                lastResult = null;
                SMidlet.exit();
                return true;
            }
        }
        boolean handled = super.handleKey(key);
        if (popups.size() == 0)
            lastResult = null;
        return handled;
    }

    public void onMenuItemSelected(Item selected)
    {
        if (selected == loginItem)
            login();
        else if (selected == exitItem)
            SMidlet.exit();
    }

    /** Checks the fields and starts the connection. */
    private void login()
    {
        if (connecting)
            return;
        StringTable strings = StringTable.getInstance();
        String user = userField.text.trim();
        String password = passwordField.text;
        if ((user.length() == 0) || (password.length() == 0))
        {
            Display.showAlert(AlertType.WARNING, strings.getString(35), strings.getString(811));
            return;
        }
        Config.getInstance().put(Config.USER, user);
        if (user.indexOf('@') < 0)
            user = user + "@" + Config.getDomain();
        setConnecting(true);
        Session.getInstance().login(user, password);
    }

    private void setConnecting(boolean on)
    {
        if (connecting == on)
            return;
        connecting = on;
        progress.setVisible(on);
        progress.setState(on ? AnimatedItem.RUNNING : 0);
        setActive(true);
        requestRepaint();
    }

    /** The language list changed: store the locale and reload every label. */
    public void onItemChanged(Item changed)
    {
        if (changed != languageMenu)
            return;
        int i = languageMenu.selectedIndex;
        if ((i < 0) || (i >= localeKeys.length) || localeKeys[i].equals(Config.locale.trim()))
            return;
        Config.setLocale(localeKeys[i]);
        StringTable.getInstance().reload();
        refresh();
    }

    public void onEnter()
    {
        // Shown again while connecting means the attempt ended.
        setConnecting(false);
        refreshLabels();
    }

    public void onTick()
    {
        // An alert over a running attempt means it failed.
        if (connecting && (popups.size() > 0))
            setConnecting(false);
    }

    public void onExit()
    {
        setConnecting(false);
        if (RosterScreen.isConnected())
            Display.getInstance().screens.removeElement(this);
    }
}
