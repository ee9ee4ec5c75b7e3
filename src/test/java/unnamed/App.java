package unnamed;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.microemu.app.Headless;

/**
 * Test harness: runs the MIDlet in MicroEmulator (headless, in this JVM, one start for all tests)
 * against the local ejabberd stand-in, and presses keys the way the canvas receives them.
 * The user pair comes from -Dtest.user / -Dtest.peer (default alice / bob, password name-secret).
 */
final class App
{
    static final int FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SOFT_LEFT = -6, SOFT_RIGHT = -7, CLEAR = -8;
    static final String USER = System.getProperty("test.user", "alice");
    static final String PEER = System.getProperty("test.peer", "bob");
    static final String DOMAIN = "localhost";
    static final String PEER_JID = PEER + "@" + DOMAIN;

    interface Check
    {
        boolean ok() throws Exception;
    }

    private static boolean started;

    /** Starts the MIDlet once and points it at the local server. */
    static synchronized void start() throws Exception
    {
        if (started)
            return;
        started = true;
        Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "msonar.SMidlet" });
        waitFor("login screen", new Check() { public boolean ok() { return current() instanceof LoginScreen; } });
        Config c = Config.getInstance();
        c.put("XMPP-Host", "127.0.0.1");
        c.put("XMPP-Port", "5280");
        c.put("XMPP-Domain", DOMAIN);
    }

    static MenuScreen current()
    {
        Display d = Display.getInstance();
        return d == null ? null : d.current();
    }

    static String text(int id)
    {
        return StringTable.getInstance().getString(id);
    }

    /** Presses a key on the canvas and waits until its worker is done. */
    static void key(int code) throws Exception
    {
        Display.getInstance().keyPressed(code);
        Thread.sleep(40);
        waitFor("key " + code, new Check() { public boolean ok() { return !Display.isBusy(); } });
    }

    static void keys(int code, int times) throws Exception
    {
        for (int i = 0; i < times; i++)
            key(code);
    }

    static void waitFor(String what, Check check) throws Exception
    {
        long end = System.currentTimeMillis() + 15000;
        while (true)
        {
            Display.lock();
            boolean ok;
            try
            {
                ok = check.ok();
            }
            finally
            {
                Display.unlock();
            }
            if (ok)
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(50);
        }
    }

    /** The top popup of the current screen, or null. */
    static Form popup()
    {
        MenuScreen s = current();
        if ((s != null) && (s.popups.size() > 0))
            return (Form) s.popups.lastElement();
        return ((s != null) && (s.popup != null) && s.popup.visible) ? s.popup : null;
    }

    /** Opens the screen's menu with the right soft key and picks the entry showing string id. */
    static void menu(int id) throws Exception
    {
        key(SOFT_RIGHT);
        pick(text(id));
    }

    /** Moves the focus in the open popup to the entry with this text and presses FIRE. */
    static void pick(String label) throws Exception
    {
        Form f = popup();
        if (f == null)
            throw new AssertionError("no popup open for " + label);
        for (int i = 0; i <= f.items.size(); i++)
        {
            Item focused = f.getFocused();
            if ((focused instanceof LabelItem) && label.equals(((LabelItem) focused).text))
            {
                key(FIRE);
                return;
            }
            key(DOWN);
        }
        throw new AssertionError("no entry " + label);
    }

    /** Logs in as the test user from the login screen and waits for the roster. */
    static void login() throws Exception
    {
        start();
        if (RosterScreen.isConnected())
            return;
        if (!(current() instanceof LoginScreen))
            Display.getInstance().show(LoginScreen.getInstance(), true);
        while (popup() != null)
            key(SOFT_RIGHT);
        LoginScreen login = LoginScreen.getInstance();
        login.userField.setText(USER);
        login.passwordField.setText(USER + "-secret");
        key(SOFT_LEFT);
        waitFor("roster", new Check() { public boolean ok() { return RosterScreen.isConnected() && (current() instanceof RosterScreen); } });
    }

    /** Runs ejabberdctl on the stand-in node (stubs/xmpp-server ctl ...) and returns its output. */
    static String ctl(String[] args) throws Exception
    {
        String[] cmd = new String[args.length + 2];
        cmd[0] = "stubs/xmpp-server";
        cmd[1] = "ctl";
        System.arraycopy(args, 0, cmd, 2, args.length);
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        StringBuffer out = new StringBuffer();
        BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), "UTF-8"));
        for (String line; (line = r.readLine()) != null;)
            out.append(line).append('\n');
        p.waitFor();
        return out.toString();
    }

    /** The peer sends a chat message to the test user. */
    static void peerSays(String body) throws Exception
    {
        ctl(new String[] { "send_message", "chat", PEER_JID, USER + "@" + DOMAIN, "", body });
    }

    /** The peer's presence as seen by the test user ("unavailable" = offline). */
    static void peerPresence(String stanza) throws Exception
    {
        ctl(new String[] { "send_stanza", PEER_JID + "/phone", USER + "@" + DOMAIN, stanza });
    }

    /** start() with the app properties (MIDlet-Version, Update-URL, ...) of a JAD file, as MicroEmulator reads them. */
    static synchronized void start(String jad) throws Exception
    {
        if (started)
            return;
        started = true;
        Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "msonar.SMidlet", "--propertiesjad", jad });
        waitFor("login screen", new Check() { public boolean ok() { return current() instanceof LoginScreen; } });
        Config c = Config.getInstance();
        c.put("XMPP-Host", "127.0.0.1");
        c.put("XMPP-Port", "5280");
        c.put("XMPP-Domain", DOMAIN);
    }

    /** The MIDlet's exit requests (notifyDestroyed) and platformRequest URLs seen since recordExits(). */
    static int exits;
    static final java.util.Vector urls = new java.util.Vector();

    /**
     * From now on MicroEmulator hands the MIDlet's notifyDestroyed and platformRequest calls to exits/urls
     * instead of acting on them, so the MIDlet stays up and one run can see several exits.
     */
    static void recordExits()
    {
        final org.microemu.MicroEmulator emu = org.microemu.MIDletBridge.getMicroEmulator();
        org.microemu.MIDletBridge.setMicroEmulator(new org.microemu.MicroEmulator()
        {
            public org.microemu.RecordStoreManager getRecordStoreManager() { return emu.getRecordStoreManager(); }
            public org.microemu.app.launcher.Launcher getLauncher() { return emu.getLauncher(); }
            public String getAppProperty(String key) { return emu.getAppProperty(key); }
            public java.io.InputStream getResourceAsStream(String name) { return emu.getResourceAsStream(name); }
            public int checkPermission(String permission) { return emu.checkPermission(permission); }
            public boolean platformRequest(String url) { urls.addElement(url); return false; }
            public void destroyMIDletContext(org.microemu.MIDletContext context) { }
            public void notifyDestroyed(org.microemu.MIDletContext context) { exits++; }
        });
    }

    /** The lcdui Displayable now shown: a native screen (TextBox, ChatBox, Alert) or the canvas. */
    static javax.microedition.lcdui.Displayable shown()
    {
        return javax.microedition.lcdui.Display.getDisplay(Display.getMidlet()).getCurrent();
    }

    /** Presses the command labelled label of the native screen now shown, through its CommandListener as the lcdui does, and waits until that screen is left. */
    static void command(String label) throws Exception
    {
        final javax.microedition.lcdui.Displayable d = shown();
        java.lang.reflect.Method commands = javax.microedition.lcdui.Displayable.class.getDeclaredMethod("getCommands");
        java.lang.reflect.Method listener = javax.microedition.lcdui.Displayable.class.getDeclaredMethod("getCommandListener");
        commands.setAccessible(true);
        listener.setAccessible(true);
        for (Object c : (java.util.Vector) commands.invoke(d))
            if (label.equals(((javax.microedition.lcdui.Command) c).getLabel()))
            {
                ((javax.microedition.lcdui.CommandListener) listener.invoke(d)).commandAction((javax.microedition.lcdui.Command) c, d);
                waitFor("leaving " + d, new Check() { public boolean ok() { return shown() != d; } });
                return;
            }
        throw new AssertionError("no command " + label + " on " + d);
    }
}
