/*
 * Vertical list of child items, painted in order from a scroll offset, with one focused child
 * tracked by index and moved by UP/DOWN game actions. Painting walks the children from
 * firstVisible, redraws dirty ones and everything below the first redrawn one, and moves
 * firstVisible until the focused child fits, repeating until stable. The key, insert, remove and
 * focus methods keep focusIndex, firstVisible and lastVisible in step with the Vector and mark
 * shifted children dirty for the next paint. A scroll bar appears at the right edge when content
 * is taller than the viewport, and an optional gutter shows arrows and row stripes.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MenuContainer extends Item implements ItemListener {
    public Vector items;
    /**
     * -1 means no fixed height, so getHeight measures instead.
     */
    public int fixedHeight;
    /**
     * firstVisible is the scroll offset, the first index painted; lastVisible is the last index
     * painted in full, recomputed by each paint; focusIndex is the focused child, or -1 for none.
     */
    public int firstVisible, lastVisible, focusIndex;
    private boolean showArrows = false;
    private Image arrowImage = Display.loadImage("/menuarrow.png");
    /**
     * Stripe colour for rows whose index is odd, derived from the theme background.
     */
    private int arrowColor = Dialogs.shade(Theme.backgroundColor, -10);
    public boolean scrolling = false;
    public boolean wrapAround = false;

    /**
     * wrapAround lets UP/DOWN move focus from one end of the list to the other. Whether a scroll
     * bar is drawn depends only on content height.
     */
    public MenuContainer(boolean wrapAround, boolean showArrows) {
        // Runs the no-argument constructor first so the list and the -1 markers exist before the
        // flags are set.
        this();

        this.wrapAround = wrapAround;
        this.showArrows = showArrows;
    }

    public MenuContainer() {
        super();
        focusIndex = -1;
        fixedHeight = -1;
        items = new Vector();
    }

    /**
     * Passes the screen to every existing child; addItem and insertItem do the same for later
     * ones.
     */
    public void setScreen(MenuScreen screen) {
        this.screen = screen;
        Enumeration e = items.elements();

        while (e.hasMoreElements()) {
            Item item = (Item) e.nextElement();
            item.setScreen(screen);
        }
    }

    /**
     * Paints the visible children, then moves firstVisible to bring focusIndex into view and
     * repeats while that changes anything; the translation is restored to its entry value.
     */
    public void paintContent(Graphics g, int w, int h) {
        boolean repaintAll;
        int ty = g.getTranslateY();
        int tx = g.getTranslateX();
        int totalHeight = measureTotalHeight(g);
        boolean wasScrolling = scrolling;
        scrolling = false;
        if (totalHeight > h) {
            w -= Theme.SCROLLBAR_X;
            scrolling = true;
        }
        // The content width changes when the scroll bar appears or disappears, so every child must
        // be redrawn.
        if (wasScrolling != scrolling) {
            setDirty(true);
        }
        do {
            repaintAll = false;
            int posy = 0;
            int index = 0;

            Enumeration e = items.elements();
            // Items before firstVisible are skipped; the end index is the size, so only the
            // viewport height h stops the walk.
            int firstItemVisible = firstVisible;
            int lastItemVisible = items.size();

            boolean fixed = false;

            while (e.hasMoreElements() && posy < h) {
                Item item = (Item) e.nextElement();
                if (index >= firstItemVisible && index < lastItemVisible) {
                    int ih = item.getHeight(g);

                    // Once one item has been redrawn, every later visible item is redrawn too,
                    // since anything below it may have moved.
                    if (fixed) {
                        item.setDirty(true);
                    }
                    if (item.needsRepaint()) {
                        paintItem(g, w, item, ih, index);
                        fixed = true;
                    }
                    g.translate(0, ih);
                    posy += ih;
                    // Records the last item started; the check below removes it when it overflows
                    // h.
                    lastVisible = index;
                }
                index++;
            }
            g.translate(tx - g.getTranslateX(), ty - g.getTranslateY());

            if (posy > h) {
                lastVisible--;
            }
            // Fills the space under a short list with bgColor, or with the theme background when
            // bgColor is negative.
            if (posy < h) {
                int color = g.getColor();
                g.setColor(bgColor >= 0 ? bgColor : Theme.backgroundColor);
                g.fillRect(0, posy, w, h - posy);
                g.setColor(color);
            }
            // Focus is below the view: add up the heights from lastVisible+1 to focusIndex, then
            // drop rows off the top until that height is covered. Example: lastVisible 4,
            // focusIndex 6, items 5 and 6 at 20 px each need 40 px; with items 0 and 1 at 30 px,
            // firstVisible advances to 2.
            if (focusIndex != -1 && focusIndex > lastVisible) {
                if (focusIndex > firstVisible && focusIndex < items.size()) {
                    int offsetY = 0;

                    for (int i = lastVisible + 1; i <= focusIndex; i++) {
                        Item item = (Item) items.elementAt(i);
                        offsetY += item.getHeight(g);
                    }
                    do {
                        Item item = (Item) items.elementAt(firstVisible);
                        offsetY -= item.getHeight(g);
                        firstVisible++;
                    } while (offsetY > 0 && firstVisible < items.size() - 1);

                    // Every row from the new first one down is redrawn at its new position, and
                    // another pass runs.
                    for (int i = firstVisible; i < items.size(); i++) {
                        Item item = (Item) items.elementAt(i);
                        item.setDirty(true);
                    }
                    repaintAll = true;
                }
            }
            // Focus above the view scrolls straight to it, making it the first row.
            if (focusIndex != -1 && focusIndex < firstVisible) {
                firstVisible = focusIndex;

                for (int i = firstVisible; i < items.size(); i++) {
                    Item item = (Item) items.elementAt(i);
                    item.setDirty(true);
                }
                repaintAll = true;
            }
        } while (repaintAll);

        // The bar is drawn at full width, in the column taken from the children's width above.
        if (totalHeight > h) {
            drawScrollBar(g, w + Theme.SCROLLBAR_X, h, totalHeight);
        }
        g.translate(tx - g.getTranslateX(), ty - g.getTranslateY());
    }

    /**
     * With arrows, a gutter one pixel wider than the arrow image is painted first, the arrow is
     * centred vertically when item.hasArrow, and the item is painted shifted right by the gutter:
     * a 7-pixel arrow gives an 8-pixel gutter and width w - 8.
     */
    public void paintItem(Graphics g, int w, Item item, int ih, int index) {
        if (!showArrows) {
            item.paint(g, w, ih);
            return;
        }

        int color = g.getColor();
        boolean evenRow = index % 2 == 1;
        int offsetX = (arrowImage.getWidth() + 1);

        g.setColor(evenRow ? arrowColor : (bgColor >= 0 ? bgColor : Theme.backgroundColor));
        g.fillRect(0, 0, offsetX, ih);

        if (item.hasArrow) {
            g.drawImage(arrowImage, 0, (ih - arrowImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
        }
        g.setColor(color);

        g.translate(offsetX, 0);
        int bgColor = item.bgColor;
        // The stripe colour is lent to the item for this paint, and its own background is restored
        // afterwards.
        if (evenRow) {
            item.setBackground(arrowColor);
        }
        // ColorBlock items are painted from x 0 at full width, over the gutter.
        if (item instanceof ColorBlock) {
            g.translate(-offsetX, 0);
            item.paint(g, w, ih);
            g.translate(offsetX, 0);
        } else {
            item.paint(g, w - offsetX, ih);
        }
        item.setBackground(bgColor);
        g.translate(-offsetX, 0);
    }

    public void drawScrollBar(Graphics g, int w, int h, int totalHeight) {
        paintScrollBar(g, w, h, totalHeight, firstVisible, lastVisible, items.size());
    }

    /**
     * Draws the track down the right edge, then a thumb inside it that leaves a SCROLLBAR_X-high
     * area at top and bottom. The thumb's position follows firstVisibleItem / itemCount and its
     * height viewport / content, in integer arithmetic, pinned to the bottom on overrun or when
     * the last item shows. Example: a 180 px inner track, 360 px of content and first item 3 of 12
     * give a 90 px thumb at 45.
     */
    public static void paintScrollBar(Graphics g, int w, int h, int totalHeight, int firstVisibleItem, int lastVisibleItem, int itemCount) {
        int color = g.getColor();

        g.setColor(Theme.scrollTrackColor);
        g.translate(w - Theme.SCROLLBAR_X, 0);
        g.fillRect(0, 0, Theme.SCROLLBAR_X, h);

        h -= Theme.SCROLLBAR_X << 1;

        int posy = h * firstVisibleItem / itemCount;
        int thumbHeight = h * h / totalHeight;

        if (posy + thumbHeight > h || lastVisibleItem == itemCount - 1) {
            posy = h - thumbHeight;
        }
        g.setColor(Theme.scrollThumbColor);
        g.fillRect(1, posy + Theme.SCROLLBAR_X, Theme.SCROLLBAR_X - 2, thumbHeight);
        g.setColor(color);
    }

    /**
     * True inside the SCROLLBAR_X square at the top of the column whose right edge is bounds[2]
     * and top is bounds[1]; strict comparisons exclude the edges.
     */
    public final boolean isUpArrowHit(int x, int y) {
        if (x > bounds[2] - Theme.SCROLLBAR_X && x < bounds[2] && y > bounds[1] && y < bounds[1] + Theme.SCROLLBAR_X) {
            return true;
        }
        return false;
    }

    /**
     * Same test for the square whose bottom is bounds[1] + bounds[3].
     */
    public final boolean isDownArrowHit(int x, int y) {
        if (x > bounds[2] - Theme.SCROLLBAR_X && x < bounds[2] && y > bounds[1] + bounds[3] - Theme.SCROLLBAR_X && y < bounds[1] + bounds[3]) {
            return true;
        }
        return false;
    }

    /**
     * Tries, in order, the fixed height, the cached measurement, the stored height when there is
     * no Graphics, and otherwise the clip's bottom, which is cached until setDirty or addItem
     * clears it.
     */
    public int getHeight(Graphics g) {
        if (fixedHeight != -1) {
            return fixedHeight;
        } else if (measuredHeight > 0) {
            return measuredHeight;
        } else if (g == null) {
            // Nothing to measure against before the first paint.
            return height > 0 ? height : 0;
        } else {
            int startY = g.getClipY();
            int endY = startY + g.getClipHeight();

            measuredHeight = endY;
            return measuredHeight;
        }
    }

    /**
     * Every child is marked dirty whatever the argument; only the container's own flag follows it,
     * and the height cache is cleared.
     */
    public final void setDirty(boolean enabled) {
        Enumeration e = items.elements();
        while (e.hasMoreElements()) {
            Item item = (Item) e.nextElement();
            item.setDirty(true);
        }
        dirty = enabled;
        measuredHeight = -1;
    }

    public final boolean needsRepaint() {
        Enumeration e = items.elements();
        while (e.hasMoreElements()) {
            Item item = (Item) e.nextElement();
            if (item.needsRepaint()) {
                return true;
            }
        }
        if (dirty) {
            return true;
        }
        return false;
    }

    /**
     * Sums child heights, moving the translation down by each one as paintContent does, then
     * restores it.
     */
    public int measureTotalHeight(Graphics g) {
        int h = 0;
        int ty = g.getTranslateY();
        int tx = g.getTranslateX();
        Enumeration e = items.elements();

        while (e.hasMoreElements()) {
            Item item = (Item) e.nextElement();
            int ih = item.getHeight(g);

            g.translate(0, ih);
            h += ih;
        }
        g.translate(tx - g.getTranslateX(), ty - g.getTranslateY());
        return h;
    }

    /**
     * Needs a valid focusIndex, since elementAt throws otherwise; every other child loses focus,
     * the focused one is set again, and the list is redrawn.
     */
    public final void commitFocus() {
        Enumeration e = items.elements();
        int index = 0;
        while (e.hasMoreElements()) {
            Item child = (Item) e.nextElement();
            if (focusIndex != index) {
                child.setFocused(false);
            }
            index++;
        }
        Item item = (Item) items.elementAt(focusIndex);
        item.setFocused(true);

        setDirty(true);
        requestRepaint();
    }

    public boolean handleKey(int keyCode) {
        // The focused child gets the key first; if it uses the key, focus flags are set again and
        // handling ends.
        if ((focusIndex >= 0) && (focusIndex < items.size()) && (((Item) items.elementAt(focusIndex)).handleKey(keyCode))) {
            commitFocus();
            return true;
        }

        int keyEvent = Display.getInstance().getGameAction(keyCode);
        boolean success = true;
        Item nextItem = null;

        if (items.size() == 0) {
            return false;
        }

        int nextIndex = 0;
        Item prevItem = null;
        Enumeration e;

        switch (keyEvent) {
            case Canvas.UP:
                success = false;

                // With wrapping and no focus, focusIndex is parked one past the end so the
                // backward search starts at the last item.
                if (focusIndex == -1 && wrapAround) {
                    focusIndex = items.size();
                }
                for (int index = 0; index < focusIndex; index++) {
                    Item i = (Item) items.elementAt(index);
                    if (i.isFocusable()) {
                        success = true;
                        break;
                    }
                }

                int firstFocusableIndex = -1;
                int index = 0;
                e = items.elements();

                while (e.hasMoreElements()) {
                    Item item = (Item) e.nextElement();
                    if (item.isFocusable()) {
                        firstFocusableIndex = index;
                        break;
                    }
                    index++;
                }

                // Already at the top: wrapping parks focus past the end again; otherwise the key
                // fails and the handling below clears focus.
                if (focusIndex >= 0 && focusIndex == firstFocusableIndex) {
                    if (wrapAround) {
                        Item item = (Item) items.elementAt(focusIndex);
                        item.setFocused(false);
                        focusIndex = items.size();
                    } else {

                        success = false;
                        break;
                    }
                }
                dirty = true;

                int prevIndex;
                for (prevIndex = focusIndex - 1; prevIndex >= 0; prevIndex--) {
                    prevItem = (Item) items.elementAt(prevIndex);
                    if (prevItem.isFocusable()) {
                        prevItem.setFocused(true);
                        success = true;
                        break;
                    }
                }

                // No focusable item above, so the view scrolls up one row if it can.
                if (prevIndex >= 0) {
                    if (focusIndex < items.size()) {
                        prevItem = (Item) items.elementAt(focusIndex);
                        prevItem.setFocused(false);
                    }
                    focusIndex = prevIndex;
                } else if (firstVisible > 0) {
                    firstVisible--;
                    for (int i = firstVisible; i < items.size(); i++) {
                        Item item = (Item) items.elementAt(i);
                        item.setDirty(true);
                    }
                }

                int repaintIndex = Math.max(focusIndex, 0);

                for (; repaintIndex < items.size(); repaintIndex++) {
                    Item item = (Item) items.elementAt(repaintIndex);
                    item.setDirty(true);
                }
                // Focus still parked past the end means nothing focusable was found, so focus is
                // cleared.
                if (focusIndex >= items.size()) {
                    focusIndex = -1;
                }
                break;

            case Canvas.DOWN:
                success = false;

                for (int i = focusIndex + 1; i < items.size() && items.size() > 0; i++) {
                    Item item = (Item) items.elementAt(i);
                    if (item.isFocusable()) {
                        success = true;
                        break;
                    }
                }

                firstFocusableIndex = -1;
                index = 0;
                e = items.elements();
                // This scan has no break, so firstFocusableIndex ends as the index of the last
                // focusable child.
                while (e.hasMoreElements()) {
                    Item item = (Item) e.nextElement();
                    if (item.isFocusable()) {
                        firstFocusableIndex = index;
                    }
                    index++;
                }

                // At or past the last focusable child, wrapping clears focus and scrolls to the
                // top so the search starts at index 0; without wrapping the key fails.
                if (focusIndex >= firstFocusableIndex && focusIndex >= 0) {
                    if (wrapAround) {
                        Item item = (Item) items.elementAt(focusIndex);
                        item.setFocused(false);
                        for (int i = 0; i < firstVisible; i++) {
                            item = (Item) items.elementAt(i);
                            item.setDirty(true);
                        }
                        firstVisible = 0;
                        focusIndex = -1;
                    } else {
                        success = false;
                        break;
                    }
                }
                dirty = true;

                for (nextIndex = focusIndex + 1; nextIndex < items.size(); nextIndex++) {
                    nextItem = (Item) items.elementAt(nextIndex);
                    if (nextItem.isFocusable()) {
                        nextItem.setFocused(true);
                        success = true;
                        break;
                    }
                }

                if (focusIndex != -1 && nextIndex < items.size()) {
                    nextItem = (Item) items.elementAt(focusIndex);
                    nextItem.setFocused(false);
                }

                // No focusable item below, so the view scrolls down one row if the last item is
                // not yet fully shown.
                if (nextIndex < items.size()) {
                    focusIndex = nextIndex;
                } else if (lastVisible < items.size() - 1) {
                    firstVisible++;
                    for (int i = firstVisible; i < items.size(); i++) {
                        Item item = (Item) items.elementAt(i);
                        item.setDirty(true);
                    }
                }

                repaintIndex = Math.max(focusIndex, 0);
                for (; repaintIndex < items.size(); repaintIndex++) {
                    Item item = (Item) items.elementAt(repaintIndex);
                    item.setDirty(true);
                }
                break;
            default:
        }

        // A key that moved nothing leaves no child focused.
        if (!success) {
            if (focusIndex >= 0 && focusIndex < items.size()) {
                Item item = (Item) items.elementAt(focusIndex);
                item.setFocused(false);
                setFocusIndex(-1);
                dirty = true;
            }
        }
        // Key codes -6 and -7 and LEFT/RIGHT are always reported as unhandled, even after the work
        // above.
        if (keyCode == -6 || keyCode == -7 || keyEvent == Canvas.LEFT || keyEvent == Canvas.RIGHT) {
            success = false;
        }

        if (dirty) {
            requestRepaint();
        }
        return success;
    }

    public final boolean isFocusable() {
        return true;
    }

    /**
     * On gaining focus with none recorded, the first child is focused only if it is focusable,
     * with no further search; the focused child then mirrors the container's state.
     */
    public void setFocused(boolean focused) {
        super.setFocused(focused);
        if (focused && focusIndex == -1 && items.size() > 0) {
            Item item = (Item) items.elementAt(0);
            if (item.isFocusable()) {
                focusIndex = 0;
                item.setFocused(focused);
            }
        }
        if (focusIndex >= 0 && focusIndex < items.size()) {
            Item item = (Item) items.elementAt(focusIndex);
            item.setFocused(focused);
        }
    }

    public void setFixedHeight(int height) {
        // Any value below -1 is treated as -1, meaning measure.
        if (height < -1) {
            height = -1;
        }
        fixedHeight = height;
    }

    /**
     * Wires the child to this container as listener and to its screen, and clears the height cache
     * so the next getHeight measures again.
     */
    public void addItem(Item item) {
        items.addElement(item);
        item.setScreen(screen);
        item.setListener(this);
        item.setDirty(true);
        dirty = true;
        measuredHeight = -1;
    }

    public final Vector getItems() {
        return items;
    }

    /**
     * Returns the former index, or -1 when the item is absent, in which case removeItemAt does
     * nothing.
     */
    public int removeItem(Item item) {
        dirty = true;
        item.setDirty(true);
        int index = indexOfItem(item);
        removeItemAt(index);
        return index;
    }

    /**
     * Later indices shift down by one, so the scroll and focus indices are adjusted first.
     * Example: three items with focus on 2; removing 2 leaves focusIndex 2, now out of range, so
     * it becomes 1.
     */
    public final Item removeItemAt(int index) {
        if (index < 0 || index >= items.size()) {
            return null;
        }
        if (index < firstVisible) {
            firstVisible--;
        }
        if (index < lastVisible) {
            lastVisible--;
        }
        if (focusIndex > index) {
            focusIndex--;
        }

        Item item = (Item) items.elementAt(index);
        item.setFocused(false);
        items.removeElementAt(index);

        // The screen is told the removed item can no longer hold focus.
        if (screen != null) {
            screen.removeFocus(item);
        }

        if (!(focusIndex >= 0 && focusIndex < items.size())) {
            focusIndex = index - 1;
        }

        // Redraws from whichever comes first, the removed position or the focus.
        int firstRefresh = index;

        if (focusIndex >= 0) {
            firstRefresh = Math.min(index, focusIndex);
        }

        for (int i = firstRefresh; i < items.size(); i++) {
            Item next = (Item) items.elementAt(i);
            next.setDirty(true);
        }

        // When focus sits at the removed position, the first focusable child from there on is
        // passed to onChildFocused.
        if (index == focusIndex) {
            for (int i = focusIndex; i < items.size(); i++) {
                Item next = (Item) items.elementAt(i);
                if (next.isFocusable()) {
                    onChildFocused(next);
                    break;
                }
            }
        }
        dirty = true;

        return item;
    }

    /**
     * Index may equal the size to append. A focused child is unfocused, shifted by one if at or
     * after the insertion point, and focused again at its new index; later children are marked
     * dirty.
     */
    public final void insertItem(Item item, int index) {
        if (index < 0 || index > items.size()) {
            return;
        }

        if (focusIndex >= index && focusIndex < items.size()) {
            Item focusedItem = (Item) items.elementAt(focusIndex);
            focusedItem.setFocused(false);
            if (focusIndex < items.size()) {
                focusIndex++;
            }
        }

        items.insertElementAt(item, index);

        if (focusIndex >= 0) {
            Item focusedItem = (Item) items.elementAt(focusIndex);
            focusedItem.setFocused(true);
        }

        for (int i = index + 1; i < items.size(); i++) {
            Item nextItem = (Item) items.elementAt(i);
            nextItem.setDirty(true);
        }

        item.setListener(this);
        item.setScreen(screen);
        dirty = true;
    }

    /**
     * Unfocuses the current child before emptying the list, then resets the focus and scroll
     * offsets.
     */
    public void clearItems() {
        if (focusIndex >= 0 && focusIndex < items.size()) {
            Item item = (Item) items.elementAt(focusIndex);
            item.setFocused(false);
        }
        items.removeAllElements();
        setDirty(true);
        focusIndex = -1;
        firstVisible = 0;
    }

    /**
     * The listener is told first, even for an out-of-range itemNum; -1 clears focus. Old and new
     * children swap focus flags and are marked dirty.
     */
    public final void setFocusIndex(int itemNum) {
        if (listener != null) {
            listener.onChildFocused(this);
        }
        if (itemNum < -1 || itemNum >= items.size()) {
            return;
        }
        if (focusIndex != -1) {

            Item item = (Item) items.elementAt(focusIndex);
            item.setFocused(false);
            item.setDirty(true);
        }
        focusIndex = itemNum;

        if (focusIndex != -1) {
            Item item = (Item) items.elementAt(itemNum);
            item.setFocused(true);
            item.setDirty(true);
        }

        // Keeps lastVisible no smaller than the focus until the next paint recomputes it.
        if (focusIndex > lastVisible) {
            lastVisible = focusIndex;
        }
    }

    /**
     * Asks the focused child for the deepest focused item, or returns this container when none is
     * focused.
     */
    public Item getFocused() {
        if (focusIndex >= 0 && items.size() >= focusIndex + 1) {
            Item item = (Item) items.elementAt(focusIndex);
            return item.getFocused();
        }
        return this;
    }

    /**
     * Syncs focusIndex to the child, then reports upward; when the index changed, setFocusIndex
     * has already notified the listener once.
     */
    public final void onChildFocused(Item item) {
        int index = indexOfItem(item);
        if (index != focusIndex) {
            setFocusIndex(index);
        }

        if (listener != null) {
            listener.onChildFocused(this);
        }
    }

    public final boolean containsItem(Item item) {
        return Dialogs.contains(items, item);
    }

    public final int indexOfItem(Item item) {
        return items.indexOf(item);
    }

    /**
     * Focuses a child and keeps it in view. False when the item is not in this list.
     */
    public boolean focusItem(Item item) {
        int i = indexOfItem(item);
        if (i < 0) {
            return false;
        }
        setFocusIndex(i);
        // setFocusIndex does not scroll, so an item above the view becomes the first row here;
        // items below are brought into view by paintContent.
        if (i < firstVisible) {
            firstVisible = i;
        }
        setDirty(true);
        requestRepaint();
        return true;
    }

    /**
     * Also colours every child.
     */
    public void setTextColor(int color) {
        super.setTextColor(color);
        Enumeration e = items.elements();
        while (e.hasMoreElements()) {
            ((Item) e.nextElement()).setTextColor(color);
        }
    }
}
