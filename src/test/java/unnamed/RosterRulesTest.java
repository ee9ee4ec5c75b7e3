/*
 * Checks the roster's building blocks with no server involved: contacts get made-up presences, are
 * fed to a CachedPanel or to RosterScreen.updateContact, and the panel rows are read back as a
 * Vector of jids in display order. The ExpandableList, ItemList and StanzaFilter rules are driven
 * by direct calls rather than screens. Tests that change shown lists hold Display.lock for the
 * whole change and release it in finally, so the lock is freed even when an assertion fails.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;

/** The rules the roster jobs rest on: panel order and visibility, the update queue, lists and stanza filters. */
public class RosterRulesTest
{
    static Contact contact(String jid, boolean online)
    {
        // Each contact has subscription "both" and sits in the group "Queued", which is the panel
        // that updateQueueThrottling looks up.
        Contact c = new Contact(jid, null, "both", new String[] { "Queued" });
        if (online)
            presence(c, null);
        return c;
    }

    /**
     * A null type sends a presence with no type attribute, which brings the contact online;
     * "unavailable" takes it offline again.
     */
    static void presence(Contact c, String type)
    {
        PresenceStanza p = new PresenceStanza();
        // The from address gets the resource "r", so the presence comes from a full jid.
        p.setAttribute("from", c.jid + "/r");
        if (type != null)
            p.setAttribute("type", type);
        c.updatePresence(p);
    }

    /**
     * Reads the jids of the group's sub-items in list order; the cast means that every sub-item
     * must be a ContactItem.
     */
    static Vector rows(ExpandableList list, Item group)
    {
        Vector jids = new Vector();
        for (int i = 0; i < list.getSubItemCount(group); i++)
            jids.addElement(((ContactItem) list.getSubItem(group, i)).contact.jid);
        return jids;
    }

    /**
     * Builds a Vector, so results can be compared with Vector.equals, which checks element by
     * element and in order.
     */
    static Vector v(Object... o)
    {
        Vector r = new Vector();
        for (int i = 0; i < o.length; i++)
            r.addElement(o[i]);
        return r;
    }

    @Test
    public void panelSortOrderAndVisibility() throws Exception
    {
        App.start();
        RosterScreen r = RosterScreen.getInstance();
        Display.lock();
        try
        {
            ExpandableList list = new ExpandableList();
            CachedPanel p = CachedPanel.open("Sorted", list, true);
            Contact zed = contact("zed@x", true), amy = contact("amy@x", true), yan = contact("yan@x", true), bea = contact("bea@x", false);
            // An unread message is expected to sort yan above every other online contact.
            yan.hasUnread = true;
            p.updateContact(zed, 2);
            p.updateContact(amy, 2);
            p.updateContact(yan, 2);
            // While showOffline is off, an offline contact gets no row, and updateContact returns
            // false.
            assertFalse(p.updateContact(bea, 2));
            // Unread contacts come first, then the rest alphabetically: yan, then amy and zed.
            assertEquals(v("yan@x", "amy@x", "zed@x"), rows(list, p));
            r.showOffline = true;
            // With showOffline on, offline bea is added after all of the online contacts.
            p.updateContact(bea, 2);
            assertEquals(v("yan@x", "amy@x", "zed@x", "bea@x"), rows(list, p));
            r.showOffline = false;
            // With showOffline off again, updating bea removes her row.
            p.updateContact(bea, 2);
            presence(zed, "unavailable");
            p.updateContact(zed, 2);
            yan.hasUnread = false;
            p.updateContact(yan, 2);
            // zed is gone after going offline, and yan, no longer unread, drops back to its
            // alphabetical place after amy.
            assertEquals(v("amy@x", "yan@x"), rows(list, p));
        }
        finally
        {
            // RosterScreen is a singleton that later tests share, so the flag is reset even when
            // an assertion fails.
            r.showOffline = false;
            Display.unlock();
        }
    }

    @Test
    public void updateQueueThrottling() throws Exception
    {
        App.start();
        RosterScreen r = RosterScreen.getInstance();
        Contact a = contact("qa@x", true), b = contact("qb@x", true), c = contact("qc@x", true);
        Display.lock();
        try
        {
            // A null contact with -1 flushes whatever earlier tests left pending, so the queue
            // starts empty.
            r.updateContact(null, -1);
            // A queued update returns false and changes nothing yet; the panel does not exist
            // until the flush on the next lines.
            assertFalse(r.updateContact(a, 2));
            assertFalse(r.updateContact(b, 2));
            assertNull(CachedPanel.open("Queued", r.rosterList, false));
            assertTrue(r.updateContact(null, -1));
            assertEquals(v("qa@x", "qb@x"), rows(r.rosterList, CachedPanel.open("Queued", r.rosterList, false)));
            r.updateContact(c, 2);
        }
        finally
        {
            Display.unlock();
        }
        // c is left in the queue with no flush; the test expects it to be applied on its own, but
        // only after more than 700 ms.
        long t = System.currentTimeMillis();
        App.waitFor("queued update", () -> rows(r.rosterList, CachedPanel.open("Queued", r.rosterList, false)).contains("qc@x"));
        assertTrue(System.currentTimeMillis() - t > 700);
    }

    @Test
    public void expandableListOpenCloseAndSubItems() throws Exception
    {
        App.start();
        Display.lock();
        try
        {
            LabelItem g1 = new LabelItem("g1"), g2 = new LabelItem(""), empty = new LabelItem(""), a1 = new LabelItem(""), a2 = new LabelItem(""), a0 = new LabelItem(""), b1 = new LabelItem("");
            // Only g1 is selectable, which lets FIRE at focus index 0 expand it.
            g1.selectable = true;
            ExpandableList list = new ExpandableList();
            list.addItemWithSubItems(g1, v(a1, a2));
            list.addItemWithSubItems(g2, v(b1));
            list.addItemWithSubItems(empty, new Vector());
            assertEquals(3, list.items.size());
            list.setFocusIndex(0);
            assertTrue(list.handleKey(App.FIRE));
            assertSame(g1, list.expandedItem);
            // The sub-items of an expanded group are placed right after its header.
            assertEquals(v(a1, a2), v(list.items.elementAt(1), list.items.elementAt(2)));
            // Sub-item position 0 lands at list index 1, just under the header.
            list.insertSubItem(g1, a0, 0);
            assertEquals(1, list.items.indexOf(a0));
            list.removeSubItem(g1, a2);
            // After adding a0 and removing a2 the list holds g1, a0, a1, g2 and empty: five items.
            assertEquals(5, list.items.size());
            list.handleKey(App.FIRE);
            assertNull(list.expandedItem);
            assertEquals(3, list.items.size());
            // Selecting g2 while g1 is open collapses g1, so the list becomes g1, g2, b1 and a1 is
            // gone.
            list.selectGroup(g1);
            list.selectGroup(g2);
            assertSame(g2, list.expandedItem);
            assertEquals(-1, list.items.indexOf(a1));
            assertEquals(2, list.items.indexOf(b1));
            // Removing the last sub-item of the expanded group collapses it.
            list.removeSubItem(g2, b1);
            assertNull(list.expandedItem);
            // A group with no sub-items does not expand.
            list.selectGroup(empty);
            assertNull(list.expandedItem);
        }
        finally
        {
            Display.unlock();
        }
    }

    @Test
    public void itemListFlattening()
    {
        // A Vector added as an element counts as its own elements: a, b, c and d give a size of 4.
        ItemList l = new ItemList(4);
        Vector panel = v("b", "c");
        l.addElement("a");
        l.addElement(panel);
        l.addElement("d");
        assertEquals(4, l.size());
        assertEquals(v("a", "b", "c", "d"), v(l.elementAt(0), l.elementAt(1), l.elementAt(2), l.elementAt(3)));
        // indexOf on the nested Vector gives the flat position of its first element.
        assertEquals(1, l.indexOf(panel));
        // Flat index 2 falls between b and c, so "x" goes into the nested Vector itself.
        l.insertElementAt("x", 2);
        assertEquals(v("b", "x", "c"), panel);
        // Flat index 1 is the start of the nested Vector, but "y" goes in before it at the top
        // level, so the panel keeps 3 elements.
        l.insertElementAt("y", 1);
        assertEquals(3, panel.size());
        assertEquals("y", l.elementAt(1));
        l.removeElement("x");
        // Removing the nested Vector drops all of its elements at once, which leaves a, y and d.
        l.removeElement(panel);
        assertEquals(3, l.size());
        assertEquals("d", l.lastElement());
    }

    @Test
    public void stanzaFilterMatching()
    {
        // Session's roster push filter
        StanzaFilter push = new StanzaFilter("iq", new String[] { "type" }, new String[] { "set" });
        // The child filter must also match a child element, so a parent that matches on its own is
        // not enough.
        push.child = new StanzaFilter("query", new String[] { "xmlns" }, new String[] { Session.ROSTER_NS });
        XmlElement iq = new XmlElement(null, "iq");
        iq.setAttribute("type", "set");
        XmlElement query = iq.addChild(Session.ROSTER_NS, "query");
        assertTrue(push.matches(iq));
        query.namespace = Session.INFO_NS;
        // Changing only the query namespace makes the child filter fail.
        assertFalse(push.matches(iq));
        iq.setAttribute("type", "result");
        query.namespace = Session.ROSTER_NS;
        // With the right child but type "result", the parent filter fails.
        assertFalse(push.matches(iq));
        // RosterScreen's chat state filter: a null name matches any element of the namespace
        StanzaFilter state = new StanzaFilter("message", null, null);
        state.child = new StanzaFilter(Session.CHATSTATE_ELEMENT, new String[] { "xmlns" }, new String[] { Session.CHATSTATES_NS });
        XmlElement msg = new XmlElement(null, "message");
        msg.addChild(null, "body");
        // A body child alone does not satisfy the chat-state child filter.
        assertFalse(state.matches(msg));
        msg.addChild(Session.CHATSTATES_NS, "paused");
        assertTrue(state.matches(msg));
        // An iq fails because the element name must be "message".
        assertFalse(state.matches(iq));
    }
}
