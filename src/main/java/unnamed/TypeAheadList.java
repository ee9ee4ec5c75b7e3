/*
 * Shows a ListMenu's entries full-screen and filters them as the user types on a phone keypad,
 * multi-tap style. Digit keys append or cycle letters from KeyTable.letters into typedPrefix, and
 * updateDisplay rebuilds items from the allItems snapshot, keeping entries whose text starts with
 * that prefix. The snapshot is taken on the first digit and dropped when the prefix empties again.
 * Fire or key -6 commits the focused entry to the parent menu and its change listener, other keys
 * fall through to MenuScreen navigation, and a popup offers select and cancel.
 */
package unnamed;

import java.util.Enumeration;

import javax.microedition.lcdui.Canvas;

public class TypeAheadList extends MenuScreen {

    public MenuContainer items;

    /**
     * Time and digit of the previous keypad press; they decide whether the next press of the same
     * digit cycles the last letter or appends a new one.
     */
    private long lastKeyTime;
    private int lastKey;
    /**
     * Position within KeyTable.letters[lastKey] of the letter now at the end of typedPrefix.
     */
    private int cycleIndex;
    private String typedPrefix;

    private LabelItem selectItem;
    private LabelItem cancelItem;

    /**
     * Unfiltered entries captured when typing starts; null while no filter is active, and
     * updateDisplay needs it non-null.
     */
    private LabelItem[] allItems;

    private final ListMenu menu;


    public TypeAheadList(ListMenu parent, String title) {
        menu = parent;

        lastKeyTime = 0;
        lastKey = -1;
        cycleIndex = 0;
        typedPrefix = "";
        items = new MenuContainer(true, true);
        selectItem = new LabelItem(ListMenu.getStrings().getString(38));
        cancelItem = new LabelItem(ListMenu.getStrings().getString(18));
        new LabelItem(ListMenu.getStrings().getString(209));
        setTitle(title);
        addMenuItem(items);
        // Starts with no entry focused.
        items.setFocusIndex(-1);
        focusItem(items);
        Form conf = new Form("");
        setPopup(conf);
        conf.addMenuItem(cancelItem);
        conf.addMenuItem(selectItem);
    }

    public final void onMenuItemSelected(Item item) {
        if (item == selectItem) {

        }
        else if (item == cancelItem) {
            // With the prefix cleared, updateDisplay puts back the full list and drops the
            // snapshot before the screen closes.
            typedPrefix = "";
            if (allItems != null) {
                updateDisplay();
            }
            Display.getInstance().close(this);
        }
    }

    public boolean handleKey(int keyCode) {
        // While a popup is showing, keys go to it through MenuScreen.
        if(popups.size() > 0 || (popup != null && popup.visible)) {
            return super.handleKey(keyCode);
        }
        Display display = Display.getInstance();
        int action = display.getGameAction(keyCode);

        switch(keyCode) {
            case Canvas.KEY_NUM0:
            case Canvas.KEY_NUM1:
            case Canvas.KEY_NUM2:
            case Canvas.KEY_NUM3:
            case Canvas.KEY_NUM4:
            case Canvas.KEY_NUM5:
            case Canvas.KEY_NUM6:
            case Canvas.KEY_NUM7:
            case Canvas.KEY_NUM8:
            case Canvas.KEY_NUM9: {

                // Handle searching within list via cycle through options based on key pressed

                int k = keyCode - Canvas.KEY_NUM0;

                long now = System.currentTimeMillis();

                // The length check makes sure there is a last character to replace. E.g. with
                // cycleIndex at the last letter of a key, another quick press wraps it to 0.
                if (k == lastKey && now - lastKeyTime <= 1000L && typedPrefix.length() > 0) {
                    // same key within 1 second, cycle
                    cycleIndex++;

                    // cycle back to index 0 if needed
                    if (cycleIndex >= KeyTable.letters[k].length) {
                        cycleIndex = 0;
                    }
                    // cycle last key in sequence to new match
                    typedPrefix = typedPrefix.substring(0, typedPrefix.length() - 1) +
                            KeyTable.letters[k][cycleIndex];
                }
                else {
                    lastKey = k;
                    cycleIndex = 0;

                    // Set filterable list
                    if (typedPrefix.length() == 0) {
                        allItems = new LabelItem[items.items.size()];
                        items.items.copyInto(allItems);
                    }
                    // add new keys to search term
                    typedPrefix = typedPrefix + KeyTable.letters[k][cycleIndex];
                }

                lastKeyTime = now;
                updateDisplay();

                return true;
            }

            default: {
                
                // With an empty prefix these keys fall through to normal navigation.
                if ((keyCode == -8 || action == Canvas.LEFT || keyCode == 8) && typedPrefix.length() > 0) {
                	// clear key, left or backspace removes the last typed character
                	
                	typedPrefix = typedPrefix.substring(0, typedPrefix.length() - 1);

                    updateDisplay();

                    return true;
                }
                if (Display.getInstance().qwertyKeyboard && ((keyCode >= 'A'
                        && keyCode <= 'Z') || (keyCode >= 'a'
                        && keyCode <= 'z') || (keyCode >= '0'
                        && keyCode <= '9'))) {
                	// A-Z /a-z /0-9 characters from a full keyboard are swallowed
                    return true;
                }
                // Keys other than -6 and fire go to MenuScreen, as does fire when nothing is
                // focused in a single-select menu. Afterwards every label is unwrapped and only
                // the focused one wraps, at screen width minus 20.
                if ((keyCode != -6 && action != Canvas.FIRE) || (focusIndex < 0 && !menu.multiSelect)) {
                    boolean ret = super.handleKey(keyCode);

                    for (int i = 0; i < items.items.size(); i++) {
                        Object entry = items.items.elementAt(i);
                        // ColorBlock entries are not LabelItems and would fail the cast.
                        if (!(entry instanceof ColorBlock)) {
                            LabelItem itemn = (LabelItem)entry;
                            itemn.setWrap(false, width);
                        }
                    }

                    Item item = items.getFocused();

                    if (item instanceof LabelItem) {
                        LabelItem label = (LabelItem)item;
                        label.setWrap(true, Display.getInstance().getWidth() - 20);
                    }

                    requestRepaint();
                    return ret;
                }

                // select key or fire
                Item item = items.getFocused();

                if (item != null) {
                    menu.setSelectedIndex(items.items.indexOf(item));
                }

                // Single-select: it restores the full list, commits the selection, closes the
                // screen and notifies the listener.
                if (!menu.multiSelect) {
                    typedPrefix = "";
                    if (allItems != null) {
                        updateDisplay();
                        // Focuses the chosen entry again in the restored list.
                        items.onChildFocused(item);
                    }
                    // Set again after updateDisplay has restored the full list, so the index
                    // follows the unfiltered order and not the filtered one.
                    menu.setSelectedIndex(items.items.indexOf(item));
                    Display.getInstance().close(this);
                    menu.changeListener.onItemChanged(menu);
                } else {
                    // Multi-select: fire goes to MenuScreen and keeps the screen open. Key -6
                    // clears any filter, refocuses the entry, closes the screen and notifies the
                    // listener.
                    if (action == Canvas.FIRE) {
                        super.handleKey(keyCode);
                    } else {
                        if (!menu.multiSelect) {
                            Enumeration enumeration = items.items.elements();
                            while (enumeration.hasMoreElements()) {
                                Object entry = enumeration.nextElement();
                                if (entry instanceof ColorBlock) {
                                    continue;
                                }
                                LabelItem itemn = (LabelItem)entry;
                                itemn.setWrap(false, width);
                            }
                        }
                        if (allItems != null) {
                            typedPrefix = "";
                            updateDisplay();
                            focusItem(item);
                        }
                        Display.getInstance().close(this);
                        menu.changeListener.onItemChanged(menu);
                    }
                    menu.setActive(true);
                    requestRepaint();
                }

                if (menu.changeListener != null) {
                    menu.changeListener.onItemChanged(menu);
                }

                return true;
            }
        }
    }

    /**
     * Moves focus and scroll back to the top, then rebuilds items. With a prefix, it keeps the
     * snapshot entries whose upper-cased text starts with the upper-cased prefix, in their
     * original order, and shows the prefix in the title; e.g. "jo" keeps "John" and "JOE" but not
     * "Bjorn". With an empty prefix, it puts every snapshot entry back and sets allItems to null.
     */
    private void updateDisplay() {
        items.setFocusIndex(-1);
        firstVisible = 0;
        scrollY = 0;

        if (typedPrefix.length() > 0) {
            setTitle(menu.titleItem.text +": " + typedPrefix);

            items.clearItems();

            for (int i = 0; i < allItems.length; i++) {
                LabelItem label = allItems[i];

                if (label.text.toUpperCase().indexOf(typedPrefix.toUpperCase()) == 0) {
                    items.addItem(label);
                }
            }
        }
        else {
            setTitle(menu.titleItem.text);

            items.clearItems();

            for (int i = 0; i < allItems.length; i++) {
                items.addItem(allItems[i]);
            }

            allItems = null;
        }

        setActive(true);
        requestRepaint();
    }
}
