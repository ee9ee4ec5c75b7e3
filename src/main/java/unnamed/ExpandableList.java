/*
 * Collapsible list of groups. Each added item becomes a group row, wrapped in a container with an
 * arrow label and an optional coloured indent strip, and it can own a vector of sub-items. The
 * groups table maps each group item to a Binding that holds its row container and its sub-item
 * vector, while groupItems keeps the group items in display order. Only one group is open at a
 * time: opening inserts its sub-item vector into the item list right after its row and swaps the
 * arrow icon, and collapsing removes the vector again. FIRE on a focused group row toggles it, and
 * the reorder methods collapse the open group while moving rows, then reopen it.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ExpandableList extends MenuContainer
{

    /**
     * Keys are the caller's group items, not the row containers that wrap them.
     */
    private Hashtable groups;
    /**
     * Colour of the indent strip beside each group row, used only when indent is positive.
     */
    public int backColor;
    public int highlightShade;
    /**
     * Width of the indent strip in pixels. A value of 0 or below gives a one-column row. Any value
     * that is not negative is also added to the row height.
     */
    public int indent;
    /**
     * Like borderWidth, itemGap and bottomGap, this is copied onto the row items only when
     * positive, so a colour of 0 (black) is never applied.
     */
    private int rowTextColor;
    private int borderWidth;
    /**
     * When true, FIRE on the group that is already open leaves it open instead of collapsing it.
     */
    public boolean keepExpanded;
    /**
     * The group item whose sub-item vector is currently inside the item list, or null if none is.
     */
    public Item expandedItem;
    public Image arrowIcon;
    public Image collapseIcon;
    /**
     * Group items in display order. moveItem and swapItems use the same indexes for this vector
     * and for the item list.
     */
    private Vector groupItems;
    private int itemGap;
    private int bottomGap;

    public ExpandableList()
    {
        groups = new Hashtable(5);
        backColor = 0xbbbbbb;
        highlightShade = 0;
        indent = 2;
        rowTextColor = 0xaaaaaa;
        borderWidth = -1;
        keepExpanded = false;
        expandedItem = null;
        arrowIcon = Form.arrowImage;
        collapseIcon = Display.loadImage("/downimage.png");
        groupItems = new Vector();
        itemGap = -1;
        bottomGap = -1;
        items = new ItemList(5);
    }

    /**
     * Stores newPanel as the group's sub-items and makes each one visible and parented to this
     * list. The panel is not inserted into the item list, so nothing appears until openItem runs.
     */
    private void expandItem(Item group, Vector newPanel)
    {
        Binding bundle = (Binding)groups.get(group);
        Binding.setItems(bundle, newPanel);
        Item panelItem;
        // setParent runs as the loop's update step, so it is applied after visible is set for each
        // element.
        for(Enumeration e = newPanel.elements(); e.hasMoreElements(); panelItem.setParent(this))
        {
            panelItem = (Item)e.nextElement();
            panelItem.visible = true;
        }

    }

    /**
     * With no fixed height, sums the children's heights and caps the total at two thirds of the
     * display height. For example, a 320 px display caps the list at 213. The result is kept in
     * measuredHeight.
     */
    public final int getHeight(Graphics g)
    {
        if(fixedHeight == 0)
        {
            int childHeight = 0;
            Item child;
            for(Enumeration e = items.elements(); e.hasMoreElements(); childHeight += child.getHeight(g))
                child = (Item)e.nextElement();

            int maxHeight = Display.getInstance().height * 2 / 3;
            if(childHeight > maxHeight)
                childHeight = maxHeight;
            measuredHeight = childHeight;
            return measuredHeight;
        } else
        {
            return super.getHeight(g);
        }
    }

    /**
     * Adds the row container to the list, not the item itself. The item is recorded in groupItems
     * and in groups, and the header colour is applied if one is set.
     */
    public final void addItem(Item item)
    {
        HorizontalLayout group = buildGroupContainer(item);
        super.addItem(group);
        groupItems.addElement(item);
        groups.put(item, new Binding(this, group));
        applyHeaderColor(group);
    }

    /**
     * The group is added first so that expandItem can find its binding.
     */
    public final void addItemWithSubItems(Item item, Vector children)
    {
        addItem(item);
        expandItem(item, children);
    }

    /**
     * An open group is collapsed first so that its sub-item panel leaves the list. The binding is
     * read before groups.remove because the last line still needs it to find the row container.
     */
    public final int removeItem(Item group)
    {
        Binding bundle = (Binding)groups.get(group);
        if(expandedItem == group)
            collapseItem(group);
        groups.remove(group);
        groupItems.removeElement(group);
        if(expandedItem == group)
            expandedItem = null;
        return super.removeItem(Binding.getSource(bundle));
    }

    public final void clearItems()
    {
        super.clearItems();
        groups.clear();
        groupItems.removeAllElements();
        expandedItem = null;
    }

    /**
     * Returns null for an item that is not a group key.
     */
    public final Vector getSubItems(Item group)
    {
        Binding bundle = (Binding)groups.get(group);
        if(bundle != null)
            return Binding.getItems(bundle);
        else
            return null;
    }

    public final int getSubItemCount(Item group)
    {
        Vector subItems = getSubItems(group);
        if(subItems == null)
            return 0;
        else
            return subItems.size();
    }

    /**
     * Throws for a non-group item, since the vector is then null, and for an index out of range.
     */
    public final Item getSubItem(Item group, int index)
    {
        Vector subItems = getSubItems(group);
        return (Item)subItems.elementAt(index);
    }

    /**
     * When the group is open, focusIndex drops by one if the item's list position is at or before
     * it. The item also loses screen focus, and an open group that becomes empty is collapsed.
     */
    public final void removeSubItem(Item group, Item item)
    {
        Vector subItems = getSubItems(group);
        if(expandedItem == group)
        {
            int itemIndex = super.items.indexOf(item);
            if(super.focusIndex >= itemIndex && itemIndex >= 0)
                super.focusIndex--;
            item.setFocused(false);
        }
        subItems.removeElement(item);
        if(super.screen != null)
            super.screen.removeFocus(item);
        if(group == expandedItem && subItems.size() == 0)
            collapseItem(group);
        setDirty(true);
    }

    /**
     * Inserts the item into the group's vector at index. An index beyond the vector size throws.
     * When the group is open, focusIndex rises by one if it is at or past the item's list
     * position.
     */
    public final void insertSubItem(Item group, Item item, int index)
    {
        Vector subItems = getSubItems(group);
        subItems.insertElementAt(item, index);
        item.setParent(this);
        if(expandedItem == group)
        {
            int i = super.items.indexOf(item);
            if(super.focusIndex >= i)
                super.focusIndex++;
        }
        setDirty(true);
    }

    /**
     * Row shape: children[0] of the outer layout is an inner layout whose children[0] is the arrow
     * and children[1] is the item. A ColorBlock strip follows when indent is positive.
     * updateLayout and applyHeaderColor rely on this shape. Before the list is on a screen,
     * graphics for measuring come from the display's first screen.
     */
    private HorizontalLayout buildGroupContainer(Item item)
    {
        int columns = indent <= 0 ? 1 : 2;
        MenuScreen form = super.screen;
        if(form == null)
            form = (MenuScreen)Display.getInstance().screens.elementAt(0);
        Graphics g = form.graphics;
        // Row height is the item height plus indent. For example, a 16 px item with indent 2 gives
        // 18 px, while a negative indent adds nothing.
        HorizontalLayout head = new HorizontalLayout(columns, item.getHeight(g) + (indent < 0 ? 0 : indent));
        head.stretch = false;
        VerticalLayout panel = new VerticalLayout(2);
        panel.stretch = false;
        head.addItem(panel, 0, item.getHeight(g), 0);
        if(indent > 0)
        {
            ColorBlock clr = new ColorBlock(indent);
            clr.setBackground(backColor);
            head.addItem(clr, 1, indent, 0);
        }
        LabelItem arrowItem = new LabelItem(arrowIcon, "");
        panel.addItem(arrowItem, 0, arrowIcon != null ? arrowIcon.getWidth() : 0, 0);
        item.visible = true;
        panel.addItem(item, 1, 100, 1);
        applyGroupStyle(arrowItem, item);
        return head;
    }

    /**
     * Each setting is copied only when positive, so the -1 defaults leave both items as they are.
     */
    private void applyGroupStyle(Item arrowItem, Item item)
    {
        if(rowTextColor > 0)
        {
            arrowItem.setTextColor(rowTextColor);
            item.setTextColor(rowTextColor);
        }
        if(borderWidth > 0)
        {
            arrowItem.borderWidth = borderWidth;
            item.borderWidth = borderWidth;
        }
        if(itemGap > 0)
        {
            arrowItem.itemGap = itemGap;
            item.itemGap = itemGap;
        }
        if(bottomGap > 0)
        {
            arrowItem.bottomGap = bottomGap;
            item.bottomGap = bottomGap;
        }
    }

    public final Item getFocused()
    {
        Item item = super.getFocused();
        // On a plain Form that is not a MenuScreen, a focused group row reports this list as the
        // focused item.
        if(owner instanceof Form && !(owner instanceof MenuScreen) && groups.containsKey(item))
            return this;
        else
            return item;
    }

    /**
     * FIRE on a group row first goes to the focused child. Only if the child does not consume it
     * does the group toggle. FIRE on a group is reported as handled either way. FIRE elsewhere
     * returns false without reaching the superclass, while other keys go to the superclass.
     */
    public final boolean handleKey(int key)
    {
        int action = Display.getInstance().getGameAction(key);
        if(action == Canvas.FIRE)
        {
            Item item = super.getFocused();
            if(groups.containsKey(item))
            {
                if(super.focusIndex >= 0 && super.focusIndex < super.items.size() && !((Item)super.items.elementAt(super.focusIndex)).handleKey(key))
                {
                    switchExpanded(item);
                    requestRepaint();
                    return true;
                }
                return true;
            }
            return false;
        }
        return super.handleKey(key);
    }

    /**
     * Example with A open and keepExpanded false: FIRE on A collapses A only, and FIRE on B
     * collapses A and then opens B.
     */
    private void switchExpanded(Item item)
    {
        boolean differentOne = item != expandedItem;
        if(expandedItem != null && (differentOne || !keepExpanded))
            collapseItem(expandedItem);
        if(differentOne)
            openItem(item);
    }

    /**
     * Does nothing for the group that is already open, so this call never collapses a group.
     */
    public final void selectGroup(Item group)
    {
        boolean differentOne = group != expandedItem;
        if(!differentOne)
            return;
        switchExpanded(group);
    }

    /**
     * Groups with no binding are ignored. Otherwise, removes the sub-item vector, marks rows from
     * its old position dirty, restores the arrow icon, focuses the group row and resets
     * firstVisible to 0.
     */
    private void collapseItem(Item group)
    {
        Binding bundle = (Binding)groups.get(group);
        if(bundle == null)
            return;
        Vector subItems = Binding.getItems(bundle);
        // Focus is cleared before the sub-items leave the list and is set again on the group row
        // further down.
        setFocusIndex(-1);
        int i = super.items.indexOf(subItems);
        super.items.removeElement(subItems);
        markDirtyFrom(i);
        bundle.getFirstItem().setImage(arrowIcon);
        focusItem(Binding.getSource(bundle));
        expandedItem = null;
        super.firstVisible = 0;
    }

    /**
     * Marks the list, and each item at position index or later, as dirty. An index of -1 from a
     * failed indexOf marks every item.
     */
    private void markDirtyFrom(int index)
    {
        super.dirty = true;
        int i = 0;
        for(Enumeration e = super.items.elements(); e.hasMoreElements();)
        {
            Item item = (Item)e.nextElement();
            if(i >= index)
                item.setDirty(true);
            i++;
        }

    }

    public final void paintItem(Graphics g, int w, Item item, int ih, int index)
    {
        super.paintItem(g, w, item, ih, index);
        Item focused = getFocused();
        Binding bundle = null;
        // Paints the ColorBlock twice for the focused group row, the second time shifted to ih -
        // 1. The translation is undone afterwards.
        if(focused != null && (bundle = (Binding)groups.get(focused)) != null && Binding.getSource(bundle) == item)
        {
            // One-pixel block in highlightShade, drawn at the top of the row and again on its last
            // line. For example, with ih 18 the second line is at y 17.
            ColorBlock clr = new ColorBlock(1, highlightShade);
            clr.paintContent(g, w, indent);
            g.translate(0, ih - 1);
            clr.paintContent(g, w, indent);
            g.translate(0, -ih + 1);
        }
    }

    /**
     * Sub-items of every group receive the screen too, including groups whose vector is not in the
     * list.
     */
    public final void setScreen(MenuScreen screen)
    {
        super.setScreen(screen);
        for(Enumeration bundles = groups.elements(); bundles.hasMoreElements();)
        {
            Binding bundle = (Binding)bundles.nextElement();
            for(Enumeration e = Binding.getItems(bundle).elements(); e.hasMoreElements();)
            {
                Item child = (Item)e.nextElement();
                child.setScreen(screen);
            }
        }

    }

    /**
     * A group with sub-items opens by inserting its vector after its row and showing collapseIcon.
     * An empty group whose groupName matches the roster's groups label instead selects the
     * roster's group-chat item. Any other empty group stays closed. Focus returns to the group row
     * in every case.
     */
    private void openItem(Item group)
    {
        Binding bundle = (Binding)groups.get(group);
        Vector newPanel = Binding.getItems(bundle);
        if(newPanel.size() > 0)
        {
            expandedItem = group;
            setFocusIndex(-1);
            bundle.getFirstItem().setImage(collapseIcon);
            // the sub-item panel is placed right after its group row
            int itemIndex = super.items.indexOf(Binding.getSource(bundle)) + 1;
            super.items.insertElementAt(newPanel, itemIndex);
            markDirtyFrom(itemIndex);
        } else
        if(group instanceof CachedPanel && ((CachedPanel)group).groupName == RosterScreen.groupsLabel)
        {
            RosterScreen screen = RosterScreen.getInstance();
            screen.onMenuItemSelected(screen.groupChatItem);
        }
        focusItem(Binding.getSource(bundle));
    }

    /**
     * Also recolours the sub-items of every group, open or closed.
     */
    public final void setTextColor(int value)
    {
        super.setTextColor(value);
        for(Enumeration bundles = groups.elements(); bundles.hasMoreElements();)
        {
            Binding bundle = (Binding)bundles.nextElement();
            for(Enumeration e = Binding.getItems(bundle).elements(); e.hasMoreElements();)
            {
                Item child = (Item)e.nextElement();
                child.setTextColor(value);
            }
        }

    }

    /**
     * Returns an array copy of the group items in display order.
     */
    public final Item[] getGroupItems()
    {
        Item result[] = new Item[groupItems.size()];
        groupItems.copyInto(result);
        return result;
    }

    /**
     * Returns null for an item that is not a group.
     */
    public final Enumeration subItemsEnumeration(Item group)
    {
        Vector subItems = getSubItems(group);
        if(subItems == null)
            return null;
        else
            return subItems.elements();
    }

    /**
     * If the group is open, the focused item is unfocused and the group collapsed. Then each
     * sub-item loses screen focus and the vector is emptied, while the group row remains.
     */
    public final void clearGroup(LabelItem group)
    {
        if(expandedItem == group)
        {
            getFocused().setFocused(false);
            collapseItem(group);
        }
        Vector subItems = getSubItems(group);
        if(super.screen != null)
        {
            MenuScreen form = super.screen;
            for(Enumeration e = subItems.elements(); e.hasMoreElements(); form.removeFocus((Item)e.nextElement()));
        }
        subItems.removeAllElements();
    }

    /**
     * Moves a group from one index to another in both groupItems and the item list, with the open
     * group collapsed during the move and reopened afterwards. For example, moving 0 to 2 on A,B,C
     * gives B,C,A. Any exception, such as an index out of range, is dropped, leaving whatever
     * state was reached.
     */
    public final void moveItem(int from, int to)
    {
        try
        {
            Item currentItem;
            if(focusIndex >= 0)
                currentItem = (Item)items.elementAt(focusIndex);
            else
                currentItem = null;
            if(currentItem != null)
                currentItem.setFocused(false);
            Item oldExpandedItem = expandedItem;
            if(expandedItem != null)
                collapseItem(expandedItem);
            Item group = (Item)groupItems.elementAt(from);
            groupItems.removeElement(group);
            groupItems.insertElementAt(group, to);
            Item moveItem = (Item)items.elementAt(from);
            items.removeElement(moveItem);
            items.insertElementAt(moveItem, to);
            if(oldExpandedItem != null)
                openItem(oldExpandedItem);
            focusItem(moveItem);
        }
        catch(Exception e) { }
    }

    /**
     * Orders the two indexes, then moves the later group to the earlier index and the earlier
     * group to the later one. For example, swapping 0 and 2 on A,B,C gives C,A,B and then C,B,A.
     * Focus is restored only if it was on one of the two rows.
     */
    public final void swapItems(int fromIndex, int toIndex)
    {
        try
        {
            int tmp;
            if(fromIndex > toIndex)
            {
                tmp = fromIndex;
                fromIndex = toIndex;
                toIndex = tmp;
            }
            Item currentItem;
            if(focusIndex >= 0 && focusIndex < items.size())
                currentItem = (Item)items.elementAt(focusIndex);
            else
                currentItem = null;
            Item oldExpandedItem = expandedItem;
            if(expandedItem != null)
                collapseItem(expandedItem);
            Item item1 = (Item)groupItems.elementAt(toIndex);
            Item item2 = (Item)groupItems.elementAt(fromIndex);
            groupItems.removeElement(item1);
            groupItems.insertElementAt(item1, fromIndex);
            groupItems.removeElement(item2);
            groupItems.insertElementAt(item2, toIndex);
            Item moveItem1 = (Item)items.elementAt(toIndex);
            Item moveItem2 = (Item)items.elementAt(fromIndex);
            items.removeElement(moveItem1);
            items.insertElementAt(moveItem1, fromIndex);
            items.removeElement(moveItem2);
            items.insertElementAt(moveItem2, toIndex);
            if(oldExpandedItem != null)
                openItem(oldExpandedItem);
            if((currentItem == moveItem2 || currentItem == moveItem1) && items.contains(currentItem))
                focusItem(currentItem);
        }
        catch(Exception e) { }
    }

    /**
     * Each of these style setters stores its value and restyles every existing row through
     * updateLayout.
     */
    public final void setRowTextColor(int color)
    {
        this.rowTextColor = color;
        updateLayout();
    }

    public final void setBorderWidth(int borderWidth)
    {
        this.borderWidth = borderWidth;
        updateLayout();
    }

    public final void setBottomGap(int bottomGap)
    {
        this.bottomGap = bottomGap;
        updateLayout();
    }

    public final void setItemGap(int itemGap)
    {
        this.itemGap = itemGap;
        updateLayout();
    }

    /**
     * Visits every row container and restyles its arrow and item, found at children[0] and
     * children[1] of the inner layout.
     */
    private void updateLayout()
    {
        for(Enumeration bundles = groups.elements(); bundles.hasMoreElements();)
        {
            Binding bundle = (Binding)bundles.nextElement();
            HorizontalLayout group = Binding.getSource(bundle);
            VerticalLayout panel = (VerticalLayout)group.children[0];
            applyGroupStyle(panel.children[0], panel.children[1]);
        }

    }

    /**
     * Number of sub-items of the group whose contact has unread messages; 0 for a non-group.
     */
    public final int countUnread(Item group)
    {
        Vector subItems = getSubItems(group);
        int count = 0;
        if(subItems == null)
            return 0;
        for(Enumeration e = subItems.elements(); e.hasMoreElements();)
        {
            Object o = e.nextElement();
            if(o instanceof ContactItem && ((ContactItem)o).contact != null && ((ContactItem)o).contact.hasUnread)
                count++;
        }
        return count;
    }

    /**
     * Background of the focused row; -1 leaves the theme's focus colour.
     */
    public int highlightColor = -1;
    /**
     * Background of the group rows; -1 leaves them unset.
     */
    public int headerColor = -1;

    public final int getFocusColor()
    {
        return highlightColor >= 0 ? highlightColor : super.getFocusColor();
    }

    public final void setHighlightColor(int color)
    {
        highlightColor = color;
        setDirty(true);
    }

    /**
     * Colour of the two lines drawn around the focused group row.
     */
    public final void setHighlightShade(int color)
    {
        highlightShade = color;
        setDirty(true);
    }

    /**
     * Reapplies the colour to every existing row. A negative colour makes applyHeaderColor return
     * early, so rows keep their previous background.
     */
    public final void setHeaderColor(int color)
    {
        headerColor = color;
        for(Enumeration bundles = groups.elements(); bundles.hasMoreElements();)
            applyHeaderColor(Binding.getSource((Binding)bundles.nextElement()));
        setDirty(true);
    }

    /**
     * Rows added later get the colour from addItem.
     */
    private void applyHeaderColor(HorizontalLayout group)
    {
        if(headerColor < 0)
            return;
        VerticalLayout panel = (VerticalLayout)group.children[0];
        panel.setBackground(headerColor);
        panel.children[0].setBackground(headerColor);
        panel.children[1].setBackground(headerColor);
    }
}
