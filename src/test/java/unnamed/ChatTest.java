/*
 * Drives one chat between the test user and the peer through the emulated MIDlet. The tests run in
 * method-name order, so each starts on the screen the previous one left. They cover opening and
 * reusing the window, sending, receiving with and without vibration, the chat menu, a long
 * message, a status line, and finally a message from a resource that went offline. The peer's
 * presence, messages and offline queue are worked through App.ctl. The helpers find the peer's
 * Contact, the open ChatScreen, its last message and the peer's roster row.
 */
package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Proxy;

import javax.microedition.lcdui.TextBox;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

/** Alice chats with the peer, whose side is driven with ejabberdctl. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChatTest
{
    static final String PHONE = App.PEER_JID + "/phone";
    /**
     * A one-slot array lets the proxy lambda in c_receive count vibrate calls. Being static, it
     * keeps its count across tests.
     */
    static final int[] vibrations = new int[1];

    static Contact peer()
    {
        return Session.getInstance().roster.find(App.PEER_JID);
    }

    static ChatScreen chat()
    {
        return (ChatScreen) App.current();
    }

    /** The text of the last message row of the open chat. */
    static String last()
    {
        ChatScreen c = chat();
        int n = c.messageList.items.size();
        // Each message row is followed by a divider, so the last message is second from the end.
        // With fewer than two items there is no message.
        return n < 2 ? null : ((MessageItem) c.messageList.items.elementAt(n - 2)).text;
    }

    /** The peer writes from the resource its presence came from. */
    static void peerSays(String body) throws Exception
    {
        App.ctl(new String[] { "send_message", "chat", PHONE, App.USER + "@" + App.DOMAIN, "", body });
    }

    /** The native text box, once it is shown. */
    static TextBox box() throws Exception
    {
        App.waitFor("text box", () -> App.shown() instanceof TextBox);
        return (TextBox) App.shown();
    }

    static int offlineCount() throws Exception
    {
        // ctl ends its output with a newline, which the trim removes before parsing.
        return Integer.parseInt(App.ctl(new String[] { "get_offline_count", App.PEER, App.DOMAIN }).trim());
    }

    /** The peer's row in the first roster panel whose label starts with prefix, or null. */
    static ContactItem row(String prefix)
    {
        ExpandableList list = RosterScreen.getInstance().rosterList;
        Item[] groups = list.getGroupItems();
        // Only panels whose label starts with prefix are searched. An empty prefix searches them
        // all.
        for (int i = 0; i < groups.length; i++)
            for (int j = 0; ((LabelItem) groups[i]).text.startsWith(prefix) && (j < list.getSubItemCount(groups[i])); j++)
                if (((ContactItem) list.getSubItem(groups[i], j)).contact == peer())
                    return (ContactItem) list.getSubItem(groups[i], j);
        return null;
    }

    /** On the roster: DOWN to the peer's row (FIRE opens a closed panel on the way), then FIRE. */
    static void openChat() throws Exception
    {
        App.waitFor("roster", () -> App.current() instanceof RosterScreen);
        App.waitFor("peer's row", () -> row("") != null);
        RosterScreen r = RosterScreen.getInstance();
        // At most 20 steps are taken until the peer's row has the focus: FIRE on a panel that is
        // not expanded, DOWN otherwise.
        for (int i = 0; (i < 20) && !((r.getFocused() instanceof ContactItem) && (((ContactItem) r.getFocused()).contact == peer())); i++)
            App.key(((r.getFocused() instanceof CachedPanel) && (r.rosterList.expandedItem != r.getFocused())) ? App.FIRE : App.DOWN);
        App.key(App.FIRE);
        App.waitFor("chat", () -> App.current() instanceof ChatScreen);
    }

    @Test
    public void a_openChat() throws Exception
    {
        App.login();
        App.peerPresence("<presence/>");
        App.waitFor("peer online", () -> peer().isOnline());
        openChat();
        ChatScreen chat = chat();
        assertEquals(App.text(101) + " " + peer().getName(), chat.getTitle());
        assertEquals(peer().getName(), chat.nameItem.text);
        // assertSame requires the very image the cache holds for the phone resource, not an equal
        // copy.
        assertSame(ImageCache.getInstance().getImage(peer(), PHONE, 0), chat.avatarItem.image);
        assertTrue("no history: the compose box opens", box() instanceof ChatBox);
        App.command(App.text(1));
        App.key(App.LEFT);
        openChat();
        // Reopening must give back the same ChatScreen, and chatWindows must still hold one entry.
        assertSame("the window is reused", chat, App.current());
        assertEquals(1, RosterScreen.chatWindows.size());
        box();
        App.command(App.text(1));
    }

    @Test
    public void b_send() throws Exception
    {
        int before = offlineCount();
        App.key('5');
        TextBox box = box();
        box.setString("hello there");
        // The box title is the name followed by the text length, 11 for hello there.
        App.waitFor("title count", () -> (peer().getName() + "(11)").equals(box.getTitle()));
        App.command(App.text(11));
        assertEquals("hello there", last());
        assertFalse(App.shown() instanceof ChatBox);
        // The offline queue fills asynchronously, so its count is polled up to 20 times, 200 ms
        // apart.
        for (int i = 0; (i < 20) && (offlineCount() == before); i++)
            Thread.sleep(200);
        assertEquals("the peer (no session) got it offline", before + 1, offlineCount());
        // Leaving the box with command 1 keeps its text, so the next FIRE reopens it with draft.
        App.key(App.FIRE);
        box().setString("draft");
        App.command(App.text(1));
        App.key(App.FIRE);
        assertEquals("draft", box().getString());
        App.command(App.text(1));
    }

    @Test
    public void c_receive() throws Exception
    {
        final Device device = DeviceFactory.getDevice();
        // The device is wrapped in a proxy that counts vibrate calls and passes every call on to
        // the real device.
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(), new Class[] { Device.class }, (p, m, a) -> {
            if (m.getName().equals("vibrate"))
                vibrations[0]++;
            return m.invoke(device, a);
        }));
        Settings.getInstance().vibrateEnabled = true;
        App.key(App.LEFT);
        peerSays("are you there?");
        // Waits until one message from phone is unread and the roster title shows string 706 with
        // (1).
        App.waitFor("unread", () -> (peer().getUnreadCount(PHONE) == 1) && App.current().getTitle().equals(App.text(706) + " (1)"));
        assertSame(ChatScreen.messageIcon, row(App.text(735)).getIcon());
        assertEquals(1, vibrations[0]);
        openChat();
        assertEquals("are you there?", last());
        assertEquals(0, peer().getUnreadCount(PHONE));
        Settings.getInstance().vibrateEnabled = false;
        peerSays("still here");
        App.waitFor("shown in the open chat", () -> "still here".equals(last()));
        // The second message arrives with vibrate off, so the count stays at 1.
        assertEquals("vibrate is off", 1, vibrations[0]);
    }

    @Test
    public void d_chatMenu() throws Exception
    {
        ChatScreen chat = chat();
        // Sends 31 messages, n0 to n30, and the last one carries a link.
        for (int i = 0; i <= 30; i++)
        {
            App.key('1');
            box().setString("n" + i + ((i == 30) ? " see www.example.com/x." : ""));
            App.command(App.text(11));
        }
        // 31 were sent but 60 items remain and the first is n1, so the list keeps the last 30
        // messages, each with its divider.
        assertEquals("30 messages and their dividers", 60, chat.messageList.items.size());
        assertEquals("n1", ((MessageItem) chat.messageList.items.elementAt(0)).text);
        App.recordExits();
        App.key(App.SOFT_RIGHT);
        // The link is offered as a menu entry. With recordExits on, picking it lands in App.urls
        // instead of being opened.
        App.pick("http://www.example.com/x");
        assertEquals("http://www.example.com/x", App.urls.lastElement());
        App.menu(102);
        // Entry 102 clears both the rows and the stored messages.
        assertEquals(0, chat.messageList.items.size());
        assertEquals(0, chat.messages.size());
        App.menu(232);
        assertTrue(App.current() instanceof RosterScreen);
        openChat();
        assertSame(chat, App.current());
        box();
        App.command(App.text(1));
        // Entry 1 closes the window, which must leave both chatWindows and the display's screen
        // list.
        App.menu(1);
        assertTrue(App.current() instanceof RosterScreen);
        assertFalse(RosterScreen.chatWindows.contains(chat));
        assertFalse(Display.getInstance().screens.contains(chat));
    }

    @Test
    public void e_wholeMessage() throws Exception
    {
        openChat();
        box();
        App.command(App.text(1));
        StringBuffer text = new StringBuffer("A long one:");
        for (int i = 0; i < 60; i++)
            text.append(" word").append(i);
        peerSays(text.toString());
        App.waitFor("long message", () -> text.toString().equals(last()));
        App.key(App.FIRE);
        // FIRE on the long message opens a ReturnScreen whose box holds the whole text. After the
        // box is closed, SOFT_LEFT goes back to the chat.
        assertTrue(App.current() instanceof ReturnScreen);
        assertEquals(text.toString(), box().getString());
        App.command(App.text(1));
        App.key(App.SOFT_LEFT);
        assertTrue(App.current() instanceof ChatScreen);
    }

    @Test
    public void f_statusLine() throws Exception
    {
        App.peerPresence("<presence><show>away</show><status>Lunch</status></presence>");
        // The status line is built from the name, strings 744 and 745, and the status text.
        String line = peer().getName() + " " + App.text(744) + " " + App.text(745) + ": Lunch";
        App.waitFor("status line", () -> line.equals(last()));
        ChatScreen c = chat();
        // The status line's color must be 0x00cc00.
        assertEquals(0x00cc00, ((MessageItem) c.messageList.items.elementAt(c.messageList.items.size() - 2)).textColor);
    }

    /** A message from a resource that then went offline (runs last: it leaves the peer offline). */
    @Test
    public void z_receiveFromResourceGoneOffline() throws Exception
    {
        App.key(App.LEFT);
        peerSays("Bye for now");
        // The message arrives while phone is online. Once the unavailable presence drops the peer
        // from Friends, the chat must still show it.
        App.waitFor("unread", () -> peer().hasUnread);
        App.peerPresence("<presence type='unavailable'/>");
        App.waitFor("peer offline", () -> row("Friends") == null);
        App.key(App.UP); // the focus went with the Friends panel: back into the list
        openChat();
        App.waitFor("the message shows", () -> {
            for (Object m : chat().messageList.items)
                if ((m instanceof MessageItem) && "Bye for now".equals(((MessageItem) m).text))
                    return true;
            return false;
        });
        App.menu(232);
        // Entry 232 returns to the roster, and by then the message counts as read: the title shows
        // (0) and hasUnread is false.
        App.waitFor("read", () -> App.current().getTitle().equals(App.text(706) + " (0)") && !peer().hasUnread);
    }
}
