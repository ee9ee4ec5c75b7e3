/*
 * Drives a full-screen menu: a title bar on top, a vertically scrolling list of items, an optional
 * bottom menu opened by the right soft key, a stack of pushed popup forms, and a two-label soft
 * key bar at the bottom. Key input goes first to the topmost stacked popup, then to the visible
 * bottom menu, and otherwise to the soft-key logic, the focused item and up/down focus movement.
 * Changes to items or popups mark only the overlapped parts active and then call requestRepaint,
 * which routes through the display back into paintScreen. paintScreen stores the Graphics that the
 * height and invalidation helpers later use, so those helpers depend on at least one paint having
 * happened.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Menu screen with a title bar, a list of menu items, popup menus and a soft key bar.
 */
public class MenuScreen extends Form implements ItemListener, CommandListener
{
    /**
     * Bottom menu toggled by the right soft key; its item count decides whether the soft keys
     * select directly or open it.
     */
    public Form popup;
    public boolean suppressRelayout = false;  // to allow a suppression of relayout for 'fast' layout

    /**
     * Set when a popup consumed a key, so the next paintScreen also repaints the list under the
     * popups; paintScreen clears it, as it does forceRepaint.
     */
    public boolean keyHandled = false;
    public boolean forceRepaint = false;
    private Display display = null;
    /**
     * Stack of open popup forms; the last element is the topmost one, and it receives keys and
     * supplies the soft key labels.
     */
    public Vector popups;

    public LabelItem titleLabel;
    public Image leftIcon = Display.getInstance().leftIconImage;
    public Image rightIcon = Display.getInstance().rightIconImage;
    public ColorBlock backButton = new ColorBlock(1);
    public HorizontalLayout titleBar = null;
    public VerticalLayout softKeyBar = new VerticalLayout(2);
    public LabelItem leftLabel = new LabelItem("");
    public LabelItem rightLabel = new LabelItem("");
    public MenuScreen parent = null;
    /**
     * Last Graphics passed to paintScreen; only paintScreen assigns it, so it stays null until the
     * first paint.
     */
    public Graphics graphics;
    public Vector focusStack = new Vector(10); // stack of items that pushed their focus
    public boolean enabled = true;
    /**
     * Reentrancy guard for requestRepaint: while a repaint is running, further requests only set
     * repaintPending.
     */
    private boolean painting = false;
    private boolean repaintPending = false;

    public void onEnter()
    { }

    public void onExit()
    { }

    public MenuScreen()
    {
        // The title bar height is the left icon height plus two pixels, and the back button and
        // title label share that bar.
        super("Screen");
        titleLabel = new LabelItem("");

        leftLabel.fixed = true;
        rightLabel.fixed = true;
        titleLabel.fixed = true;

        scrollY = 0;

        int titleHeight = (leftIcon.getHeight()+2);
        titleBar = new HorizontalLayout(2, titleHeight);
        backButton.setColorIndex(0);
        titleBar.addItem(backButton,0, 1, 0);
        titleBar.addItem(titleLabel, 1, titleHeight, 0);

        titleLabel.setOwner(this);
        titleLabel.setBackground(Theme.backgroundColor);
        titleLabel.setTextColor(Theme.textColor);
        titleLabel.font = Theme.plainFont;
        titleLabel.alignment = Graphics.HCENTER;

        items = new Vector();
        popups = new Vector();
        display = Display.getInstance();
        // -1 means no item has focus; handleKey and paintScreen test focusIndex >= 0 before
        // indexing items.
        focusIndex = -1;

        width = Display.getInstance().getWidth();
        height = Display.getInstance().height;

        softKeyBar.autoFit = false;
        softKeyBar.fixed = false;

        softKeyBar.addItem(leftLabel, 0, 50, 1);
        softKeyBar.addItem(rightLabel, 1, 50, 1);

        leftLabel.setOwner(this);
        rightLabel.setOwner(this);

        leftLabel.setBackground(Theme.backgroundColor);
        leftLabel.setTextColor(Theme.textColor);
        leftLabel.font = Theme.plainFont;
        leftLabel.alignment = Graphics.LEFT;

        rightLabel.setBackground(Theme.backgroundColor);
        rightLabel.setTextColor(Theme.textColor);
        rightLabel.font = Theme.plainFont;
        rightLabel.alignment = Graphics.RIGHT;
        // The screen makes itself its own screen reference so that code working through the screen
        // field finds this instance.
        screen = this;
    }

    /**
     * Appends the item, wires it to this screen as owner and listener, and returns its index,
     * which is size - 1 after the append.
     */
    public final int addMenuItem(Item item)
    {
        items.addElement(item);
        item.setOwner(this);
        item.setListener(this);
        item.setActive(true);

        requestRepaint();
        return items.size() - 1;
    }

    /**
     * Pushes the form on top of the popup stack, so it becomes the target of handleKey from now
     * on.
     */
    public final void addPopup(Form popup)
    {
        popups.addElement(popup);
        popup.setActive(true);
        popup.setOwner(this);
        requestRepaint();
    }

    /**
     * Hides and detaches the popup and marks active whatever lay under its rectangle; a null or
     * unknown popup only triggers a repaint.
     */
    public final void removePopup(Form popup)
    {
        if ((popup != null) && popups.contains(popup))
        {
            popup.setVisible(false);
            popup.owner = null;
            popups.removeElement(popup);
            // The rectangle is x1, y1, x2, y2 in screen coordinates, the same form that intersects
            // expects.
            invalidateRegion(new int[]{
            popup.x, popup.y, popup.x + popup.width, popup.y
            + popup.getHeight(graphics)
            });
        }
        requestRepaint();
    }

    /**
     * Clears the whole stack the way removePopup clears one entry, marking each popup's area for
     * repaint before the vector is emptied.
     */
    public final void clearPopups()
    {
        Form ptr;
        for (Enumeration en=popups.elements();en.hasMoreElements();)
        {
            ptr = (Form) en.nextElement();
            ptr.setVisible(false);
            ptr.owner = null;
            invalidateRegion(new int[]{
            ptr.x,
            ptr.y,
            ptr.x + ptr.width, ptr.y + ptr.getHeight(graphics)});
        }
        popups.removeAllElements();
        requestRepaint();
    }


    public final boolean containsPopup(Form form)
    {
        return popups.contains(form);
    }

    /**
     * pos may equal the item count, which appends; anything outside 0..size throws before the list
     * is touched.
     */
    public final void insertMenuItem(int pos, Item item)
    {
        if ((pos < 0) || (pos > items.size()))
            throw new ArrayIndexOutOfBoundsException("Invalid menu pos: " + pos + ", " + items.size());
        int focus = focusIndex;
        items.insertElementAt(item, pos);
        // Keeps the same item focused: with focus on index 2, inserting at 1 moves focusIndex to 3
        // and extends lastVisible to cover it.
        if (pos <= focus)
        {
            focusIndex = ++focus;
            setLastVisible(focus);
        }

        item.setOwner(this);
        item.setListener(this);
        item.setActive(true);
        // Every item from pos onward moves down one slot, so all of them are marked active for
        // repainting.
        for (int i = pos; i < items.size(); i++)
            ((Item)items.elementAt(i)).setActive(true);

        requestRepaint();
    }

    public final Item removeMenuItemAt(int pos)
    {
        // The items after pos move up one slot, so they are marked active for repainting.
        Item item = super.removeMenuItemAt(pos);
        for (int i = pos; i < items.size(); i++)
            ((Item)items.elementAt(i)).setActive(true);
        // Focus follows the items that shift up; if the removed item itself had focus, focus moves
        // to the one before it, and removing index 0 while it is focused leaves -1, meaning no
        // focus.
        if (focusIndex >= pos)
            focusIndex--;

        // Clamps the visible window after a removal: firstVisible falls back to 0, and lastVisible
        // to the new last index, which is -1 for an empty list.
        if (firstVisible > (items.size() - 1))
            firstVisible = 0;
        if (lastVisible > (items.size() - 1))
            lastVisible = (items.size() - 1);

        requestRepaint();
        return item;
    }

    public final boolean removeMenuItem(Item item)
    {
        int pos = indexOfItem(item);
        if (pos >= 0)
        {
            removeMenuItemAt(pos);
            return true;
        }
        return false;
    }

    public final void clearItems()
    {
        super.clearItems();
        firstVisible = 0;
        lastVisible = 0;
        requestRepaint();
    }

    public final Item setMenuItem(int pos, Item item)
    {
        // Suppresses relayout during the replacement and then restores the caller's setting
        // instead of forcing it off, so this works inside onKeyRepeat's suppressed batch.
        boolean orgSuppressRelayout = suppressRelayout;
        suppressRelayout = true;
        Item oldItem = super.setMenuItem(pos, item);
        suppressRelayout = orgSuppressRelayout;

        item.setOwner(this);
        item.setListener(this);
        requestRepaint();
        return oldItem;
    }

    public final void setPopup(Form popup)
    {
        this.popup = popup;
        if (this.popup != null)
            this.popup.setOwner(this);

    }

    ;

    public void onTick()
    {
    }

    ;

    /**
     * Returns whether the key was consumed; any exception thrown while handling is discarded, and
     * the value of handled reached so far is returned.
     */
    public boolean handleKey(int key)
    {
        boolean handled = false;
        try
        {
            // An open stacked popup takes every key, including soft keys, before the bottom menu
            // or the list see it.
            if (popups.size() > 0)
            {
                handleMenuKey((Form)popups.elementAt(popups.size() - 1), key);
                handled = true;
                keyHandled = true;
            }
            else if ((popup != null) && popup.visible)
            {
                handleMenuKey(popup, key);
                handled = true;
                keyHandled = true;
            }
            else
            {
                if (key == -7) // right soft key
                {
                    Item menuItem;
                    Form menuPopup;
                    if (popup != null)
                    {
                        // The submenu of the focused item, or of its focused sub-item, decides
                        // whether a two-entry bottom menu may skip opening and select its first
                        // entry.
                        int count = popup.items.size();
                        if ((focusIndex >= 0) && (focusIndex<items.size()))//must be in items
                        {
                            menuItem = (Item) items.elementAt(focusIndex);
                            menuItem = menuItem.getFocused();
                        }
                        else
                            menuItem = null;

                        if (menuItem != null)
                            menuPopup = menuItem.getSubForm();
                        else if ((focusIndex >= 0) && (focusIndex<items.size()))
                            menuPopup = ((Item) items.elementAt(focusIndex)).getSubForm();
                        else
                            menuPopup = null;

                        // With count 2 and no submenu, the right soft key picks entry 0 directly,
                        // matching paintScreen, which labels the right key with entry 0 in that
                        // case.
                        if ((count == 2) && (menuPopup == null))
                            onMenuItemSelected((Item) popup.items.elementAt(0));	// auto select
                        else
                            if (count > 1)
                            {
                                popup.setVisible(true);
                                requestRepaint();
                            }
                            else
                                if (count == 1)
                                    onMenuItemSelected((Item) popup.items.elementAt(0));
                    }

                    handled = true;
                }
                else
                    if (key == -6) // left soft key
                    {
                        // The left soft key opens the focused item's submenu, or, with no submenu,
                        // selects entry 1 of a two-entry bottom menu, which is the entry
                        // paintScreen shows on the left label.
                        if ((focusIndex >= 0)&&(focusIndex<items.size()))// must be on item in items
                        {
                            Item menuItem = ((Item) items.elementAt(focusIndex)).getFocused();
                            Form menuPopup = null;
                            if (menuItem != null)
                                menuPopup = menuItem.getSubForm();
                            else
                                menuPopup = ((Item) items.elementAt(focusIndex)).getSubForm();
                            if ((focusIndex >= 0) && (menuPopup != null))
                            {
                                // A submenu with no width gets the screen width minus equal
                                // margins on both sides: x = 10 on a 240-pixel screen gives width
                                // 220.
                                if (menuPopup.width == 0)
                                    menuPopup.width = Display.getInstance().getWidth() - 2 * menuPopup.x;

                                // A one-entry submenu is selected immediately instead of being
                                // opened as a popup.
                                if (menuPopup.items.size() > 1)
                                    addPopup(menuPopup);
                                else
                                    if (menuPopup.items.size() == 1)
                                        onMenuItemSelected((Item) menuPopup.items.elementAt(0));
                            }
                            else if (popup != null)
                            {
                                int count = popup.items.size();
                                if ((count == 2))
                                    onMenuItemSelected((Item) popup.items.elementAt(1));
                            }
                        }
                        else if (popup != null)
                        {
                            int count = popup.items.size();
                            if ((count == 2))
                                onMenuItemSelected((Item) popup.items.elementAt(1));
                        }
                    }
                // The focused item sees the key even after soft-key handling, and its result
                // replaces handled, so a soft key that the item ignores still falls through to the
                // navigation code below.
                if (focusIndex >= 0)
                    handled = ((Item) items.elementAt(focusIndex)).handleKey(key);


                int gameKey = display.getGameAction(key);
                // special vertical scrolling
                if (!handled)
                {
                    int newIndex = 0;
                    switch (gameKey)
                    {
                        case Canvas.UP:
                            // Already on the first item means nothing to move to; with no focus,
                            // newIndex stays 0 for the search.
                            if (focusIndex != 0)
                            {
                                if (focusIndex >= 0)
                                    newIndex = focusIndex - 1;

                                if (((newIndex = findIndex(newIndex, false)) >= 0) && (newIndex < items.size()))
                                {
                                    Item menuItem = (Item) items.elementAt(newIndex);

                                    if (menuItem.isFocusable())
                                    {
                                        if (focusIndex >= 0)
                                            ((Item) items.elementAt(focusIndex)).setFocused(false);
                                        focusIndex = newIndex;
                                        ((Item) items.elementAt(focusIndex)).setFocused(true);
                                    }
                                    else
                                    {
                                        // When the item found above is not focusable, the list
                                        // scrolls back to the top and every item up to lastVisible
                                        // is marked active.
                                        firstVisible = 0;
                                        for (int i = 0; i <= lastVisible; i++)
                                            ((Item) items.elementAt(i)).setActive(true);
                                    }
                                }
                                requestRepaint();
                            }
                            break;

                        case Canvas.DOWN:
                            // Moving down stops at the last item; with no focus the search starts
                            // from index 0.
                            if (focusIndex != (items.size() - 1))
                            {
                                if (focusIndex >= 0)
                                    newIndex = focusIndex + 1;
                                if (((newIndex = findIndex(newIndex, true)) >= 0) && (newIndex < items.size()))
                                {
                                    if (((Item) items.elementAt(newIndex)).isFocusable())
                                    {
                                        if (focusIndex >= 0)
                                            ((Item) items.elementAt(focusIndex)).setFocused(false);
                                        focusIndex = newIndex;
                                        ((Item) items.elementAt(focusIndex)).setFocused(true);
                                    }
                                    else if (lastVisible < (items.size() - 1))
                                    {
                                        // Scrolls far enough to reveal all remaining items: if the
                                        // items below lastVisible total 30 pixels and the top
                                        // items are 20 pixels each, the loop goes 30-20=10, then
                                        // 10-20=-10, so firstVisible advances by two.
                                        int height = 0;

                                        // check the items below remaining area
                                        for (int i = lastVisible + 1; i < items.size(); i++)
                                            height += ((Item) items.elementAt(i)).getHeight(graphics);

                                        // remove the items already browsed from height
                                        do
                                        {
                                            height -= ((Item) items.elementAt(firstVisible)).getHeight(graphics);
                                            firstVisible++;
                                        }
                                        while (height > 0);

                                        for (int i = firstVisible; i < items.size(); i++)// scroll up
                                        {
                                            Item item = ((Item) items.elementAt(i));
                                            item.setActive(true);
                                        }
                                    }
                                }
                                requestRepaint();
                            }
                            break;
                    }
                }

                // FIRE sends a command for the focused sub-item of the focused item, and it counts
                // as handled even when there is no such sub-item.
                if ((gameKey == Canvas.FIRE) && (focusIndex >= 0))
                {
                    Item menuItem;
                    if ((menuItem = ((Item) items.elementAt(focusIndex)).getFocused()) != null)
                        onMenuItemCommand(menuItem);
                    handled = true;
                }

            }
        }
        catch (Exception ex)
        {
        }
        return handled;
    }

    public final void handleMenuKey(Form menu, int key)
    {
        Object[] focOrgArr = new Object[popups.size()];
        popups.copyInto(focOrgArr);

        // Only the right soft key closes the menu, and only when it does not also map to FIRE;
        // every other key goes to item lookup.
        if ((key != -6) && (display.getGameAction(key) != Canvas.FIRE) && (key == -7))
        {

            menu.setVisible(false);
            if (menu != null)
            {
                int x1 = menu.x;
                int y1 = menu.y;
                int x2 = x1 + menu.width;
                int y2 = y1 + menu.getHeight(graphics);
                invalidateRegion(new int[]{x1, y1, x2, y2});
            }

            // The menu's linked item is detached before removePopup, so it no longer points at
            // this screen.
            if (menu.linkedItem != null)
                menu.linkedItem.owner = null;
            removePopup(menu);
            requestRepaint();
            return;
        }
        else
        {
            // The left soft key is looked up as the right soft key, so both soft keys reach the
            // same item in itemForKey and both pass the selection test below.
            if (key == -6)
                key = -7;
            int gameAction = display.getGameAction(key);
            Item menuItem = menu.itemForKey(key, gameAction);
            if (menuItem != null)
            {

                if (menuItem.getSubForm() == null)
                {
                    if (menu.dismissible)
                    {
                        menu.setVisible(false);

                        // Accumulates item bottoms from below the title bar and marks active every
                        // visible item whose bottom reaches the menu's top, which are the items
                        // the menu covered.
                        int yStart = menu.y;
                        int height = titleBar.getHeight(graphics);
                        for (int i = firstVisible; i < items.size(); i++)
                        {
                            Item item = ((Item) items.elementAt(i));
                            if ((height += item.getHeight(graphics)) >= yStart)
                                item.setActive(true);
                        }

                        // Closing a dismissible popup also hides the bottom menu and detaches it
                        // from this screen.
                        if (popup != null)
                        {
                            popup.setVisible(false);
                            popup.owner = null;
                        }
                    }
                    requestRepaint();
                }

                // Navigation keys only move within the menu; selection is reported only for the
                // soft keys, which arrive here as -7, or for FIRE.
                if ((key == -7) || (gameAction == Canvas.FIRE))
                    onMenuItemSelected(menuItem);

                // Items with a submenu keep the menu open so the submenu can be pushed on top;
                // leaf items remove a dismissible menu after selection.
                if (menuItem.getSubForm() == null)
                {
                    if (menu.dismissible)
                        removePopup(menu);
                    requestRepaint();
                }
            }
        }
    }

    /**
     * Schedules a repaint. If in paint call, requests one again upon paint return.
     */
    public boolean requestRepaint()
    {
        // Requests made during display.repaintScreen are folded into a single follow-up repaint
        // once it returns, however many arrive.
        if (!painting)
        {
            try
            {
                painting = true;
                display.repaintScreen(this);	// this will do repaint
                painting = false;
            }
            catch (Exception ex)
            {
                // On failure, any pending request is dropped so that a failing repaint cannot
                // trigger itself again.
                painting = false;
                repaintPending = false;
            }

            if (repaintPending)
            {
                repaintPending = false;
                return requestRepaint();
            }
        }
        else
            repaintPending = true;
        return true;
    }

    public final boolean paintScreen(Graphics g)
    {
        // repaintNeeded starts false and is set by each section that draws, so the return value
        // tells the caller whether anything changed.
        repaintNeeded = false;
        graphics = g;
        int tbHeight;

        height = Display.getInstance().height;
        // The soft key bar is one line of the plain font plus four pixels, and the body ends above
        // it.
        int softKeyBarHeight = (Theme.plainFont.getHeight() + 4);
        tbHeight = titleBar != null ? titleBar.getHeight(g) : 0;

        Font saveFont = g.getFont();

        // paint the title area
        if ((titleBar != null) && titleBar.needsRepaint())
        {

            int fgColor = g.getColor();
            g.setColor(Theme.backgroundColor);
            g.fillRect(0, 0, g.getClipWidth(), tbHeight);
            // Both icons are centred vertically in the title bar and placed at its left and right
            // edges; the right icon's x uses the left icon's width.
            int y = (tbHeight - leftIcon.getHeight()) / 2;
            int xStart = g.getClipWidth();

            titleBar.paint(g, xStart, tbHeight);
            g.drawImage(leftIcon, 0, y, Graphics.TOP | Graphics.LEFT);
            g.drawImage(rightIcon, g.getClipWidth() - leftIcon.getWidth(), y, Graphics.TOP | Graphics.LEFT);

            g.setColor(fgColor);
            repaintNeeded = true;
        }

        // Body height is the display height minus the soft key bar; it shadows the field of the
        // same name.
        int height = display.height - softKeyBarHeight; // minus menubar, integrates with bottom

        int xStart = display.getWidth();
        // paint the dialog. Does not repaint under popups to save resources.

        g.setClip(0, tbHeight, xStart, (height - tbHeight));
        // From here on the body is clipped below the title bar and drawn with y=0 at the title
        // bar's bottom edge.
        g.translate(0, tbHeight);

        boolean popupVisible = (((popup != null) && popup.visible) || (popups.size() > 0));

        // Under a visible popup the list is repainted only after a handled key or a forced
        // repaint, which saves redrawing hidden content.
        if ((!popupVisible) || keyHandled || forceRepaint)
        {
            keyHandled = false;
            forceRepaint = false;

            paint(g, xStart, height - tbHeight);
            // Removes the screen itself from the focus stack after painting the list.
            removeFocus(this);
            // paint the area below the last item with the highlight color
            if (lastVisible == (items.size() - 1))
            {
                // A negative bgColor means none is set, so the theme highlight color is used
                // instead.
                g.setColor((bgColor >= 0) ? bgColor : Theme.highlightColor);

                int itemsHeight = 0;
                for (int i = firstVisible; i <= lastVisible; i++)
                    itemsHeight += ((Item) items.elementAt(i)).getHeight(g);

                int drawh = height - tbHeight;

                g.translate(-g.getTranslateX(), tbHeight + itemsHeight - g.getTranslateY());
                drawh = 1 + drawh - itemsHeight;

                if (!scrolling)
                    g.fillRect(1, 0, xStart, drawh);
                else
                    g.fillRect(1, 0, xStart - Theme.SCROLLBAR_X - 1, drawh);

                // call to set active
                if (popup != null)
                {
                    popup.setActive(true);
                }

                Form ptr;

                for (Enumeration en=popups.elements();en.hasMoreElements();)
                {
                    ptr = (Form) en.nextElement();
                    ptr.setActive(true);
                }

                repaintNeeded = true;
            }
        }
        int drawh = height - tbHeight;

        // draw the menu popup at the bottom of the screen
        if ((popup != null) && popup.visible && popup.needsRepaint())
        {
            int lastx = xStart;
            int lastmenuY = height;
            // The bottom menu is capped at half the body height and anchored to its bottom edge:
            // with a body 300 pixels tall and a menu 200 pixels tall, h becomes 150 and y becomes
            // 150.
            int maxPopupHeight = (lastmenuY / 2);
            g.translate(-g.getTranslateX(), -g.getTranslateY());
            g.setClip(0, tbHeight, xStart, (lastmenuY - tbHeight));

            popup.setActive(true);

            int w = 29;
            int h;
            if ((h = popup.getHeight(g)) > maxPopupHeight)
                h = maxPopupHeight;
            g.translate(w, lastmenuY - h);
            // Storing the drawn position lets invalidatePopup and handleMenuKey compute the menu's
            // rectangle later.
            popup.x = w;
            popup.y = lastmenuY - h;
            popup.paint(g, lastx - w, lastmenuY - maxPopupHeight);
            repaintNeeded = true;
        }

        boolean popupActive = false;
        // Stacked popups are drawn in vector order, so later ones paint over earlier ones; any
        // open popup forces a repaint result.
        for (Enumeration en=popups.elements();en.hasMoreElements();)
        {
            popupActive = true;
            repaintNeeded = true;
            int offsetX = g.getTranslateX();
            int offsetY = g.getTranslateY();
            Form ptr = (Form) en.nextElement();
            g.translate(-offsetX, -offsetY);
            // A popup is never drawn above the title bar, and its available height runs from its y
            // down to the soft key bar.
            if (ptr.y < tbHeight)
                ptr.y = tbHeight;

            int menuYh = display.height - softKeyBarHeight - ptr.y;

            g.setClip(0, tbHeight, xStart, (height - tbHeight));
            g.translate(ptr.x, ptr.y);

            // call to set the active items of the popup
            if (ptr.needsRepaint())
            {
                ptr.setActive(true);
                ptr.paint(g, ptr.width, menuYh);
                ptr.setVisible(true);
            }
        }

        // The border frames the body area, from the title bar's bottom edge down to the soft key
        // bar.
        g.translate(-g.getTranslateX(), tbHeight - g.getTranslateY());
        g.setClip(0, 0, display.getWidth(), display.height);
        g.setColor(Theme.borderColor);
        g.drawRect(0, 0, xStart - 1, drawh);
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        // Moves the origin to one pixel below the body, where the soft key bar is painted.
        g.translate(0 - g.getTranslateX(), (height + 1) - g.getTranslateY());
        // drawSoftKeys
        // to set the menubar string

        // if there is a popup1 associated with the item
        String left = "", right = "";
        // True when a stacked popup or the visible bottom menu is open; the left label then comes
        // from the popup's labels, with the visible bottom menu's right label taking precedence.
        if (!((!popupActive) && ((popup == null) || (!popup.visible))))
        {
            if (popupActive)
                left = ((Form)popups.elementAt(popups.size() - 1)).leftSoftLabel;
            if (popup != null && popup.visible)
                left = popup.rightSoftLabel;
        }
        else
        {
            // select focused item, set left softmenu to if item for selecting OK
            if (focusIndex >= 0)
            {
                Item menuItem = ((Item) items.elementAt(focusIndex)).getFocused();
                Form menuPopup = null;
                if (menuItem != null)
                    menuPopup = menuItem.getSubForm();
                else
                    menuPopup = ((Item) items.elementAt(focusIndex)).getSubForm();
                if (menuPopup != null)
                {
                    // A one-entry submenu shows that entry's text on the left key, because the
                    // left key selects it directly; larger submenus show the generic actions
                    // label.
                    if (menuPopup.items.size() == 1)
                    {
                        Item item;
                        if ((item = (Item) menuPopup.items.elementAt(0)) instanceof LabelItem)
                            left = ((LabelItem)item).text;
                        else
                            left = Theme.actionsLabel;
                    }
                    else
                        left = Theme.actionsLabel;
                }
            }
        }

        // The right label mirrors the right soft key logic in handleKey: one entry shows its text,
        // two entries split across both keys when the left key is free, otherwise the menu label.
        if ((popup != null) && !popup.visible && !popupActive)
        {
            if (popup.items.size() == 1)
                right = ((LabelItem) popup.items.elementAt(0)).text;
            else
                if ((popup.items.size() == 2) && (left.length() == 0))
                {
                    right = ((LabelItem) popup.items.elementAt(0)).text;
                    left = ((LabelItem) popup.items.elementAt(1)).text;
                }
                else
                    right = Theme.menuLabel;
        }
        else
            if (((popup != null) && popup.visible) || popupActive)
            {
                if (popupActive)
                    right = ((Form)popups.elementAt(popups.size() - 1)).rightSoftLabel;
                if (popup != null && popup.visible)
                    right = popup.leftSoftLabel;
            }

        // Labels are reset only when their text changes, which avoids repainting the soft key bar
        // on every frame.
        if (right.compareTo(rightLabel.text) != 0)
        {
            rightLabel.setText(right);
            repaintNeeded = true;
        }

        if (left.compareTo(leftLabel.text) != 0)
        {
            leftLabel.setText(left);
            repaintNeeded = true;
        }
        if (softKeyBar.needsRepaint())
            softKeyBar.paint(g, xStart, softKeyBar.getHeight(g));

        g.setFont(saveFont);

        return repaintNeeded;
    }

    public final String getTitle()
    {
        return titleLabel.text;
    }

    public final void setTitle(String title)
    {
        titleLabel.setText(title);
    }

    /**
     * Recomputes layout for a new screen size: the list restarts at the top, every item is
     * re-measured and marked active, and popups are pulled back inside the area below the title
     * bar.
     */
    public final void invalidateSize(int width, int height)
    {
        height -= titleBar.getHeight(graphics);

        firstVisible = 0;
        for (Enumeration enum2 = items.elements(); enum2.hasMoreElements();)
        {
            Item popupItem = (Item)enum2.nextElement();
            popupItem.getHeight(graphics);
            popupItem.setActive(true);
        }
        for (Enumeration enum3 = popups.elements(); enum3.hasMoreElements();)
        {
            Form popupItem = (Form)enum3.nextElement();
            // move the popup back if it reaches past the bottom or right edge
            int hdiff;
            // A popup whose bottom passes the new height moves up by the overflow: y 200 with
            // height 80 on a 260-pixel area moves up by 20.
            if ((hdiff = (popupItem.y + popupItem.getHeight(graphics)) - height) > 0)
                popupItem.y -= hdiff;

            int wdiff;
            // wdiff is the popup's right edge: x 100 with width 60 on a 140-pixel screen gives
            // 160, so x moves left by 20 to 80.
            if ((wdiff = (popupItem.x + popupItem.width)) > width)
                popupItem.x -= wdiff - width;

            if ((popupItem.x < width) || (popupItem.y < height))
                popupItem.setActive(true);
        }
        titleBar.setActive(true);
        softKeyBar.setActive(true);
    }

    public void onMenuItemSelected(Item item)
    {
    }

    public void onMenuItemCommand(Item item)
    {
    }

    /**
     * Marks active each visible item and popup whose rectangle overlaps the given screen rectangle
     * {left, top, right, bottom}, starting below the title bar.
     */
    public final void invalidateRegion(int[] toRegion)
    {
        Item menuItem;
        int l = titleBar.getHeight(graphics);
        for (int i = firstVisible; i < items.size(); ++i)
        {
            menuItem = (Item) items.elementAt(i);

            // optimization - invalidate only those necessary
            l = layoutItem(menuItem, toRegion, l);
        }

        Enumeration e = popups.elements();
        while (e.hasMoreElements())
        {
            invalidatePopup((Form)e.nextElement(), toRegion);
        }

        if (popup != null && popup.visible)
            invalidatePopup(popup, toRegion);
    }

    /**
     * Items are taken as full-width rows stacked from top; the method returns the item's bottom so
     * the caller can chain it as the next item's top.
     */
    private int layoutItem(final Item it, int[] toRegion, int top)
    {
        // assumed: x=0, width=maxWidth
        final int l = 0;
        final int r = width;
        final int t = top;
        top = top + it.getHeight(graphics);
        final int b = top;

        if (intersects(toRegion, new int[]{l, t, r, b}))
        {
            it.setActive(true);
        }
        return b;
    }

    /**
     * Edges are inclusive: rectangles that only touch, such as one ending at x=10 and another
     * starting at x=10, count as intersecting.
     */
    private static boolean intersects(int[] r1, int[] r2)
    {
        int l1 = r1[0];
        int t1 = r1[1];
        int r1x = r1[2];
        int b1 = r1[3];

        int l2 = r2[0];
        int t2 = r2[1];
        int r2x = r2[2];
        int b2 = r2[3];

        return !(r2x < l1 || r1x < l2 || b2 < t1 || b1 < t2);
    }

    /**
     * Like invalidateRegion, but skips exclPopup, so a popup can ask for what lies under it to be
     * redrawn without marking itself.
     */
    public final void invalidateExcept(Form exclPopup, int[] toRegion)
    {
        // save the previous clipping
        Graphics g = this.graphics;
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        // The clip is widened to the whole display while heights are measured and restored at the
        // end, so the caller's clip is unchanged.
        g.setClip(0, 0, Display.getInstance().getWidth(), Display.getInstance().height);

        Item menuItem;
        Form menuPopup;
        int l = titleBar.getHeight(graphics);
        //invalidate everything under excluded popup
        for (int i = firstVisible; i < items.size(); ++i)
        {
            menuItem = (Item) items.elementAt(i);
            l = layoutItem(menuItem, toRegion, l);
        }

        if (popup != null && popup != exclPopup && popup.visible)
            invalidatePopup(popup, toRegion);

        Enumeration e = popups.elements();
        while (e.hasMoreElements())
        {
            menuPopup = (Form) e.nextElement();
            if (menuPopup == exclPopup)
                continue;
            invalidatePopup(menuPopup, toRegion);
        }

        // restore the clipping
        g.setClip(clipX, clipY, clipW, clipH);
    }

    private void invalidatePopup(Form popup, int[] toRegion)
    {
        final int l = popup.x;
        final int r = l + popup.width;
        final int t = popup.y;
        final int b = t + popup.getHeight(graphics);

        if (intersects(toRegion, new int[]{l, t, r, b}))
            popup.setActive(true);
    }

    /**
     * Title and soft key bars are always activated, whatever the argument, and the focus stack is
     * emptied whenever activity is reset.
     */
    public final void setActive(boolean active)
    {
        super.setActive(active);
        Item ptr;
        for (Enumeration en=popups.elements();en.hasMoreElements();)
        {
            ptr = (Item) en.nextElement();
            ptr.setActive(active);
        }

        if (popup != null)
            popup.setActive(active);

        titleBar.setActive(true);
        softKeyBar.setActive(true);

        focusStack.removeAllElements();
    }

    public final void setLastVisible(int item)
    {
        // Never lets lastVisible drop below the requested index, whatever the superclass computed.
        super.setLastVisible(item);
        if (item > lastVisible)
            this.lastVisible = item;
    }

    /**
     * A held up or down key moves five steps per repeat with relayout suppressed, followed by one
     * repaint instead of five.
     */
    public final void onKeyRepeat(int key)
    {
        int gameAction = Display.getInstance().getGameAction(key);

        switch (gameAction)
        {
            case Canvas.UP:
            case Canvas.DOWN:
                suppressRelayout = true;
                for (int i = 0; i < 5; i++)
                    handleKey(key);
                suppressRelayout = false;
                requestRepaint();
                break;

            default:
                break;
        }
    }

    /**
     * Removing the item first keeps each item in the stack at most once, with the most recent push
     * at index 0.
     */
    public final void pushFocus(Item item)
    {
        // put the focused item at the top of the 'stack'
        removeFocus(item);
        focusStack.insertElementAt(item, 0);
    }

    public final void removeFocus(Item item)
    {
        // remove the item from the stack
        focusStack.removeElement(item);
    }

    public void commandAction(Command command, Displayable displayable)
    {
    }

}
