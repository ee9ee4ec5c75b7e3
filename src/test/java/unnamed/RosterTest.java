/*
 * Runs the roster screen from start to end against the local server, with the test user logged in
 * and the peer in the Friends group. The methods run in name order, a_ through k_; each calls
 * App.login again, and later ones rely on state left by earlier ones, such as the peer's message
 * from a_groups. Server-side events are made with App.ctl commands like send_stanza and
 * add_rosteritem, and the results are polled with App.waitFor or untilServer. The helpers find
 * rows through CachedPanel.open without creating panels, and move the focus only with key presses,
 * the way a user would.
 */
package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The roster screen, logged in as the test user with the peer on the other side. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RosterTest
{
    /**
     * GW is the gateway jid that the tests expect to see under the transports panel; FRIENDS is
     * the group that the peer is filed in.
     */
    static final String ME = App.USER + "@" + App.DOMAIN, PEER = App.PEER_JID, GW = "chat.facebook.com", FRIENDS = "Friends";

    @BeforeClass
    public static void start() throws Exception
    {
        // The JAD sets the version to 1.0.0, and j_about expects the About screen to show that
        // version.
        Path jad = Files.createTempFile("roster", ".jad");
        Files.write(jad, "MIDlet-Version: 1.0.0\n".getBytes());
        App.start(jad.toString());
    }

    static RosterScreen roster()
    {
        return RosterScreen.getInstance();
    }

    /** The status line: 0 its text, 1 the own status icon. */
    static LabelItem status(int i)
    {
        // The first item of the roster screen is a Layout whose children are the status line.
        return (LabelItem) ((Layout) roster().items.elementAt(0)).children[i];
    }

    /** The row of jid in the named panel of list, or null when it is not shown there. */
    static ContactItem row(ExpandableList list, String panel, String jid)
    {
        // Opening with false gives null when the panel does not exist, so a missing panel means a
        // missing row rather than a new empty panel.
        CachedPanel p = CachedPanel.open(panel, list, false);
        Vector rows = p == null ? null : list.getSubItems(p);
        for (int i = 0; (rows != null) && (i < rows.size()); i++)
            if (((ContactItem) rows.elementAt(i)).contact.jid.equals(jid))
                return (ContactItem) rows.elementAt(i);
        return null;
    }

    static void shown(String panel, String jid, boolean shown) throws Exception
    {
        // It polls until the row's presence matches the flag, so it can wait for a row to appear
        // as well as disappear.
        App.waitFor(jid + " in " + panel, () -> (row(roster().rosterList, panel, jid) != null) == shown);
    }

    /** Moves the focus with DOWN, then UP, until the item has it. */
    static void focus(Item item) throws Exception
    {
        // Fifteen DOWN presses then fifteen UP presses reach items on either side of the start;
        // after 30 presses the test fails.
        for (int i = 0; i < 30; i++)
        {
            if (App.current().getFocused() == item)
                return;
            App.key(i < 15 ? App.DOWN : App.UP);
        }
        fail("cannot focus " + item);
    }

    /** Opens the panel (FIRE on its row) and focuses the row of jid. */
    static void focusRow(String panel, String jid) throws Exception
    {
        CachedPanel p = CachedPanel.open(panel, roster().rosterList, false);
        focus(p);
        // FIRE toggles a panel, and pressing it on a panel that is already open would collapse it
        // (a_groups), so it is pressed only when the panel is closed.
        if (roster().rosterList.expandedItem != p)
            App.key(App.FIRE);
        focus(row(roster().rosterList, panel, jid));
    }

    static LabelItem item(MenuScreen s, String text)
    {
        for (int i = 0; i < s.items.size(); i++)
            if ((s.items.elementAt(i) instanceof LabelItem) && text.equals(((LabelItem) s.items.elementAt(i)).text))
                return (LabelItem) s.items.elementAt(i);
        return null;
    }

    static void hold(int key) throws Exception
    {
        // keyRepeated acts like a held key; in a_groups one hold moves the focus five rows.
        Display.getInstance().keyRepeated(key);
        Thread.sleep(40);
        App.waitFor("held key", () -> !Display.isBusy());
    }

    static String ctl(String... args) throws Exception
    {
        return App.ctl(args);
    }

    static void untilServer(String expect, String... ctl) throws Exception
    {
        // Polls every 250 ms and gives up after 40 tries, about ten seconds.
        for (int i = 0; !App.ctl(ctl).contains(expect); i++, Thread.sleep(250))
            assertTrue("server: " + expect, i < 40);
    }

    @Test
    public void a_groups() throws Exception
    {
        App.start();
        // Before login, the status line shows text 746 in upper case.
        assertEquals(App.text(746).toUpperCase(), status(0).text);
        App.login();
        App.peerPresence("<presence/>");
        // Six guests who are not on the roster send presences; the wait below expects all six in
        // the default group.
        for (int i = 1; i <= 6; i++)
            ctl("send_stanza", "guest" + i + "@localhost/x", ME, "<presence/>");
        ExpandableList list = roster().rosterList;
        App.waitFor("panels", () -> (row(list, FRIENDS, PEER) != null) && (list.getSubItemCount(CachedPanel.open(ChatGroup.defaultGroup, list, false)) == 6));
        // Once logged in, the status text shows traffic as a number of Kb.
        assertTrue(status(0).text.matches(App.text(46) + ": \\d+ Kb"));
        Contact self = Session.getInstance().self;
        assertSame(ImageCache.getInstance().getImage(self, null, self.status), status(1).image);
        CachedPanel friends = CachedPanel.open(FRIENDS, list, false), others = CachedPanel.open(ChatGroup.defaultGroup, list, false);
        focus(others);
        App.key(App.FIRE);
        assertSame(others, list.expandedItem);
        int at = list.focusIndex;
        hold(App.DOWN);
        // One DOWN hold moves five rows, and one UP hold moves five rows back.
        assertEquals(at + 5, list.focusIndex);
        hold(App.UP);
        assertEquals(at, list.focusIndex);
        focus(friends);
        App.key(App.FIRE);
        assertSame(friends, list.expandedItem);
        assertTrue(list.items.contains(row(list, FRIENDS, PEER)));
        // Only the rows of the expanded panel are in the list's items, so opening Friends hides
        // the default group's rows.
        assertFalse(list.items.contains(row(list, ChatGroup.defaultGroup, "guest1@localhost")));
        App.key(App.FIRE);
        assertNull(list.expandedItem);
        // A message from another resource of the peer raises the title's unread count to 1.
        ctl("send_stanza", PEER + "/phone", ME, "<message type='chat'><body>Hello</body></message>");
        App.waitFor("unread count", () -> (App.text(706) + " (1)").equals(roster().getTitle()));
    }

    @Test
    public void b_presence() throws Exception
    {
        App.login();
        App.peerPresence("<presence type='unavailable'/>");
        shown(FRIENDS, PEER, false);
        // Menu entry 39 makes the offline peer visible, and 43 hides it again.
        App.menu(39);
        shown(FRIENDS, PEER, true);
        App.menu(43);
        shown(FRIENDS, PEER, false);
        App.peerPresence("<presence/>");
        shown(FRIENDS, PEER, true);
    }

    @Test
    public void c_search() throws Exception
    {
        App.login();
        shown(FRIENDS, PEER, true);
        RosterScreen r = roster();
        // Finds the first digit key whose letter table holds the peer name's first letter, then
        // presses it once more than that letter's index, multi-tap style.
        char c = App.PEER.charAt(0);
        int key = 2;
        while (new String(KeyTable.letters[key]).indexOf(c) < 0)
            key++;
        for (int i = 0; i <= new String(KeyTable.letters[key]).indexOf(c); i++)
            App.key('0' + key);
        // The status line shows the letter being searched for, and the search results become the
        // active list.
        assertEquals("sel: " + c, status(0).text);
        assertSame(r.searchResults, r.getActiveList());
        assertNotNull(row(r.searchResults, App.text(734), PEER));
        // The 0 key leaves the search group empty, and LEFT brings back the results for the single
        // letter.
        App.key('0');
        assertEquals(0, r.searchResults.getSubItemCount(r.searchGroup));
        App.key(App.LEFT);
        assertNotNull(row(r.searchResults, App.text(734), PEER));
        // CLEAR goes back to the roster list, and the screen's focus stays on that list.
        App.key(App.CLEAR);
        assertSame(r.rosterList, r.getActiveList());
        assertSame("the roster list keeps the focus", r.rosterList, r.items.elementAt(r.focusIndex));
    }

    @Test
    public void d_reload() throws Exception
    {
        App.login();
        shown(FRIENDS, PEER, true);
        CachedPanel before = CachedPanel.open(FRIENDS, roster().rosterList, false);
        // Menu entry 730 rebuilds the panels, so the Friends panel is a new object; the peer also
        // shows in panel 735 because of a_groups' unread message.
        App.menu(730);
        shown(FRIENDS, PEER, true);
        shown(App.text(735), PEER, true);
        assertNotSame(before, CachedPanel.open(FRIENDS, roster().rosterList, false));
    }

    @Test
    public void e_screens() throws Exception
    {
        App.login();
        shown(FRIENDS, PEER, true);
        focusRow(FRIENDS, PEER);
        App.key(App.FIRE);
        App.waitFor("chat", () -> App.current() instanceof ChatScreen);
        MenuScreen chat = App.current();
        // LEFT goes from the chat back to the roster; RIGHT moves on to the chat, and from the
        // chat on to the roster again.
        App.key(App.LEFT);
        assertSame(roster(), App.current());
        App.key(App.RIGHT);
        assertSame(chat, App.current());
        App.key(App.RIGHT);
        assertSame(roster(), App.current());
        App.key(App.RIGHT);
        App.menu(1); // closed, so later status changes add no unread status line to it
    }

    @Test
    public void f_subscriptions() throws Exception
    {
        App.login();
        RosterStore store = Session.getInstance().roster;
        try
        {
            // carol is added with subscription "to", and her later subscribe request is expected
            // to turn it into "both" on the server with no user action.
            ctl("add_rosteritem", App.USER, App.DOMAIN, "carol", App.DOMAIN, "Carol", FRIENDS, "to");
            App.waitFor("carol", () -> (store.find("carol@localhost") != null) && "to".equals(store.find("carol@localhost").subscription));
            ctl("send_stanza", "carol@localhost", ME, "<presence type='subscribe'/>");
            untilServer("carol@localhost\tCarol\tboth", "get_roster", App.USER, App.DOMAIN);
            // Any sender whose jid starts with "dave@" is accepted automatically, and the nick
            // element in the request becomes the stored nickname.
            Session.getInstance().autoAcceptList.addElement("dave@");
            ctl("send_stanza", "dave@localhost", ME, "<presence type='subscribe'><nick xmlns='" + Session.NICK_NAMESPACE + "'>Dave</nick></presence>");
            untilServer("dave@localhost\tDave", "get_roster", App.USER, App.DOMAIN);
            assertEquals("Dave", store.find("dave@localhost").nickname);
        }
        finally
        {
            // Both contacts are deleted on the server even when an assertion fails, so the next
            // run starts without them.
            ctl("delete_rosteritem", App.USER, App.DOMAIN, "carol", App.DOMAIN);
            ctl("delete_rosteritem", App.USER, App.DOMAIN, "dave", App.DOMAIN);
        }
    }

    @Test
    public void g_transports() throws Exception
    {
        App.login();
        Vector registered = new Vector();
        // Records the gateway's result iqs that have no child elements, such as the reply to the
        // register request made below.
        PacketRouter.register(new StanzaFilter("iq", new String[] { "from", "type" }, new String[] { GW, "result" }), e -> {
            if (e.getChildren().length == 0)
                registered.addElement(e);
        });
        App.menu(39);
        shown(ChatGroup.transportsName, GW, true);
        assertTrue(row(roster().rosterList, ChatGroup.transportsName, GW) instanceof TransportIcon);
        focusRow(ChatGroup.transportsName, GW);
        App.key(App.FIRE);
        // FIRE on a transport row opens the shared contact popup; entry 757 brings the gateway
        // online and 758 registers with it.
        assertSame(ContactItem.contactPopup, App.popup());
        App.pick(App.text(757));
        App.waitFor("the gateway online", () -> row(roster().rosterList, ChatGroup.transportsName, GW).contact.isOnline());
        App.menu(43);
        shown(ChatGroup.transportsName, GW, true);
        focusRow(ChatGroup.transportsName, GW);
        App.key(App.FIRE);
        App.pick(App.text(758));
        App.waitFor("the register result", () -> registered.size() == 1);
        // A successful register must leave no error dialog on screen.
        App.waitFor("no error dialog", () -> !Display.isBusy() && (App.popup() == null));
    }

    @Test
    public void h_status() throws Exception
    {
        App.login();
        App.menu(51);
        MenuScreen s = App.current();
        assertTrue(s instanceof StatusScreen);
        // Item 802 on the status screen sets the away status; the server then reports "away", and
        // the own icon becomes the one for status 2.
        focus(item(s, App.text(802)));
        App.key(App.FIRE);
        assertSame(roster(), App.current());
        untilServer("\taway", "get_presence", App.USER, App.DOMAIN);
        App.waitFor("away icon", () -> status(1).image == ImageCache.getInstance().getImage(Session.getInstance().self, null, 2));
        App.menu(51);
        // Item 746 on the status screen logs out and goes back to the login screen.
        focus(item(App.current(), App.text(746)));
        App.key(App.FIRE);
        App.waitFor("logged out", () -> !RosterScreen.isConnected() && (App.current() instanceof LoginScreen));
    }

    @Test
    public void i_settings() throws Exception
    {
        App.login();
        App.menu(28);
        MenuScreen s = App.current();
        // The slider is labelled text 45; item 34 toggles sound, and item 48 shows or hides the
        // slider.
        LabelItem slider = item(s, App.text(45));
        focus(item(s, App.text(34)));
        App.key(App.FIRE);
        focus(item(s, App.text(48)));
        App.key(App.FIRE);
        assertFalse(slider.visible);
        App.key(App.FIRE);
        assertTrue(slider.visible);
        focus(slider);
        // RIGHT raises the timeout to 60; menu entry 12 saves and returns to the roster.
        App.key(App.RIGHT);
        App.menu(12);
        assertSame(roster(), App.current());
        // What a restart reads: a fresh Config loaded from the record store.
        Constructor<Config> load = Config.class.getDeclaredConstructor();
        load.setAccessible(true);
        Config stored = load.newInstance();
        assertEquals("true", stored.get("s.sound"));
        assertEquals("60", stored.get("s.timeout"));
        App.menu(28);
        focus(item(App.current(), App.text(45)));
        App.key(App.LEFT);
        // LEFT lowers the timeout by 10 at once, and menu entry 20 brings back the stored 60.
        assertEquals(50, Settings.getInstance().timeout);
        App.menu(20);
        assertEquals(60, Settings.getInstance().timeout);
        App.menu(28);
        // After menu entry 44, sound shows as unchecked; closing with 20 then leaves sound off and
        // the timeout at 50, and the stored sound value is "false".
        App.menu(44);
        assertFalse(((CheckItem) item(App.current(), App.text(34))).checked);
        App.menu(20);
        assertFalse(Settings.getInstance().soundEnabled);
        assertEquals(50, Settings.getInstance().timeout);
        assertEquals("false", load.newInstance().get("s.sound"));
    }

    @Test
    public void j_about() throws Exception
    {
        App.login();
        App.menu(29);
        MenuScreen s = App.current();
        assertTrue(s instanceof AboutScreen);
        assertEquals(App.text(29), s.getTitle());
        assertNotNull(item(s, "Version 1.0.0"));
        App.key(App.SOFT_RIGHT);
        assertSame(roster(), App.current());
    }

    @Test
    public void k_keepAlive() throws Exception
    {
        App.login();
        Vector pings = new Vector();
        // Counts disco#info replies from the gateway; the test expects these replies every timeout
        // period once it is lowered.
        StanzaFilter reply = new StanzaFilter("iq", new String[] { "from" }, new String[] { GW });
        reply.child = new StanzaFilter("query", new String[] { "xmlns" }, new String[] { Session.INFO_NS });
        PacketRouter.register(reply, e -> pings.addElement(new Long(System.currentTimeMillis())));
        App.menu(28);
        focus(item(App.current(), App.text(45)));
        // Each LEFT press lowers the timeout until it reaches 10.
        while (Settings.getInstance().timeout > 10)
            App.key(App.LEFT);
        App.menu(12);
        // Waits up to about 25 seconds for two replies.
        for (int i = 0; pings.size() < 2; i++, Thread.sleep(100))
            assertTrue("two keep-alives", i < 250);
        long gap = ((Long) pings.elementAt(1)).longValue() - ((Long) pings.elementAt(0)).longValue();
        // Two replies should be about ten seconds apart: more than 9 and less than 11.5 seconds.
        assertTrue("every 10 s: " + gap, (gap > 9000) && (gap < 11500));
    }
}
