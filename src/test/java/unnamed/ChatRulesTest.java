/*
 * Exercises chat-side classes directly, without the emulator. Contact's message store is kept per
 * full JID and read back by unread counts, last messages and message rows. KeyTable.findLinks is
 * run on mixed text, and MessageStanza's XML output is checked for escaping and nested children.
 * received builds the incoming stanzas addressed to alice that the first test feeds to Contact.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;

/** The rules the chat jobs rest on: message storage per resource, link finding, stanza XML. */
public class ChatRulesTest
{
    /**
     * The body is set only when one is given, so an error stanza can be built without one.
     */
    static MessageStanza received(String from, String type, String body)
    {
        MessageStanza m = new MessageStanza("alice@localhost/mobile", type);
        m.setAttribute("from", from);
        if (body != null)
            m.setBody(body);
        return m;
    }

    @Test
    public void messagesAreStoredAndCountedPerResource()
    {
        // The constructor lower-cases the bare JID and drops the resource.
        Contact c = new Contact("Bob@Localhost/phone", "Bob", "both", null);
        assertEquals("bob@localhost", c.jid);
        c.addMessage("bob@localhost/phone", received("bob@localhost/phone", "chat", "one"));
        c.addMessage("BOB@localhost/phone", received("BOB@localhost/phone", null, "two"));
        c.addMessage("bob@localhost/pc", received("bob@localhost/pc", "chat", "three"));
        assertEquals("node@domain ignores case", 2, c.getUnreadCount("bob@localhost/phone"));
        assertEquals(1, c.getUnreadCount("bob@localhost/pc"));
        assertEquals("the resource keeps its case", 0, c.getUnreadCount("bob@localhost/Phone"));
        assertEquals("with no presence the row opens the bare JID's window: it shows every resource", 3, c.getUnreadCount(null));
        // Each row is a String array of the sender as given, the body, a nick (empty for chat) and
        // the type. A null type is stored as chat.
        assertArrayEquals(new String[] { "BOB@localhost/phone", "two", "", "chat" }, (String[]) c.getMessages("bob@localhost/phone").elementAt(1));
        assertEquals("three", ((MessageStanza) c.lastMessage(null)).getBody());
        assertEquals("two", ((MessageStanza) c.lastMessage("bob@localhost/phone")).getBody());

        PresenceStanza pc = new PresenceStanza();
        pc.setAttribute("from", "bob@localhost/pc");
        c.updatePresence(pc);
        // The message is stored with a null resource after pc's presence has arrived, and pc's
        // window then counts it too.
        c.addMessage(null, received("bob@localhost", "chat", "bare"));
        assertEquals("the row opens the best presence's window: it shows the bare JID's too", 4, c.getUnreadCount("bob@localhost/pc"));

        // markRead clears only the window given, so hasUnread stays true until pc is read as well.
        c.markRead("bob@localhost/phone");
        assertEquals("another window shows its own only", 0, c.getUnreadCount("bob@localhost/phone"));
        assertTrue("pc and the bare JID are still unread", c.hasUnread);
        c.markRead("bob@localhost/pc");
        assertFalse(c.hasUnread);
        assertTrue("a contact that exchanged messages stays active", c.active);

        c.addMessage("room@conference.localhost", received("room@conference.localhost/Ann", "groupchat", "hi all"));
        assertEquals("a room message is labelled with the sender's nick", "Ann", ((String[]) c.getMessages("room@conference.localhost").elementAt(0))[2]);
        MessageStanza error = received("bob@localhost/pc", "error", null);
        // addChild returns the new child, so chaining nests item-not-found inside error.
        error.addChild(null, "error").addChild("urn:ietf:params:xml:ns:xmpp-stanzas", "item-not-found");
        c.addMessage("bob@localhost/pc", error);
        assertEquals("an error without body shows its condition", "item-not-found", ((String[]) c.getMessages("bob@localhost/pc").elementAt(0))[1]);
    }

    @Test
    public void linksAreFoundInMessageText()
    {
        Vector links = KeyTable.findLinks("see www.example.com/x. or\nHTTPS://Example.org/A?b=1,\tthen http:// www. ftp://f.org mail@www.example.com http://a");
        assertEquals(3, links.size());
        assertEquals("http://www.example.com/x", links.elementAt(0));
        assertEquals("HTTPS://Example.org/A?b=1", links.elementAt(1));
        assertEquals("http://a", links.elementAt(2));
        assertEquals(0, KeyTable.findLinks("no links here").size());
    }

    @Test
    public void stanzasAreSerialisedWithEscaping()
    {
        MessageStanza m = new MessageStanza("bob@localhost/a&b", "chat");
        m.setBody("old");
        // The second setBody replaces the first, so the XML has a single body element.
        m.setBody("1 < 2 & \"x\" > 'y'");
        m.setAttribute("xmlns", "jabber:client");
        m.addChild("http://jabber.org/protocol/chatstates", "active").addChild(null, "inner");
        assertEquals("<message xmlns=\"jabber:client\" to=\"bob@localhost/a&amp;b\" type=\"chat\">"
            + "<body>1 &lt; 2 &amp; &quot;x&quot; &gt; &apos;y&apos;</body>"
            + "<active xmlns=\"http://jabber.org/protocol/chatstates\"><inner/></active></message>", m.toXml());
        // Setting an attribute to null removes it, so type disappears from the XML.
        m.setAttribute("type", null);
        assertNull(m.getAttribute("type"));
        assertTrue(m.toXml().startsWith("<message xmlns=\"jabber:client\" to=\"bob@localhost/a&amp;b\"><body>"));
    }
}
