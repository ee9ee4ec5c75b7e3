/*
 * Runs one MIDlet session through ordered tests: start and language choice on the login screen,
 * login errors and login, logout, update checks, and last the exits. The tests depend on that
 * order: c_login leaves the user logged in for d_logout, and the exit counts are taken against
 * App.exits as it stands at the start of each test. Update-server stubs run as python3 processes
 * on free ports; each is recorded and destroyed after the class. Alerts are read back as
 * "|"-joined strings, and settings are read straight from the MIDlet's RMS store.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Start, language, log in, log out, update check and exit in one MIDlet run, the
 * way a user runs them: keys on the login and roster screens, the local ejabberd and update-server
 * stand-ins started by this test. The exits come last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartAccountTest
{
    /**
     * Every stub process started by updateServer is kept here so that stopServers can destroy it.
     */
    private static final List<Process> servers = new ArrayList<Process>();

    static int freePort() throws Exception
    {
        // Binding port 0 lets the system pick a port; getLocalPort after close still gives the
        // port it was bound to.
        ServerSocket free = new ServerSocket(0);
        free.close();
        return free.getLocalPort();
    }

    /** Starts stubs/update-server with args on a free port and returns its update URL. */
    static String updateServer(String... args) throws Exception
    {
        int port = freePort();
        List<String> cmd = new ArrayList<String>(Arrays.asList("python3", "stubs/update-server", "" + port));
        cmd.addAll(Arrays.asList(args));
        // The stub's output is thrown away.
        servers.add(new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(new File("/dev/null")).start());
        // Connects every 50 ms until the stub listens; after more than 100 failures, about five
        // seconds, the last error is rethrown.
        for (int i = 0; ; i++)
            try
            {
                new Socket("127.0.0.1", port).close();
                return "http://127.0.0.1:" + port + "/update";
            }
            catch (Exception e)
            {
                if (i > 100)
                    throw e;
                Thread.sleep(50);
            }
    }

    @AfterClass
    public static void stopServers()
    {
        for (Process p : servers)
            p.destroy();
    }

    static LabelItem row(int i)
    {
        return (LabelItem) App.current().items.elementAt(i);
    }

    /** The open alert as "title|text|left soft key|right soft key", or null. */
    static String alert()
    {
        Form f = App.popup();
        return f == null ? null : ((LabelItem) f.items.elementAt(0)).text + "|" + ((LabelItem) f.items.elementAt(1)).text + "|" + f.leftSoftLabel + "|" + f.rightSoftLabel;
    }

    /** The value the MIDlet keeps for key in its RMS record store "config". */
    static String stored(String key) throws Exception
    {
        // The store is opened with createIfNecessary false; each record holds two UTF strings, the
        // key and then its value, and the store is closed even on an early return.
        RecordStore rs = RecordStore.openRecordStore("config", false);
        try
        {
            for (RecordEnumeration e = rs.enumerateRecords(null, null, false); e.hasNextElement();)
            {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(e.nextRecord()));
                if (in.readUTF().equals(key))
                    return in.readUTF();
            }
            return null;
        }
        finally
        {
            rs.closeRecordStore();
        }
    }

    static void waitForAlert() throws Exception
    {
        App.waitFor("alert", () -> App.popup() != null);
    }

    @Test
    public void a_start() throws Exception
    {
        File jad = File.createTempFile("chat", ".jad");
        jad.deleteOnExit();
        FileOutputStream out = new FileOutputStream(jad);
        // The Update-URL points to a stub that reports 1.0.0 as the latest version, the same as
        // this JAD's, so no alert should open.
        out.write(("MIDlet-1: Chat for Facebook Pro, /icon.png, msonar.SMidlet\nMIDlet-Name: Chat for Facebook Pro\n"
                + "MIDlet-Vendor: msonar\nMIDlet-Version: 1.0.0\nUpdate-URL: " + updateServer("--latest", "1.0.0") + "\n").getBytes());
        out.close();
        App.start(jad.getPath());
        // From here on, exits are counted in App.exits; the e_updateCheck and f_exit tests check
        // that count.
        App.recordExits();
        LoginScreen login = LoginScreen.getInstance();
        // The version text ends with "..." while the update check is still running.
        App.waitFor("update check", () -> !login.versionItem.text.endsWith("..."));
        assertSame(login, App.current());
        assertEquals(AppStrings.appName, login.getTitle());
        assertEquals(App.text(806), row(0).text);
        assertSame(login.userField, row(1));
        assertEquals(App.text(807), row(2).text);
        assertSame(login.passwordField, row(3));
        assertEquals(App.text(808), login.languageMenu.titleItem.text);
        assertEquals("English", login.languageMenu.getSelectedLabel());
        assertEquals(App.text(809) + " 1.0.0", login.versionItem.text);
        assertEquals(App.text(5), login.leftLabel.text);
        assertEquals(App.text(72), login.rightLabel.text);
        assertNull("up to date: no alert", App.popup());
    }

    @Test
    public void b_language() throws Exception
    {
        LoginScreen login = LoginScreen.getInstance();
        // Moves down at most six times to reach the language menu.
        for (int i = 0; (i < 6) && (login.getFocused() != login.languageMenu); i++)
            App.key(App.DOWN);
        App.key(App.FIRE);
        assertSame(login.languageMenu.list, App.current());
        // DOWN then FIRE picks the next language, Russian, and the whole UI is relabelled, the
        // roster screen's logout item included.
        App.key(App.DOWN);
        App.key(App.FIRE);
        assertSame(login, App.current());
        assertEquals("Русский", login.languageMenu.getSelectedLabel());
        assertEquals("Имя пользователя", row(0).text);
        assertEquals("Язык", login.languageMenu.titleItem.text);
        assertEquals("Войти", login.leftLabel.text);
        assertEquals("Выход", login.rightLabel.text);
        assertEquals("Выйти из сети", RosterScreen.getInstance().logoutItem.text);
        // The chosen locale is saved to the config store.
        assertEquals("ru", stored(Config.LOCALE));
        // Back to English by type-ahead: 3, 3 = "e" leaves one entry; DOWN onto it, FIRE.
        App.key(App.FIRE);
        App.key(Canvas.KEY_NUM3);
        App.key(Canvas.KEY_NUM3);
        assertEquals(1, login.languageMenu.list.items.items.size());
        App.key(App.DOWN);
        App.key(App.FIRE);
        assertSame(login, App.current());
        assertEquals("English", login.languageMenu.getSelectedLabel());
        assertEquals("User name", row(0).text);
        assertEquals(App.text(743), RosterScreen.getInstance().logoutItem.text);
        assertEquals("en", stored(Config.LOCALE));
    }

    @Test
    public void b_typeAheadPick() throws Exception
    {
        // 2, 2 = "b" leaves "banana" alone; FIRE reports it by its place in the whole list.
        ListMenu menu = new ListMenu("t", false);
        menu.addItem("apple");
        menu.addItem("banana");
        menu.addItem("cherry");
        List<Integer> seen = new ArrayList<Integer>();
        // The listener records the selected index each time the choice changes.
        menu.changeListener = item -> seen.add(menu.selectedIndex);
        menu.show();
        App.key(Canvas.KEY_NUM2);
        App.key(Canvas.KEY_NUM2);
        App.key(App.DOWN);
        App.key(App.FIRE);
        assertSame(LoginScreen.getInstance(), App.current());
        assertEquals("banana", menu.getSelectedLabel());
        // The listener runs twice, and both times it reports 1, banana's index in the full list.
        assertEquals(Arrays.asList(1, 1), seen);
    }

    @Test
    public void c_login() throws Exception
    {
        LoginScreen login = LoginScreen.getInstance();
        // An empty user name gives alert 811, which has no left soft key, and no connection is
        // made.
        login.userField.setText("");
        login.passwordField.setText("x");
        App.key(App.SOFT_LEFT);
        waitForAlert();
        assertEquals(App.text(35) + "|" + App.text(811) + "||" + App.text(8), alert());
        assertNull("no connection", Session.getInstance().getConnection());
        App.key(App.SOFT_RIGHT);
        login.userField.setText(App.USER);
        // A wrong password gives an alert that starts with texts 262 and 263, and the screen stays
        // on login.
        login.passwordField.setText("wrong");
        App.key(App.SOFT_LEFT);
        waitForAlert();
        assertTrue(alert(), alert().startsWith(App.text(262) + "|" + App.text(263)));
        assertSame(login, App.current());
        assertFalse(RosterScreen.isConnected());
        App.key(App.SOFT_RIGHT);
        App.login();
        // The bound jid is the user's bare jid plus a resource.
        assertTrue(Session.getInstance().jid, Session.getInstance().jid.startsWith(App.USER + "@" + App.DOMAIN + "/"));
    }

    /** The peer's entry in the Active chats panel, null when it is not there. */
    static Contact activeChat()
    {
        // Active chats is the panel named text 735; its entries are keyed by Contact.
        CachedPanel p = (CachedPanel) ChatGroup.groups.get(App.text(735));
        if (p != null)
            for (Object c : p.entries.keySet())
                if (((Contact) c).jid.equals(App.PEER_JID))
                    return (Contact) c;
        return null;
    }

    @Test
    public void d_logout() throws Exception
    {
        App.peerPresence("<presence/>");
        // An unread message puts the peer into Active chats before the logout.
        App.peerSays("unread before logout");
        App.waitFor("active chat", () -> (activeChat() != null) && activeChat().hasUnread);
        App.menu(743);
        // Logout first asks for confirmation, with soft keys 9 and 10; the left key confirms.
        assertEquals(App.text(21) + "|" + App.text(22) + "|" + App.text(9) + "|" + App.text(10), alert());
        App.key(App.SOFT_LEFT);
        App.waitFor("login screen", () -> App.current() instanceof LoginScreen);
        assertFalse(RosterScreen.isConnected());
        assertNull(Session.getInstance().getConnection());
        // The unread state of the chat survives the logout.
        assertTrue("unread chat kept", (activeChat() != null) && activeChat().hasUnread);
    }

    /** Runs the update check on its own thread, as the MIDlet starts it, against url. */
    static String check(String url) throws Exception
    {
        Config.getInstance().put(Config.UPDATE_URL, url);
        // Joining the thread makes the check finish before the alert is read.
        Thread t = new Thread(new UpdateCheckTask(LoginScreen.getInstance()));
        t.start();
        t.join();
        return alert();
    }

    @Test
    public void e_updateCheck() throws Exception
    {
        int exits = App.exits;
        assertNull("up to date", check(updateServer("--latest", "1.0.0")));
        // A port with nothing listening gives alert 3, which has only a left soft key.
        assertEquals(App.text(35) + "|" + App.text(3) + "|" + App.text(6) + "|", check("http://127.0.0.1:" + freePort() + "/update"));
        App.key(App.SOFT_RIGHT);
        // A response the stub makes unreadable gives alert 7, which has only a right soft key.
        assertEquals(App.text(35) + "|" + App.text(7) + "||" + App.text(8), check(updateServer("--garbage")));
        App.key(App.SOFT_RIGHT);
        String optional = updateServer("--latest", "1.1.0", "--url", "http://127.0.0.1:9/chat-1.1.0.jad");
        assertEquals("Update available|Version 1.1.0 is available.|" + App.text(13) + "|" + App.text(79), check(optional));
        // On the optional update, the left key (13) closes the alert without exiting.
        App.key(App.SOFT_LEFT);
        assertNull(App.popup());
        assertEquals(exits, App.exits);
        check(optional);
        // The right key (79) opens the update link and exits.
        App.key(App.SOFT_RIGHT);
        assertEquals("Update opens the link and exits", exits + 1, App.exits);
        assertEquals("http://127.0.0.1:9/chat-1.1.0.jad", App.urls.lastElement());
        // A minimum version above 1.0.0 makes the update required; the left key (6) then quits
        // without opening a link, so only one URL is recorded.
        assertEquals("Update required|Version 1.0.0 is no longer supported. Please update to 2.0.0.|" + App.text(6) + "|" + App.text(79),
                check(updateServer("--latest", "2.0.0", "--minimum", "1.1.0")));
        App.key(App.SOFT_LEFT);
        assertEquals("Quit exits", exits + 2, App.exits);
        assertEquals(1, App.urls.size());
    }

    @Test
    public void f_exit() throws Exception
    {
        int exits = App.exits;
        // Closes any alert left open by e_updateCheck, so the next right key reaches the login
        // screen.
        while (App.popup() != null)
            App.key(App.SOFT_RIGHT);
        // The right soft key on the login screen is Exit.
        App.key(App.SOFT_RIGHT);
        assertEquals("Exit on the login screen", exits + 1, App.exits);
        App.login();
        // Menu entry 72 on the roster screen exits, and the session is logged out as well.
        App.menu(72);
        assertEquals("Exit on the roster menu", exits + 2, App.exits);
        assertFalse("exit logs out", RosterScreen.isConnected());
    }
}
