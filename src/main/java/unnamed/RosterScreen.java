/*
 * Shows the main contact list as a single menu screen and connects it to the chat session.
 * Contacts sit in collapsible group panels inside rosterList. Digits typed on the keypad build a
 * prefix; while the prefix is not empty, searchResults takes the roster's menu slot and lists the
 * matching contacts. Roster changes arrive through updateContact, which queues them and applies
 * them in timed slices through applyContactChange, so a burst of presence updates does not block
 * the UI. Open chat windows are kept in the static chatWindows table, keyed by full or bare JID.
 * onConnected and onLogout switch the static connected flag, rebuild the popup menu and register
 * the packet filters that feed onPacket.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import msonar.SMidlet;

/**
 * Main roster screen listing the contact groups; also receives routed stanzas.
 */
public final class RosterScreen extends MenuScreen implements PacketListener {
    /**
     * Static connection flag. onConnected sets it true and onLogout sets it false. It decides the
     * status text in updateTitle, whether the menu shows login or logout, and whether openChat
     * opens the chat box.
     */
    private static boolean connected = false;
    /**
     * When not null, rebuildMenu adds backItem at the top of the popup. Confirming the logout
     * alert in handleKey resets it to null.
     */
    public String selectedJid = null;
    /**
     * Lets applyContactChange create a group panel for an offline contact. The toggle menu item
     * flips it and refreshLabels picks the matching label.
     */
    public boolean showOffline = false;
    private static StringTable strings = StringTable.getInstance();
    /**
     * Reassigned by refreshLabels when labels are reloaded. groupsLabel below is also the key used
     * to look up the group chats panel.
     */
    public static String contactsLabel = strings.getString(742);
    public static String groupsLabel = strings.getString(76);
    public LabelItem groupsItem = new LabelItem(groupsLabel);
    public LabelItem reviewItem = new LabelItem("Give a review");
    public LabelItem logoutItem = new LabelItem(strings.getString(743));
    /**
     * Set when the logout confirmation alert is shown. handleKey reads it on the next key press
     * while a popup is open, then clears it.
     */
    public boolean alertPending;
    private LabelItem loginItem;
    private LabelItem toggleItem;
    public LabelItem contactsItem;
    public LabelItem groupChatItem;
    private LabelItem exitItem;
    private LabelItem reloadItem;
    private LabelItem aboutItem;
    public LabelItem statusItem;
    public LabelItem settingsItem;
    private LabelItem backItem;
    private LabelItem searchLabel;
    private Form inputForm;
    private LabelItem contactItem;
    private Button okButton;
    private Button cancelButton;
    public Hashtable tabs;
    /**
     * Shared table from a peer JID to its ChatScreen. The key is the resource JID when one is
     * known, otherwise the bare JID, for example "a@x/phone" or "a@x".
     */
    public static Hashtable chatWindows = new Hashtable();
    private String searchGroupName;
    /**
     * Multi-tap state: the digit last pressed, the text typed so far, the time of that press, and
     * which letter of that digit is currently shown.
     */
    private int lastKey;
    private String typedPrefix;
    private long lastKeyTime;
    private int keyCycleIndex;
    private static RosterScreen instance;
    private Session session;
    /**
     * Name of the panel in rosterList that holds the account's own record and the contacts with
     * open chats. applyContactChange never removes entries from it on event 5.
     */
    public String activeChatsName;
    private VerticalLayout searchLayout;
    private LabelItem searchField;
    private LabelItem statusField;
    /**
     * rosterList and searchResults take turns in the same menu slot, rosterIndex. setMenuItem
     * swaps them, and getActiveList tells which one is currently placed.
     */
    public ExpandableList rosterList;
    public ExpandableList searchResults;
    public CachedPanel searchGroup;
    /**
     * Menu index captured right after rosterList is added in the constructor. Every later swap
     * writes into this index.
     */
    private int rosterIndex;
    /**
     * loadRoster reads each element as Object[]{jid, alias}.
     */
    private Vector rosterEntries;
    /**
     * Holds conversation entries from collectPendingMessages until flushPendingMessages replays
     * them and sets this back to null.
     */
    private Vector pendingMessages;
    /**
     * Queue of Object[]{contact, Integer event} drained by updateContact. lastUpdateTime and
     * updateScheduled limit how often it is drained.
     */
    private Vector updateQueue;
    private long lastUpdateTime;
    private boolean updateScheduled;
    /**
     * Handler registered in onConnected for messages that carry a chat-state element, so those
     * packets go there and not to onPacket.
     */
    private PacketListener listener;
    /**
     * True while rebuildSearchResults runs. removeContact checks it so that it does not start a
     * nested rebuild.
     */
    public boolean updating;
    public AdCanvas adBanner;

    /**
     * The account panel lives in rosterList under activeChatsName. With create false it returns null
     * when the panel does not exist.
     */
    private static CachedPanel getActiveChatsPanel(boolean create) {
        RosterScreen screen = getInstance();
        return CachedPanel.open(screen.activeChatsName, screen.rosterList, create);
    }

    /**
     * Pushes the current Theme colours and fonts into both lists, every roster panel, the status
     * bar, every open chat window's header items and the bar labels of every screen. The
     * constructor calls it last. Any exception ends the refresh at that point and is only printed,
     * so the steps after the failing one keep their old look.
     */
    public final void refreshAll() {
        try {
            // The highlight is the accent colour shaded by -10. The selected row uses that
            // highlight shaded a further -3.
            int highlight = Dialogs.shade(Theme.accentColor, -10);
            this.rosterList.setHighlightColor(highlight);
            this.rosterList.setHighlightShade(Dialogs.shade(highlight, -3));
            this.rosterList.setHeaderColor(Dialogs.shade(Theme.backgroundColor, -8));
            this.rosterList.setBackground(Theme.backgroundColor);
            this.searchResults.setHighlightColor(highlight);
            this.searchResults.setHighlightShade(Dialogs.shade(highlight, -3));
            this.searchResults.setHeaderColor(Dialogs.shade(Theme.backgroundColor, -8));
            this.searchResults.setBackground(Theme.backgroundColor);
            // Every group item of rosterList is cast to CachedPanel so that it can apply the theme
            // itself.
            Item[] items = this.rosterList.getGroupItems();
            for (int i = 0; i < items.length; i++) {
                CachedPanel panel = (CachedPanel) items[i];
                panel.applyTheme();
            }
            ContactItem.highlightColor = Dialogs.shade(Theme.backgroundColor, 20);
            this.rosterList.font = Theme.plainFont;
            this.searchResults.font = Theme.plainFont;
            // The popup is rebuilt so that new separators follow the current Theme.doubleSeparator
            // setting.
            rebuildMenu();
            this.searchLayout.setBackground(Dialogs.shade(Theme.backgroundColor, 20));
            this.searchField.setTextColor(Theme.textColor);
            this.statusField.setTextColor(Theme.textColor);
            Enumeration chats = chatWindows.elements();
            while (chats.hasMoreElements()) {
                ChatScreen chat = (ChatScreen) chats.nextElement();
                chat.avatarItem.setBackground(Theme.backgroundColor);
                chat.avatarItem.setTextColor(Theme.textColor);
                chat.nameItem.setBackground(Theme.backgroundColor);
                chat.nameItem.setTextColor(Theme.textColor);
            }
            // Each registered screen is cast to MenuScreen. This screen is styled explicitly
            // afterwards as well.
            Enumeration screens = Display.getInstance().screens.elements();
            while (screens.hasMoreElements()) {
                MenuScreen displayable = (MenuScreen) screens.nextElement();
                styleDisplayable(displayable);
            }
            styleDisplayable(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Gives the left, right and title labels of a screen the theme background, the text colour and
     * the bold font.
     */
    private static void styleDisplayable(MenuScreen screen) {
        LabelItem[] items = {screen.leftLabel, screen.rightLabel, screen.titleLabel};
        for (int i = 0; i < items.length; i++) {
            LabelItem current = items[i];
            current.setBackground(Theme.backgroundColor);
            current.setTextColor(Theme.textColor);
            current.font = Theme.boldFont;
        }
    }

    /**
     * Reached only through getInstance. Relayout stays suppressed while the items are added, so
     * the screen is laid out once, when the flag is cleared near the end.
     */
    private RosterScreen() {
        alertPending = false;
        loginItem = new LabelItem(strings.getString(5));

        toggleItem = new LabelItem(strings.getString(39));

        contactsItem = new LabelItem(contactsLabel);
        groupChatItem = new LabelItem(groupsLabel);
        exitItem = new LabelItem(strings.getString(72));
        reloadItem = new LabelItem(strings.getString(730));

        aboutItem = new LabelItem(strings.getString(29));

        statusItem = new LabelItem(strings.getString(51));

        settingsItem = new LabelItem(strings.getString(28));

        backItem = new LabelItem(strings.getString(254));
        searchLabel = new LabelItem(strings.getString(755));

        // Text input dialog with the search label. The cancel and OK buttons are added below it as
        // one two-column row.
        inputForm = Dialogs.createInputDialog(strings.getString(212), 10, 30, Display.getInstance().getWidth() - 20, searchLabel, "", "");
        okButton = new Button(strings.getString(9));
        cancelButton = new Button(strings.getString(10));

        tabs = new Hashtable();
        searchGroupName = strings.getString(734);
        lastKey = -1;
        typedPrefix = "";
        lastKeyTime = 0L;
        keyCycleIndex = 0;
        session = Session.getInstance();
        activeChatsName = strings.getString(735);
        searchLayout = null;
        searchField = null;
        statusField = null;
        rosterList = null;
        searchResults = null;
        searchGroup = null;
        rosterIndex = -1;
        rosterEntries = new Vector();
        pendingMessages = null;
        updateQueue = new Vector();
        lastUpdateTime = 0L;
        updateScheduled = false;
        listener = new ChatStateHandler(this);
        updating = false;

        adBanner = AdCanvas.getInstance(Display.getInstance().getWidth() - Theme.margin);

        VerticalLayout inputLayout = new VerticalLayout(2);
        inputLayout.drawBorder = false;
        inputLayout.addItem(cancelButton, 0, 50, 1);
        inputLayout.addItem(okButton, 1, 50, 1);
        searchLabel.setWrap(true, Display.getInstance().getWidth() - 30);
        searchLabel.selectable = false;
        inputForm.addMenuItem(inputLayout);

        // An empty Form becomes the popup menu. rebuildMenu fills it later.
        setPopup(new Form(""));
        super.suppressRelayout = true;

        searchLayout = new VerticalLayout(2);
        searchLayout.drawBorder = false;
        searchLayout.selectable = false;

        searchField = new LabelItem("");
        statusField = new LabelItem(null, "");
        statusField.alignment = Graphics.RIGHT;

        // Left cell holds the status text and the right-aligned cell holds the presence icon, both
        // filled by updateTitle.
        searchLayout.addItem(searchField, 0, 100, 1);
        searchLayout.addItem(statusField, 1, 20, 1);
        searchField.setTextColor(Theme.textColor);
        statusField.setTextColor(Theme.textColor);
        searchLayout.setBackground(Dialogs.shade(Theme.backgroundColor, 20));

        addMenuItem(searchLayout);

        ColorBlock separator = new ColorBlock(2);
        separator.setBackground(13421772);

        addMenuItem(separator);
        // Called once the search bar and the separator are the first two menu items.
        setFixedItems(2);
        addMenuItem(adBanner);

        rosterList = new ExpandableList();
        rosterList.setFixedHeight(-1);
        rosterList.spacing = 1;
        rosterList.backColor = 13421772;
        rosterList.wrapAround = false;

        addMenuItem(rosterList);
        // The slot index is taken immediately after adding rosterList. searchResults is never
        // added directly; it only replaces rosterList at this index.
        rosterIndex = indexOfItem(rosterList);

        searchResults = new ExpandableList();
        searchResults.setFixedHeight(-1);
        searchResults.spacing = 1;
        searchResults.wrapAround = false;

        // The search group is keyed by searchGroupName inside searchResults, separate from the roster
        // panels.
        searchGroup = CachedPanel.open(searchGroupName, searchResults, true);
        super.suppressRelayout = false;

        setDirty(true);
        requestRepaint();
        adBanner.startAds();

        // Media capability probes; the values are not used.
        try {
            String property = System.getProperty("video.snapshot.encodings");
            if (property != null) {
                property.length();
            }
        } catch (Exception e) {
        }
        try {
            String property = System.getProperty("audio.encodings");
            if (property != null) {
                property.length();
            }
        } catch (Exception e) {
        }

        Item[] toolbar = new Item[0];
        for (int i = 0; i < toolbar.length; i++) {
            Item item = toolbar[i];
            item.selectable = true;
            item.setBackground(Theme.menuColor);
        }

        // Theme colours are applied last, after every list, bar and popup exists.
        refreshAll();
    }

    /**
     * Called before every repaint. It refreshes the status line, the presence icon and the title
     * with the unread count. The status text is the session traffic in whole kilobytes, using
     * integer division; for example, rates of 1500 and 2700 give (1500+2700)/1000 = 4, shown as "4
     * Kb".
     */
    private void updateTitle() {
        int[] rates = Session.getTraffic();
        String status;
        if (connected) {
            status = new StringBuffer().append(strings.getString(46)).append(": ")
                    .append((rates[0] + rates[1]) / 1000).append(" Kb").toString();
        } else {
            status = strings.getString(746).toUpperCase();
        }
        // The text is compared first so that an unchanged status is not set again on every
        // repaint.
        if (status.compareTo(searchField.text) != 0) {
            searchField.setText(status);
        }
        // A typed prefix replaces the status text, because it is written after the status.
        if (typedPrefix.length() > 0) {
            searchField.setText(new StringBuffer().append("sel: ").append(typedPrefix).toString());
        }
        Contact myRecord = session.self;
        if (myRecord != null) {
            // The icon normally follows the own status. It switches to the message icon when the
            // first entry of the account panel has unread messages. Otherwise, while that panel is
            // collapsed, the panel's header indicator is reset to the arrow.
            Image image = ImageCache.getInstance().getImage(myRecord, null, myRecord.status);
            Item accountGroup = getActiveChatsPanel(false);
            if (accountGroup != null) {
                Enumeration items = rosterList.subItemsEnumeration(accountGroup);
                if (items != null && items.hasMoreElements()) {
                    ContactItem contactItem = (ContactItem) items.nextElement();
                    if (contactItem.contact.hasUnread) {
                        image = ChatScreen.messageIcon;
                    } else if (rosterList.expandedItem != accountGroup) {
                        VerticalLayout layout = (VerticalLayout) accountGroup.parent;
                        LabelItem indicator = (LabelItem) layout.getItem(0);
                        indicator.setImage(rosterList.arrowIcon);
                    }
                }
            }
            statusField.setImage(image);
            // Sums unread counts over every CachedPanel except the account panel and the group
            // chats panel. For example, panels with 2 and 3 unread give a title ending in "(5)".
            // If neither list is placed, nothing is counted.
            int unreadCount = 0;
            Enumeration groups = ChatGroup.groups.elements();
            while (groups.hasMoreElements()) {
                Item group = (Item) groups.nextElement();
                if (group instanceof CachedPanel && group != accountGroup) {
                    ExpandableList list = getActiveList();
                    if (group == ChatGroup.lookup(groupsLabel, rosterList, false)) {
                        continue;
                    }
                    if (list != null) {
                        unreadCount += list.countUnread(group);
                    }
                }
            }
            String label = new StringBuffer().append(strings.getString(706)).append(" (").append(unreadCount).append(")").toString();
            if (label.compareTo(getTitle()) != 0) {
                setTitle(label);
            }
        }
    }

    /**
     * Builds the screen on the first call. Every later call returns the same instance.
     */
    public static RosterScreen getInstance() {
        if (instance == null) {
            instance = new RosterScreen();
        }
        return instance;
    }

    /**
     * Leaving the screen drops the typed prefix and puts rosterList back in its slot. The rebuild
     * with an empty prefix then gives the search entries back to rosterList.
     */
    public final void onExit() {
        super.suppressRelayout = true;
        typedPrefix = "";
        setMenuItem(rosterIndex, rosterList);
        rebuildSearchResults();
        super.suppressRelayout = false;
    }

    /**
     * Fills the popup menu again to match the current state. If the popup was open, the focused
     * item is saved and the popup hidden first, because clearItems discards it. Afterwards the
     * same item is refocused and key -7 is passed through handleKey.
     */
    private void rebuildMenu() {
        Form popup = super.popup;
        boolean wasVisible = popup.visible;
        Item selectedItem = null;
        if (wasVisible) {
            selectedItem = popup.getFocused();
            popup.setVisible(false);
            requestRepaint();
        }
        popup.clearItems();
        // The same separator object is added at three positions in the menu.
        Item separator = buildSeparator();
        if (this.selectedJid != null) {
            popup.addMenuItem(backItem);
        }
        popup.addMenuItem(reloadItem);
        popup.addMenuItem(separator);
        popup.addMenuItem(toggleItem);
        // The status entry appears only when more than one profile exists.
        if (Profiles.getInstance().count() > 1) {
            popup.addMenuItem(statusItem);
        }
        popup.addMenuItem(separator);
        popup.addMenuItem(settingsItem);
        popup.addMenuItem(aboutItem);
        popup.addMenuItem(separator);
        // Connected shows logoutItem and offline shows loginItem, never both.
        if (connected) {
            popup.addMenuItem(logoutItem);
        } else {
            popup.addMenuItem(loginItem);
        }
        popup.addMenuItem(exitItem);
        separator.selectable = false;
        Item[] itemArray = new Item[0];
        for (int i = 0; i < itemArray.length; i++) {
            Item item = itemArray[i];
            item.setBackground(Theme.menuColor);
        }
        if (wasVisible) {
            popup.focusItem(selectedItem);
            handleKey(-7);
        }
    }

    /**
     * A three-row layout: padding, a one-pixel accent line, padding. The topPadding block is
     * reused as both the first and the last row. With Theme.doubleSeparator, the middle row is a
     * two-block horizontal row in place of the single accent block.
     */
    private static Item buildSeparator() {
        VerticalLayout layout = new VerticalLayout(3);
        layout.drawBorder = false;
        ColorBlock topPadding = new ColorBlock(0);
        ColorBlock accent = new ColorBlock(1);
        accent.setBackground(10066329);
        layout.addItem(topPadding, 0, 5, 0);
        if (Theme.doubleSeparator) {
            HorizontalLayout row = new HorizontalLayout(2, 2);
            ColorBlock left = new ColorBlock(1);
            left.setBackground(16777215);
            row.addItem(accent, 0, 1, 0);
            row.addItem(left, 1, 1, 0);
            row.drawBorder = false;
            layout.addItem(row, 1, 100, 1);
        } else {
            layout.addItem(accent, 1, 100, 1);
        }
        layout.addItem(topPadding, 2, 5, 0);
        return layout;
    }

    /**
     * Advances ChatGroup.selected and repaints, but only while some group is selected.
     */
    public final void onTick() {
        if (ChatGroup.selected != null) {
            ChatGroup.selected.tick();
            requestRepaint();
        }
    }

    /**
     * Handles list keys only when no popup is stacked and the menu is hidden. Letter and digit
     * codes from a qwerty keyboard (ASCII A–Z, a–z, 0–9) are consumed here without filtering.
     * Keypad digits build the search prefix, LEFT and RIGHT switch screens or delete a letter, and
     * everything else falls through to MenuScreen.
     */
    public final boolean handleKey(int keyCode) {
        if (super.popups.size() == 0 && !super.popup.visible) {
            if (Display.getInstance().qwertyKeyboard && (keyCode >= 65 && keyCode <= 90 || keyCode >= 97 && keyCode <= 122 || keyCode >= 48 && keyCode <= 57)) {
                return true;
            }
            switch (keyCode) {
                case Canvas.KEY_NUM0:
                case Canvas.KEY_NUM1:
                case Canvas.KEY_NUM2:
                case Canvas.KEY_NUM3:
                case Canvas.KEY_NUM4:
                case Canvas.KEY_NUM5:
                case Canvas.KEY_NUM6:
                case Canvas.KEY_NUM7:
                case Canvas.KEY_NUM8:
                case Canvas.KEY_NUM9:
                    // Multi-tap entry: the same key within a second cycles through its letters.
                    int keyIndex = keyCode - Canvas.KEY_NUM0;
                    super.suppressRelayout = true;
                    long now = System.currentTimeMillis();
                    if (keyIndex == lastKey && now - lastKeyTime <= 1000L) {
                        ++keyCycleIndex;
                        if (keyCycleIndex >= KeyTable.letters[keyIndex].length) {
                            keyCycleIndex = 0;
                        }
                        typedPrefix = new StringBuffer()
                                .append(typedPrefix.substring(0, typedPrefix.length() - 1))
                                .append(KeyTable.letters[keyIndex][keyCycleIndex])
                                .toString();
                        rebuildSearchResults();
                        rosterList.setDirty(true);
                    } else {
                        keyCycleIndex = 0;
                        lastKey = keyIndex;
                        typedPrefix = new StringBuffer()
                                .append(typedPrefix)
                                .append(KeyTable.letters[keyIndex][keyCycleIndex])
                                .toString();
                        // Starting a new letter puts searchResults into the roster slot. During
                        // cycling it is already there, so only the results are rebuilt.
                        setMenuItem(rosterIndex, searchResults);
                        rebuildSearchResults();
                    }
                    lastKeyTime = now;
                    super.suppressRelayout = false;
                    // Focus moves back to the first row of rosterList after each digit.
                    if (rosterList.items.size() > 0) {
                        rosterList.setFocusIndex(0);
                    }
                    requestRepaint();
                    return true;
                default:
                    switch (Display.getInstance().getGameAction(keyCode)) {
                        case Canvas.LEFT:
                            // LEFT deletes the last typed letter while a prefix exists. With an
                            // empty prefix it switches to the previous screen.
                            if (typedPrefix.length() > 0) {
                                backspaceSearch();
                            } else {
                                previousScreen(this);
                            }
                            return true;
                        case Canvas.RIGHT:
                            nextScreen(this);
                            return true;
                        case Canvas.DOWN:
                            // On the last row of whichever list holds the slot, DOWN is consumed
                            // here so it never reaches MenuScreen. The focus stays on that row.
                            if (rosterIndex == indexOfItem(rosterList)) {
                                int index = rosterList.focusIndex;
                                int size = rosterList.items.size();
                                if (size - 1 == index) {
                                    return true;
                                }
                            }
                            if (rosterIndex == indexOfItem(searchResults)) {
                                int index = searchResults.focusIndex;
                                int size = searchResults.items.size();
                                if (size - 1 == index) {
                                    return true;
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    // Key codes -8 and 8 also delete the last typed letter, but only while the
                    // prefix is not empty.
                    if ((keyCode == -8 || keyCode == 8) && typedPrefix.length() > 0) {
                        backspaceSearch();
                        return true;
                    }
                    break;
            }
        }
        // After the logoutItem alert, key -6 clears the selected JID and sets session state 5.
        // Any key clears the pending flag.
        if (super.popups.size() > 0 && alertPending) {
            if (keyCode == -6) {
                selectedJid = null;
                session.setState(5, null);
            }
            alertPending = false;
        }
        return super.handleKey(keyCode);
    }

    /**
     * Callers make sure typedPrefix is not empty; an empty prefix would make substring throw.
     * Removing the last letter returns rosterList to the slot, and the rebuild that follows then
     * gives the search entries back to it.
     */
    private void backspaceSearch() {
        super.suppressRelayout = true;
        typedPrefix = typedPrefix.substring(0, typedPrefix.length() - 1);
        if (typedPrefix.length() > 0) {
            setMenuItem(rosterIndex, searchResults);
        } else if (typedPrefix.length() == 0) {
            setMenuItem(rosterIndex, rosterList);
        }
        rebuildSearchResults();
        super.suppressRelayout = false;
        requestRepaint();
    }

    /**
     * ContactItems run their own action. A banner click opens the ad link and exits, but only
     * when ad mode is not "NONE" and the account is enabled.
     */
    public final void onMenuItemCommand(Item item) {
        new StringBuffer().append("Roster itemAction").append(item.getClass().toString()).toString();
        if (item instanceof ContactItem) {
            ((ContactItem) item).activate();
        } else if (item == adBanner) {
            if (!Account.getInstance().mode.equals("NONE") && Account.getInstance().isEnabled()) {
                try {
                    SMidlet.instance.openUrl(adBanner.adView.clickUrl);
                    SMidlet.exit();
                } catch (Exception exception) { }
                // The banner rotation restarts after the link call returns or its exception is
                // swallowed.
                adBanner.restartAds();
            }
        }
    }

    /**
     * Reads every menu and list label from the string table again. The toggle label is chosen from
     * showOffline in the same way as the toggle branch of onMenuItemSelected. The popup's soft
     * keys are reset to the Theme labels.
     */
    public final void refreshLabels() {
        if (showOffline) {
            toggleItem.setText(strings.getString(43));
        } else {
            toggleItem.setText(strings.getString(39));
        }
        logoutItem.setText(strings.getString(743));
        loginItem.setText(strings.getString(5));
        exitItem.setText(strings.getString(72));
        reloadItem.setText(strings.getString(730));
        aboutItem.setText(strings.getString(29));
        statusItem.setText(strings.getString(51));
        settingsItem.setText(strings.getString(28));
        contactsLabel = strings.getString(742);
        contactsItem.setText(contactsLabel);
        groupsItem.setText(strings.getString(76));
        Item[] children = rosterList.getGroupItems();
        for (int i = 0; i < children.length; i++) {
            ChatGroup.relabel();
        }
        Form popup = super.popup;
        popup.leftSoftLabel = Theme.cancelLabel;
        popup.rightSoftLabel = Theme.selectLabel;
    }

    /**
     * Dispatches on the identity of the chosen menu item. Each branch compares with ==, so only
     * the exact item objects created here or in ChatGroup, ContactItem and TransportIcon match.
     */
    public final void onMenuItemSelected(Item item) {
        if (item == ChatGroup.editItem) {
            // Editing a group only relabels the soft keys of the focused panel's own menu. Nothing
            // happens when the focus is not on a panel.
            CachedPanel group = getSelectedGroup();
            if (group != null) {
                Form menu = group.getMenu();
                menu.leftSoftLabel = strings.getString(38);
                menu.rightSoftLabel = strings.getString(18);
            }
        } else if (item == ChatGroup.expandItem) {
            CachedPanel selGroup = getSelectedGroup();
            if (selGroup != null) {
                getActiveList().selectGroup(selGroup);
            }
        } else if (item == ContactItem.activateItem) {
            activateSelected();
        } else if (item == logoutItem) {
            // Only shows the confirmation. The logout itself happens in handleKey when the alert
            // is answered with key -6.
            Display.showAlert(AlertType.WARNING, strings.getString(21), strings.getString(22), strings.getString(9), strings.getString(10), 20);
            alertPending = true;
        } else if (item == loginItem) {
            LoginScreen loginScreen = LoginScreen.getInstance();
            Display.getInstance().show(loginScreen, true);
            // The login screen enters editing mode only if its user field could take the focus.
            if (loginScreen.focusItem(loginScreen.userField)) {
                loginScreen.setEditing(true);
            }
        } else if (item == exitItem) {
            SMidlet.exit();
        } else if (item == contactItem) {
            // The contact stored in the item's data is taken out of the panels first, and then out
            // of the session roster.
            Contact selected = (Contact) contactItem.data;
            removeContact(selected);
            session.roster.remove(selected);
        } else if (item == contactsItem) {
        } else if (item == groupChatItem) {
            ChatGroup chat = ChatGroup.lookup(groupsLabel, rosterList, false);
            if (chat != null) {
                getActiveList().selectGroup(chat);
            }
        } else if (item == toggleItem) {
            // Each roster contact is queued again with event 2 under suppressed relayout. Because
            // updateContact throttles, part of the list may only be redrawn by a later scheduled
            // pass.
            showOffline = !showOffline;
            setDirty(true);
            super.suppressRelayout = true;
            Enumeration rosterEntries = session.roster.contacts.elements();
            while (rosterEntries.hasMoreElements()) {
                updateContact((Contact) rosterEntries.nextElement(), 2);
            }
            if (showOffline) {
                toggleItem.setText(strings.getString(43));
            } else {
                toggleItem.setText(strings.getString(39));
            }
            super.suppressRelayout = false;
            requestRepaint();
        } else if (item == ContactItem.openLinkItem) {
            String currentJid = getCurrentJid();
            // A JID without the fixed chat domain suffix opens the URL stored at the selected
            // person's groups[1], then exits. A JID with the suffix opens a chat window with that
            // JID and closes the contact popup.
            if (currentJid.indexOf("@chat.facebook.com") < 0) {
                Contact person = getSelectedPerson();
                String url = person.groups[1];
                SMidlet.instance.openUrl(url);
                SMidlet.exit();
            } else {
                openChatWith(currentJid);
                removePopup(ContactItem.contactPopup);
            }
        } else if (item == reloadItem) {
            try {
                // The roster and all group panels are dropped. The group chats panel is created
                // again only when accounts exist, and ReloadTask runs 200 ms later. Both paths
                // return at once.
                clearRoster();
                Vector accounts = Account.getInstance().getItems();
                if (accounts != null && accounts.size() > 0) {
                    ChatGroup.lookup(groupsLabel, rosterList, true);
                    requestRepaint();
                }
                ReloadTask reloadTask = new ReloadTask(this);
                Display.getTimer().schedule(reloadTask, 200L);
                return;
            } catch (Exception exception) {
                return;
            }
        } else if (item == aboutItem) {
            AboutScreen aboutScreen = AboutScreen.getInstance();
            // In ad mode "NONE", or without an interstitial, showWith gets the current screen as
            // its third argument; otherwise it gets AdScreen. The settings and status branches
            // below use the same rule.
            if (Account.getInstance().mode.equals("NONE") || !Account.getInstance().hasInterstitial()) {
                Display.getInstance().showWith(aboutScreen, true, Display.getInstance().current());
            } else {
                Display.getInstance().showWith(aboutScreen, true, AdScreen.getInstance());
            }
        } else if (item == groupsItem) {
        } else if (item == reviewItem) {
        } else if (item == settingsItem) {
            SettingsScreen settingsScreen = new SettingsScreen();
            settingsScreen.loadSettings();
            if (Account.getInstance().mode.equals("NONE") || !Account.getInstance().hasInterstitial()) {
                Display.getInstance().showWith(settingsScreen, true, Display.getInstance().current());
            } else {
                Display.getInstance().showWith(settingsScreen, true, AdScreen.getInstance());
            }
        } else if (item == statusItem) {
            StatusScreen statusScreen = StatusScreen.getInstance();
            statusScreen.setMode(1);
            if (Account.getInstance().mode.equals("NONE") || !Account.getInstance().hasInterstitial()) {
                Display.getInstance().showWith(statusScreen, true, Display.getInstance().current());
            } else {
                Display.getInstance().showWith(statusScreen, true, AdScreen.getInstance());
            }
        } else {
            Contact contact;
            if (item == TransportIcon.loginAction) {
                // Toggles a transport login. If the contact has presences, an "unavailable"
                // presence is sent; if not, a copy of the own presence is sent. In both cases the
                // stanza is addressed to the contact's JID.
                String targetJid = (String) ContactItem.contactPopup.data;
                contact = session.roster.find(targetJid);
                XmlElement stanza;
                if (contact.presences != null && contact.presences.length > 0) {
                    stanza = new PresenceStanza();
                    stanza.setAttribute("type", "unavailable");
                } else {
                    stanza = new PresenceStanza(session.self.getPresence(null));
                }
                stanza.setAttribute("to", contact.jid);
                session.send(stanza);
                removePopup(ContactItem.contactPopup);
            } else if (item == TransportIcon.registerAction) {
                String targetJid = (String) ContactItem.contactPopup.data;
                contact = session.roster.find(targetJid);
                if (contact == null) {
                    return;
                }
                // An IQ set whose query holds REMOVE_ELEMENT. The reply goes to SubscribeCallback.
                IqRequest stanza = new IqRequest(contact.jid, "set");
                stanza.addChild(Session.REGISTER_NS, "query").addChild(null, Session.REMOVE_ELEMENT);
                session.sendIq(stanza, new SubscribeCallback(this, 0));
                removePopup(ContactItem.contactPopup);
            }
        }
    }

    /**
     * Prefers the owner of an opened menu over the current contact popup.
     */
    private static String getCurrentJid() {
        if (ContactItem.openedMenu != null) {
            return (String) ContactItem.openedMenu.owner.data;
        }
        return (String) ContactItem.contactPopup.data;
    }

    /**
     * Runs the action of the focused ContactItem in the active list. Any other kind of focused
     * item is ignored.
     */
    private void activateSelected() {
        Item selected = getActiveList().getFocused();
        if (selected == null || !(selected instanceof ContactItem)) {
            return;
        }
        ((ContactItem) selected).activate();
    }

    /**
     * Sends an info query to targetJid. DiscoInfoCallback receives the reply along with queryCodes.
     */
    private void requestQuery(String targetJid, int[] queryCodes, int timeout) {
        DiscoInfoCallback callback = new DiscoInfoCallback(this, 0, targetJid, queryCodes);
        IqRequest stanza = new IqRequest(targetJid, "get");
        stanza.addChild(Session.INFO_NS, "query");
        session.sendIqWithTimeout(stanza, callback, timeout);
    }

    /**
     * Stores Object[]{name, value, type} under key. For example, putEntryOf(s, m, "a@x", "A", "g",
     * "i") leaves m["A"] = {"a@x", "g", "i"}.
     */
    private static void putEntry(Hashtable map, String name, String key, String value, String type) {
        map.put(key, new Object[]{name, value, type});
    }

    /**
     * Returns null when no list is placed or the focused row is not a contact.
     */
    private ContactItem getSelectedContact() {
        ExpandableList list = getActiveList();
        if (list == null) {
            return null;
        }
        Item selected = list.getFocused();
        if (selected instanceof ContactItem) {
            return (ContactItem) selected;
        }
        return null;
    }

    public final Contact getSelectedPerson() {
        ContactItem contactItem = getSelectedContact();
        if (contactItem != null) {
            return contactItem.contact;
        }
        return null;
    }

    /**
     * Same lookup as getSelectedContact, but for a focused group panel header.
     */
    private CachedPanel getSelectedGroup() {
        ExpandableList list = getActiveList();
        if (list == null) {
            return null;
        }
        Item selected = list.getFocused();
        if (selected instanceof CachedPanel) {
            return (CachedPanel) selected;
        }
        return null;
    }

    /**
     * Returns whichever list currently sits in the menu after index 0, checking rosterList first.
     * It returns null when neither is placed.
     */
    public final ExpandableList getActiveList() {
        if (indexOfItem(rosterList) > 0) {
            return rosterList;
        }
        if (indexOfItem(searchResults) > 0) {
            return searchResults;
        }
        return null;
    }

    /**
     * The chat is opened for the focused contact, so the given JID only picks the resource.
     */
    public final void openChatWith(String resourceJid) {
        Contact contact = getSelectedPerson();
        if (contact == null) {
            return;
        }
        openChat(contact, resourceJid);
    }

    /**
     * Puts the contact into the account panel, then finds or creates its chat window and shows it.
     * hadUnread is read before the panel update.
     */
    private void openChat(Contact contact, String resourceJid) {
        CachedPanel chatPanel = getActiveChatsPanel(true);
        chatPanel.updateContact(contact, 2);
        boolean hadUnread = contact.hasUnread;
        // Without a given resource, a regular contact uses the "from" of its presence. ChatRoom
        // contacts always use their bare JID.
        if (resourceJid == null && !(contact instanceof ChatRoom)) {
            resourceJid = contact.getPresence(null).getAttribute("from");
        }
        if (contact instanceof ChatRoom) {
            resourceJid = contact.jid;
        }
        // The window key is the resource JID if known. For example, a contact whose presence comes
        // from "a@x/phone" gets the key "a@x/phone". A room uses its room JID.
        String windowKey = resourceJid != null ? resourceJid : contact.jid;
        ChatScreen chatScreen = (ChatScreen) chatWindows.get(windowKey);
        boolean isNew = false;
        if (chatScreen == null) {
            isNew = true;
            // A window is created here only for regular contacts. An existing window of a regular
            // contact is redirected to the current resource.
            if (!(contact instanceof ChatRoom)) {
                chatScreen = new ChatScreen(contact, resourceJid);
                chatWindows.put(windowKey, chatScreen);
            }
        } else if (!(contact instanceof ChatRoom)) {
            chatScreen.peerJid = resourceJid;
        }
        Display.getInstance().showWith(chatScreen, true, this);
        // start runs only for newly made windows, after the window has been shown.
        if (isNew) {
            chatScreen.start();
        }
        // The chat box opens only when the contact had no unread flag, the chat has no messages and the
        // session is connected.
        if (!hadUnread && chatScreen.messages.size() == 0 && connected) {
            chatScreen.openChatBox();
        }
    }

    /**
     * Moves to the next registered screen, wrapping around. For example, with three screens and
     * the current at index 2, it shows index 0. Nothing happens with a single screen.
     */
    public static void nextScreen(MenuScreen current) {
        Vector screens = Display.getInstance().screens;
        int index = screens.indexOf(current) + 1;
        if (index >= screens.size()) {
            index = 0;
        }
        if (screens.size() > 1) {
            Display.getInstance().showAt(index);
        }
    }

    /**
     * Moves to the previous screen, wrapping around. From index 0 of three screens it goes to
     * index 2. A screen not in the list gives -2, which also wraps to the last screen.
     */
    public static void previousScreen(MenuScreen current) {
        Vector screens = Display.getInstance().screens;
        int index = screens.indexOf(current) - 1;
        if (index < 0) {
            index = screens.size() - 1;
        }
        if (screens.size() > 1) {
            Display.getInstance().showAt(index);
        }
    }

    public static void showFirst() {
        Display.getInstance().showAt(0);
    }

    /**
     * Entry point for roster changes. The update runs under the display lock. When it reports a
     * visible change, this screen and the current screen, if different, are repainted. Exceptions
     * are swallowed and the lock is always released.
     */
    public final void onRosterUpdate(Contact contact, int eventType) {
        try {
            Display.lock();

            if (updateContact(contact, eventType)) {
                requestRepaint();
                MenuScreen current = Display.getInstance().current();
                if (current != this && current != null) {
                    current.requestRepaint();
                }
            }
        } catch (Exception e) {
        } finally {
            Display.unlock();
        }
    }

    public final void onEnter() {
        if (!Account.getInstance().mode.equals("NONE")) {
            Account.getInstance().isEnabled();
        }
    }

    /**
     * Queues the change, then drains the queue only if at least 1000 ms have passed since the last
     * drain. Otherwise it schedules one DelayedNavigateTask a second later and returns false. A
     * null contact or a negative event adds nothing and sets lastUpdateTime to 0, which forces the
     * drain now. Example: an update 400 ms after a drain is queued and waits for the timer.
     */
    public final boolean updateContact(Contact contact, int eventType) {
        boolean repaintNeeded = false;
        if (contact != null && eventType >= 0) {
            updateQueue.addElement(new Object[]{contact, new Integer(eventType)});
        } else {
            lastUpdateTime = 0L;
        }
        // Queued updates are applied at most once a second, in slices of 250 ms.
        if (System.currentTimeMillis() - lastUpdateTime < 1000L) {
            if (!updateScheduled) {
                updateScheduled = true;
                Display.getTimer().schedule(new DelayedNavigateTask(this, null), 1000L);
            }
            return false;
        }
        super.suppressRelayout = true;
        // The flag is cleared before draining so that a leftover batch can schedule its own
        // follow-up below.
        updateScheduled = false;
        Enumeration queueElements = updateQueue.elements();
        int processed = 0;
        lastUpdateTime = System.currentTimeMillis();
        // Each drain stops once 250 ms have passed. The first entry still runs, since the clock
        // was just read.
        while (queueElements.hasMoreElements() && System.currentTimeMillis() - lastUpdateTime < 250L) {
            Object[] entry = (Object[]) queueElements.nextElement();
            repaintNeeded |= applyContactChange((Contact) entry[0], ((Integer) entry[1]).intValue());
            ++processed;
        }
        // Unprocessed entries move to a new queue and are retried 250 ms later. For example, with
        // 10 queued and 4 processed, the remaining 6 are copied in order.
        if (processed < updateQueue.size()) {
            Vector remaining = new Vector(updateQueue.size() - processed);
            Enumeration remainingElements = updateQueue.elements();
            for (int i = processed; i > 0; --i) {
                remainingElements.nextElement();
            }
            while (remainingElements.hasMoreElements()) {
                remaining.addElement(remainingElements.nextElement());
            }
            updateQueue = remaining;
            if (!updateScheduled) {
                updateScheduled = true;
                Display.getTimer().schedule(new DelayedNavigateTask(this, null), 250L);
            }
        } else {
            updateQueue.removeAllElements();
            updateQueue.trimToSize();
            lastUpdateTime = System.currentTimeMillis();
        }
        super.suppressRelayout = false;
        return repaintNeeded;
    }

    /**
     * Applies one queued change to every panel that shows the contact and returns whether anything
     * visible changed. The account panel always takes events 0 and 3 and is created if needed.
     * Events 1, 2 and 4 reach it only if the contact is already listed there; any other event
     * value never does.
     */
    private boolean applyContactChange(Contact contact, int eventType) {
        boolean repaintNeeded = false;
        // A contact with a gateway entry is also updated in the transports panel.
        Object gateway = session.roster.gateways.get(contact.jid);
        if (gateway != null) {
            CachedPanel panel = CachedPanel.open(rosterList, true);
            repaintNeeded |= panel.updateContact(contact, eventType);
        }
        // Event 2 refreshes every chat window whose key has the contact's bare JID; for example,
        // both "a@x/phone" and "a@x" match "a@x". A repaint is reported only if one of those
        // windows is on screen.
        if (eventType == 2) {
            Enumeration uniqueKeys = chatWindows.keys();
            while (uniqueKeys.hasMoreElements()) {
                String otherKey = (String) uniqueKeys.nextElement();
                String otherJid = Contact.bareJid(otherKey);
                if (otherJid.compareTo(contact.jid) == 0) {
                    ChatScreen chatScreen = (ChatScreen) chatWindows.get(otherKey);
                    chatScreen.refresh();
                    if (Display.getInstance().current() == chatScreen) {
                        repaintNeeded = true;
                    }
                }
            }
        }
        // Event 5 removes the contact from every group except the one keyed activeChatsName, then
        // stops. The create flag makes lookup build any group that is missing.
        if (eventType == 5) {
            Enumeration chatGroups = ChatGroup.groups.keys();
            while (chatGroups.hasMoreElements()) {
                String chatKey = (String) chatGroups.nextElement();
                if (!chatKey.equals(activeChatsName)) {
                    ChatGroup chatGroup = ChatGroup.lookup(chatKey, rosterList, true);
                    if (chatGroup instanceof CachedPanel) {
                        CachedPanel panel = (CachedPanel) chatGroup;
                        panel.removeEntry(contact);
                    }
                }
            }
            return true;
        }
        // A contact with no groups goes to ChatGroup.defaultGroup. An existing panel is always
        // updated, but a missing panel is created only for an online contact or while showOffline
        // is set. For example, an offline contact in group "Work" with no "Work" panel is skipped.
        String[] groups = contact.groups;
        if (groups.length == 0) {
            CachedPanel mainPanel = CachedPanel.open(ChatGroup.defaultGroup, rosterList, false);
            boolean shouldDisplay = contact.isOnline() || mainPanel != null || showOffline;
            if (shouldDisplay) {
                if (mainPanel == null) {
                    mainPanel = CachedPanel.open(ChatGroup.defaultGroup, rosterList, true);
                }
                repaintNeeded |= mainPanel.updateContact(contact, eventType);
            }
        } else {
            for (int i = 0; i < groups.length; ++i) {
                String groupName = groups[i];
                CachedPanel groupPanel = CachedPanel.open(groupName, rosterList, false);
                boolean shouldDisplay = contact.isOnline() || groupPanel != null || showOffline;
                if (shouldDisplay) {
                    if (groupPanel == null) {
                        groupPanel = CachedPanel.open(groupName, rosterList, true);
                    }
                    repaintNeeded |= groupPanel.updateContact(contact, eventType);
                }
            }
        }
        boolean isMyself = eventType == 0 || eventType == 3;
        CachedPanel accountGroup = getActiveChatsPanel(false);
        boolean inAccountGroup = eventType == 1 || eventType == 4 || eventType == 2
                ? accountGroup != null && accountGroup.getEntry(contact) != null
                : false;
        boolean shouldDisplay = isMyself || inAccountGroup;
        if (shouldDisplay) {
            if (accountGroup == null) {
                accountGroup = getActiveChatsPanel(true);
            }
            boolean groupUpdated = accountGroup.updateContact(contact, eventType);
            // For events 0 and 3, a collapsed account panel's header indicator switches to the
            // message icon. It is set, and a repaint requested, only when it is not already that
            // icon.
            if (isMyself && rosterList.expandedItem != accountGroup) {
                VerticalLayout layout = (VerticalLayout) accountGroup.parent;
                LabelItem indicator = (LabelItem) layout.getItem(0);
                if (indicator.image != ChatScreen.messageIcon) {
                    indicator.setImage(ChatScreen.messageIcon);
                    repaintNeeded = true;
                }
            }
            repaintNeeded |= groupUpdated;
        }
        return repaintNeeded;
    }

    /**
     * The title and status bar are refreshed before every repaint. If either step throws, true is
     * returned.
     */
    public final boolean requestRepaint() {
        boolean result = true;
        try {
            updateTitle();
            result = super.requestRepaint();
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Refills the search panel from the current prefix. It restores the caller's relayout flag at
     * the end and marks the screen as updating while it runs. It returns true only when a
     * non-empty prefix was processed without an exception.
     */
    public final boolean rebuildSearchResults() {
        boolean result = false;
        boolean wasSuppressed = super.suppressRelayout;
        updating = true;
        super.suppressRelayout = true;
        try {
            int savedIndex = searchResults.focusIndex;
            searchGroup = CachedPanel.open(searchGroupName, searchResults, true);
            // The search panel holds the same ContactItem objects that the roster panels show.
            // When the prefix is empty, their parent is set back to rosterList before the search
            // panel is cleared.
            if (typedPrefix.length() == 0) {
                Enumeration groupEntries = searchGroup.entries.elements();
                while (groupEntries.hasMoreElements()) {
                    Item entry = (Item) groupEntries.nextElement();
                    entry.setParent(rosterList);
                }
            }
            searchGroup.entries.clear();
            searchResults.clearGroup(searchGroup);
            // Matches are items whose lowercased label starts with the prefix. For example, prefix
            // "jo" matches "John" and "joan". A contact listed in two groups is added only once,
            // because entries are keyed by contact.
            if (typedPrefix.length() > 0) {
                Vector matches = new Vector();
                Enumeration panels = ChatGroup.groups.elements();
                while (panels.hasMoreElements()) {
                    ChatGroup panel = (ChatGroup) panels.nextElement();
                    if (panel instanceof CachedPanel) {
                        Enumeration entries = ((CachedPanel) panel).entries.elements();
                        while (entries.hasMoreElements()) {
                            ContactItem item = (ContactItem) entries.nextElement();
                            String label = item.getLabel().toLowerCase();
                            if (label.indexOf(typedPrefix) == 0) {
                                matches.addElement(item);
                            }
                        }
                    }
                }
                Enumeration matchEntries = matches.elements();
                while (matchEntries.hasMoreElements()) {
                    ContactItem item = (ContactItem) matchEntries.nextElement();
                    try {
                        searchGroup = CachedPanel.open(searchGroupName, searchResults, true);
                        if (!searchGroup.entries.containsKey(item.contact)) {
                            searchGroup.entries.put(item.contact, item);
                            // Each match is inserted at position 0, so the list ends up in reverse
                            // order of discovery.
                            searchResults.insertSubItem(searchGroup, item, 0);
                            searchGroup.updateContact(item.contact, 2);
                        }
                    } catch (Exception e) {
                    }
                }
                searchResults.selectGroup(searchGroup);
                result = true;
            }
            // The saved focus index is put back, so rebuilding while typing keeps the focused row
            // position.
            if (savedIndex != -1) {
                searchResults.setFocusIndex(savedIndex);
            }
        } catch (Exception e) {
        }
        super.suppressRelayout = wasSuppressed;
        updating = false;
        return result;
    }

    /**
     * Same as removeContact, but run under the display lock. Exceptions are swallowed.
     */
    public final void removeContactSafely(Contact contact) {
        try {
            Display.lock();
            removeContact(contact);
        } catch (Exception e) {
        } finally {
            Display.unlock();
        }
    }

    /**
     * Removes the contact from each of its group panels, from the default panel when it has no
     * groups, and from the account panel. Then its chat windows are dropped, both those keyed by
     * each presence "from" and the one keyed by the bare JID.
     */
    public final void removeContact(Contact contact) {
        String[] groups = contact.groups;
        for (int i = 0; i < groups.length; ++i) {
            String groupName = groups[i];
            CachedPanel groupPanel = CachedPanel.open(groupName, rosterList, false);
            if (groupPanel != null) {
                groupPanel.removeEntry(contact);
            }
        }
        if (groups.length == 0) {
            CachedPanel noGroupPanel = CachedPanel.open(ChatGroup.defaultGroup, rosterList, false);
            if (noGroupPanel != null) {
                noGroupPanel.removeEntry(contact);
            }
        }
        CachedPanel accountGroup = getActiveChatsPanel(false);
        if (accountGroup != null) {
            accountGroup.removeEntry(contact);
        }
        PresenceStanza[] presences = contact.presences;
        for (int i = 0; presences != null && i < presences.length; ++i) {
            chatWindows.remove(presences[i].getAttribute("from"));
        }
        chatWindows.remove(contact.jid);
        // Skipped when called from inside rebuildSearchResults, which sets updating.
        if (!updating) {
            rebuildSearchResults();
        }
        requestRepaint();
    }

    /**
     * Empties both lists and the static group registry. Panels are created again by the next open
     * or lookup called with create true.
     */
    private void clearRoster() {
        rosterList.clearItems();
        searchResults.clearItems();
        ChatGroup.groups.clear();
    }

    public static boolean isConnected() {
        return connected;
    }

    /**
     * Receives packets matched by the filters registered in onConnected. Presence packets stop
     * after a roster lookup. A message with a subject from a known room sets that room's subject,
     * and any other message with a subject stops there. Everything else is read as a room invite.
     */
    public final void onPacket(XmlElement packet) {
        String from = Contact.bareJid(packet.getAttribute("from"));
        if (packet.name.compareTo("presence") == 0) {
            String type = packet.getAttribute("type");
            session.roster.find(from);
            return;
        }
        if (packet.name.compareTo("message") == 0) {
            XmlElement subject = packet.getChild(null, "subject");
            Contact contact = session.roster.find(from);
            if (contact != null) {
                try {
                    Display.lock();
                    if (subject != null && contact instanceof ChatRoom) {
                        ((ChatRoom) contact).subject = subject.getText();
                        // The return runs inside the try, so finally still releases the display
                        // lock.
                        return;
                    }
                } catch (Exception e) {
                } finally {
                    Display.unlock();
                }
            }
            // A subject from a room that is not in the roster ends handling too; it is no invite.
            if (subject != null) {
                return;
            }
        }
        // What reaches this point matched the invite filter, which requires an x element of the
        // MUC user namespace with an invite child. The invite's own "from" names the inviter.
        String inviteFrom = Contact.resourceOf(packet.getAttribute("from"));
        XmlElement xElement = packet.getChild(Session.MUC_USER_NS, "x");
        XmlElement inviteElement = xElement.getChild(null, "invite");
        String realFrom = inviteElement.getAttribute("from");
        if (realFrom == null) {
            return;
        }
        Contact inviter = session.roster.find(realFrom);
        if (inviter != null) {
            inviter.getName();
        }
    }

    public static Hashtable getChatWindows() {
        return chatWindows;
    }

    /**
     * Shows one wrapped text in a popup on the current screen: errorMessage when isRetry is set,
     * otherwise details. Only the right soft key has a label.
     */
    private void showErrorDialog(boolean isRetry, String errorMessage, String details) {
        String title = strings.getString(719);
        LabelItem errorItem = null;
        if (isRetry) {
            errorItem = new LabelItem(errorMessage);
        } else {
            errorItem = new LabelItem(details);
        }
        errorItem.setWrap(true, width - 20);
        Form errorForm = Dialogs.create(title, 10, 40, width - 20, errorItem);
        errorForm.leftSoftLabel = "";
        errorForm.rightSoftLabel = strings.getString(8);
        Display.getInstance().current().addPopup(errorForm);
    }

    /**
     * Builds one line from the contact's name and errorMessage and shows it through
     * showErrorDialog under the display lock.
     */
    public final void onError(Contact contact, String errorMessage, XmlElement errorStanza) {
        XmlElement errorElement = errorStanza.getChild(null, "error");
        if (errorElement != null) {
            errorElement.getChild(null, "feature-not-implemented");
        }
        String logMessage = new StringBuffer().append(strings.getString(35)).append(". ")
                .append(contact.getName()).append(" ")
                .append(strings.getString(727)).append(" ")
                .append(errorMessage).toString();
        Display.lock();
        try {
            showErrorDialog(true, logMessage, logMessage);
        } catch (Exception e) {
        } finally {
            Display.unlock();
        }
    }

    /**
     * Collects pending messages before clearRoster. Clearing drops the account panel whose
     * contacts are their source. flushPendingMessages replays them later from loadRoster.
     */
    public final void onConnected() {
        collectPendingMessages();
        clearRoster();
        // Four routes are registered: room invites, room presences carrying an item, groupchat
        // subjects, and chat-state messages. The last route goes to listener and not to this
        // screen.
        StanzaFilter invitePattern = new StanzaFilter("message", null, null);
        StanzaFilter xPattern = new StanzaFilter("x", new String[]{"xmlns"}, new String[]{Session.MUC_USER_NS});
        invitePattern.child = xPattern;
        xPattern.child = new StanzaFilter("invite", null, null);
        PacketRouter.register(invitePattern, this);
        StanzaFilter presencePattern = new StanzaFilter("presence", null, null);
        StanzaFilter presenceXPattern = new StanzaFilter("x", new String[]{"xmlns"}, new String[]{Session.MUC_USER_NS});
        presencePattern.child = presenceXPattern;
        presenceXPattern.child = new StanzaFilter("item", null, null);
        PacketRouter.register(presencePattern, this);
        StanzaFilter groupChatPattern = new StanzaFilter("message", new String[]{"type"}, new String[]{"groupchat"});
        groupChatPattern.child = new StanzaFilter("subject", null, null);
        PacketRouter.register(groupChatPattern, this);
        StanzaFilter chatPattern = new StanzaFilter("message", null, null);
        chatPattern.child = new StanzaFilter(Session.CHATSTATE_ELEMENT, new String[]{"xmlns"}, new String[]{Session.CHATSTATES_NS});
        PacketRouter.register(chatPattern, listener);
        registerDefaults();
        // Set before rebuildMenu, so the menu shows logoutItem instead of loginItem.
        connected = true;
        try {
            // The screen is shown and the menu rebuilt under the lock. The group chats panel is
            // created again only when accounts exist.
            Display.lock();
            Display.getInstance().show(this, true);
            rebuildMenu();
            Vector accounts = Account.getInstance().getItems();
            if (accounts != null && accounts.size() > 0) {
                ChatGroup.lookup(groupsLabel, rosterList, true);
                requestRepaint();
            }
        } catch (Exception e) {
        } finally {
            Display.unlock();
        }
    }

    /**
     * Moves the stored config version from OLD_VALUE to NEW_VALUE. Any other stored value is left
     * unchanged.
     */
    private static void registerDefaults() {
        Config config = Config.getInstance();
        if (Config.OLD_VALUE.equals(config.get(Config.CONFIG_VERSION))) {
            config.put(Config.CONFIG_VERSION, Config.NEW_VALUE);
        }
    }

    /**
     * Beeps for 200 when sound is enabled and buzzes when vibration is enabled. The settings are
     * read under the display lock.
     */
    public final void playMessageAlert() {
        Display.lock();
        try {
            Settings settings = Settings.getInstance();
            boolean playSound = settings.soundEnabled;
            boolean vibrate = settings.vibrateEnabled;
            Sound sound = Sound.getInstance();
            if (playSound) {
                Sound.beep(200);
            }
            if (vibrate) {
                sound.buzz();
            }
        } catch (Exception e) {
        } finally {
            Display.unlock();
        }
    }

    /**
     * Each entry is Object[]{jid, Vector of String[]}. A message is rebuilt from fields 0
     * (address), 3 (type), 2 (bracketed tag) and 1 (text). For example, {"a@x/r","hi","t1","chat"}
     * gives a body of string 73 + "[t1]: hi". Entries whose JID is not in the roster are skipped.
     * Afterwards the buffer is released, so a second call does nothing.
     */
    private void flushPendingMessages() {
        if (pendingMessages == null) {
            return;
        }
        Enumeration pendingEntries = pendingMessages.elements();
        while (pendingEntries.hasMoreElements()) {
            Object[] entry = (Object[]) pendingEntries.nextElement();
            String targetJid = Contact.normalizeJid((String) entry[0]);
            Contact contact = session.roster.find((String) entry[0]);
            Enumeration messages = ((Vector) entry[1]).elements();
            while (contact != null && messages.hasMoreElements()) {
                String[] msgData = (String[]) messages.nextElement();
                MessageStanza message = new MessageStanza(msgData[0], msgData[3]);
                message.setAttribute("from", msgData[0]);
                message.setBody(new StringBuffer()
                        .append(strings.getString(73))
                        .append("[").append(msgData[2]).append("]: ")
                        .append(msgData[1]).toString());
                contact.addMessage(targetJid, message);
                updateContact(contact, 0);
            }
        }
        pendingMessages = null;
    }

    /**
     * Gathers every conversation entry with at least one message from the contacts in the account
     * panel. Calling getActiveChatsPanel with create true makes the panel exist even when it was
     * missing.
     */
    private void collectPendingMessages() {
        Vector pending = new Vector();
        Enumeration accountEntries = getActiveChatsPanel(true).entries.keys();
        while (accountEntries.hasMoreElements()) {
            Contact contact = (Contact) accountEntries.nextElement();
            Enumeration msgElements = contact.conversations.elements();
            while (msgElements.hasMoreElements()) {
                Object[] entry = (Object[]) msgElements.nextElement();
                Vector messages = (Vector) entry[1];
                if (messages.size() > 0) {
                    pending.addElement(entry);
                }
            }
        }
        pendingMessages = pending;
    }

    public final void onDisconnected() {
        try {
            Display.lock();
            onLogout();
        } catch (Exception e) {
        } finally {
            Display.unlock();
        }
    }

    /**
     * connected is cleared first, so the repaint shows the offline status and rebuildMenu offers
     * login. The account panel is captured before clearRoster. Its contacts that are still active
     * or have unread messages are added back into a new account panel, and then the login screen
     * is shown.
     */
    private void onLogout() {
        connected = false;
        CachedPanel accountGroup = getActiveChatsPanel(false);
        clearRoster();
        requestRepaint();
        if (accountGroup != null) {
            Enumeration contactEntries = accountGroup.entries.keys();
            while (contactEntries.hasMoreElements()) {
                Contact contact = (Contact) contactEntries.nextElement();
                contact.updateState();
                if (contact.active || contact.hasUnread) {
                    CachedPanel panel = getActiveChatsPanel(true);
                    panel.updateContact(contact, 2);
                }
            }
        }
        rebuildMenu();
        Display.getInstance().show(LoginScreen.getInstance(), true);
        requestRepaint();
    }

    /**
     * Maps alert codes to string table ids; unlisted codes keep id 35 for both title and message.
     * For example, titleCode 2, messageCode 5 and extraInfo "x" give title 261 and message 264 +
     * ": x". The alert runs on its own AlertThread.
     */
    public final void showAlert(AlertType alertType, int titleCode, int messageCode, String extraInfo) {
        int titleId = 35;
        switch (titleCode) {
            case 1:
                titleId = 260;
                break;
            case 2:
                titleId = 261;
                break;
            case 3:
                titleId = 262;
                break;
        }
        int messageId = 35;
        switch (messageCode) {
            case 3:
                messageId = 239;
                break;
            case 4:
                messageId = 263;
                break;
            case 5:
                messageId = 264;
                break;
            case 6:
                messageId = 265;
                break;
            case 7:
                messageId = 266;
                break;
            case 8:
                messageId = 267;
                break;
            case 9:
                messageId = 224;
                break;
            case 10:
                messageId = 242;
                break;
        }
        String message = strings.getString(messageId);
        String fullMessage = extraInfo == null ? message : new StringBuffer().append(message).append(": ").append(extraInfo).toString();
        String title = strings.getString(titleId);
        startAlert(alertType, title, fullMessage, null);
    }

    private void startAlert(AlertType alertType, String title, String message, Object reference) {
        AlertThread alertThread = new AlertThread(this, reference, alertType, title, message);
        alertThread.start();
    }

    public final void onEvent(Event event) {
        try {
            Display.lock();
            onNotify(event);
        } catch (Exception e) {
        } finally {
            Display.unlock();
        }
    }

    /**
     * An active event queues the sender with event 3, which puts it into the account panel. An
     * inactive event queues event 4. Finished events are closed afterwards.
     */
    public final void onNotify(Object eventData) {
        Event event = (Event) eventData;
        Contact sender = session.roster.find(event.getJid());
        if (sender != null) {
            updateContact(sender, event.isActive() ? 3 : 4);
        }
        if (!(eventData instanceof Event)) {
            return;
        }
        if (event.isFinished()) {
            event.close();
        }
    }

    /**
     * Handler type 19 gives a ChatFormScreen, 17 a BrowseFormScreen, and any other type null.
     */
    public final Object createHandler(FieldTypes types, byte handlerType, Event event, int extra) {
        MenuScreen handler = null;
        if (handlerType == 19) {
            handler = new ChatFormScreen(types, event, extra);
        } else if (handlerType == 17) {
            handler = new BrowseFormScreen(types, event);
        }
        return handler;
    }

    /**
     * The object is cast to MenuScreen before it is shown.
     */
    public final void showObject(Object displayable) {
        Display.getInstance().show((MenuScreen) displayable, true);
    }

    /**
     * Online contacts only. ChatRoom contacts are included only when includeGroups is set and
     * they have presences.
     */
    public static Vector getVisibleContacts(boolean includeGroups) {
        RosterStore store = Session.getInstance().roster;
        Vector result = new Vector(store.contacts.size());
        Enumeration allContacts = store.contacts.elements();
        while (allContacts.hasMoreElements()) {
            Contact contact = (Contact) allContacts.nextElement();
            if (contact.isOnline() && (!(contact instanceof ChatRoom) || includeGroups && contact.presences != null)) {
                int insertPos = 0;
                Enumeration existing = result.elements();
                while (existing.hasMoreElements() && KeyTable.precedes((Contact) existing.nextElement(), contact)) {
                    ++insertPos;
                }
                result.insertElementAt(contact, insertPos);
            }
        }
        return result;
    }

    /**
     * Adds each stored jid and alias pair as a new contact unless the roster already has that JID
     * with subscription "both". It then sends info queries to the server domain and the fixed chat
     * domain, skipping the second when both are the same, each with a 240000 ms (240 s) timeout.
     * Pending messages are replayed last, under the lock, once the roster has the contacts.
     */
    public final void loadRoster() {
        Enumeration items = rosterEntries.elements();
        RosterStore store = session.roster;
        while (items.hasMoreElements()) {
            Object[] entry = (Object[]) items.nextElement();
            String jid = (String) entry[0];
            String alias = (String) entry[1];
            Contact existing = store.find(jid);
            boolean wasSubscribed = existing != null ? "both".equals(existing.subscription) : false;
            if (!wasSubscribed) {
                Contact contact = new Contact(jid, alias, null, null);
                addToRoster(contact, false);
            }
        }
        String serverDomain = Contact.domainOf(session.jid);
        requestQuery(serverDomain, new int[]{0}, 240000);
        if (!serverDomain.equals("chat.facebook.com")) {
            requestQuery("chat.facebook.com", new int[]{0}, 240000);
        }
        try {
            Display.lock();
            flushPendingMessages();
        } catch (Exception e) {
        } finally {
            Display.unlock();
        }
    }

    private void addToRoster(Contact contact, boolean notify) {
        session.roster.add(contact, notify);
    }

    /**
     * Screen switching for other screens: LEFT and RIGHT move between screens, except while a
     * popup is stacked or the menu is visible.
     */
    public static boolean navigateKey(int keyCode, MenuScreen screen) {
        if (screen.popups.size() > 0 || screen.popup != null && screen.popup.visible) {
            return false;
        }
        switch (Display.getInstance().getGameAction(keyCode)) {
            case Canvas.LEFT:
                previousScreen(screen);
                return true;
            case Canvas.RIGHT:
                nextScreen(screen);
                return true;
            default:
                return false;
        }
    }

    /**
     * Only error presences from ChatRoom contacts are handled. The error is copied into a message
     * from group.jid/nick and added to that group's log.
     */
    public final void onPresenceError(PresenceStanza stanza) {
        String from = stanza.getAttribute("from");
        if (from == null) {
            return;
        }
        Contact contact = session.roster.find(from);
        if (contact == null || !(contact instanceof ChatRoom)) {
            return;
        }
        ChatRoom group = (ChatRoom) contact;
        // The error is filed as coming from the room's own nickname; for example, room "r@conf"
        // with nick "me" gives "r@conf/me". Its chat window is looked up by the bare room JID.
        String fullJid = new StringBuffer().append(group.jid).append("/").append(group.nick).toString();
        XmlElement error = stanza.getChild(null, "error");
        if (error != null) {
            MessageStanza msg = new MessageStanza(fullJid, "error");
            msg.setAttribute("from", fullJid);
            msg.addChild(error);
            group.addMessage(fullJid, msg);
            try {
                Display.lock();
                updateContact(group, 0);
                requestRepaint();
                MenuScreen chatScreen = (MenuScreen) getChatWindows().get(group.jid);
                if (chatScreen != null) {
                    chatScreen.requestRepaint();
                }
            } catch (Exception e) {
            } finally {
                Display.unlock();
            }
        }
    }

    public final void commandAction(Command cmd, Displayable screen) {
    }

    /**
     * Static bridges that let other classes reach private members of this screen.
     */
    public static Session getCore(RosterScreen screen) {
        return screen.session;
    }

    public static boolean applyContactOf(RosterScreen screen, Contact contact, int eventType) {
        return screen.applyContactChange(contact, eventType);
    }

    public static void rebuildMenuOf(RosterScreen screen) {
        screen.rebuildMenu();
    }

    /**
     * The jid becomes the stored name and the alias becomes the map key, as in putEntry's worked
     * example.
     */
    public static void putEntryOf(RosterScreen screen, Hashtable map, String jid, String alias, String group, String info) {
        putEntry(map, jid, alias, group, info);
    }
}
