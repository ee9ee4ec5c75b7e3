package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.net.ServerSocket;

import org.junit.Test;

/**
 * Connection failures end in RosterScreen.showAlert's mapped texts on the login screen (a wrong
 * password is StartAccountTest's); an iq error for a contact shows the error dialog.
 */
public class ErrorsTest
{
    /** Waits for the alert and returns it as "title|text|right soft key", then closes it. */
    static String alert() throws Exception
    {
        App.waitFor("alert", () -> App.popup() != null);
        Form f = App.popup();
        String s = ((LabelItem) f.items.elementAt(0)).text + "|" + ((LabelItem) f.items.elementAt(1)).text + "|" + f.rightSoftLabel;
        App.key(App.SOFT_RIGHT);
        return s;
    }

    @Test
    public void connectionFailures() throws Exception
    {
        App.start();
        LoginScreen login = LoginScreen.getInstance();
        ServerSocket free = new ServerSocket(0);
        int port = free.getLocalPort();
        free.close();
        Config.getInstance().put("XMPP-Port", "" + port);
        login.userField.setText(App.USER);
        login.passwordField.setText(App.USER + "-secret");
        App.key(App.SOFT_LEFT);
        assertEquals(App.text(260) + "|" + App.text(267) + ": Connection refused|" + App.text(8), alert());
        assertSame(login, App.current());
        assertFalse(RosterScreen.isConnected());

        // The server ends a running session: "Connection lost", back to the login screen.
        Config.getInstance().put("XMPP-Port", "5280");
        App.login();
        String jid = Session.getInstance().jid;
        App.ctl(new String[] { "kick_session", App.USER, App.DOMAIN, jid.substring(jid.indexOf('/') + 1), "test" });
        assertEquals(App.text(260) + "|" + App.text(239) + ": remote-stream-error|" + App.text(8), alert());
        assertSame(login, App.current());
        assertFalse(RosterScreen.isConnected());
    }

    @Test
    public void iqErrorDialog() throws Exception
    {
        App.login();
        String gone = "nobody@" + App.DOMAIN;
        // The disco#info reply of a transport, for an address the server has no route to.
        XmlElement iq = new XmlElement(null, "iq");
        iq.setAttribute("from", gone);
        iq.setAttribute("type", "result");
        iq.addChild(Session.INFO_NS, "query").addChild(null, "identity").setAttribute("category", "gateway");
        new DiscoInfoCallback(RosterScreen.getInstance(), 0, gone, new int[] { 0 }).onPacket(iq);
        App.menu(39);
        RosterTest.shown(ChatGroup.transportsName, gone, true);
        RosterTest.focusRow(ChatGroup.transportsName, gone);
        App.key(App.FIRE);
        App.pick(App.text(758));
        App.waitFor("error dialog", () -> (App.popup() != null) && App.text(8).equals(App.popup().rightSoftLabel));
        assertEquals(App.text(719), ((LabelItem) App.popup().items.elementAt(0)).text);
        App.key(App.SOFT_RIGHT);
        assertNull(App.popup());
    }
}
