package msonar;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.LoginScreen;
import unnamed.Config;
import unnamed.Display;
import unnamed.IdleTimer;
import unnamed.RosterScreen;
import unnamed.Session;
import unnamed.Settings;
import unnamed.StringTable;
import unnamed.UpdateCheckTask;

/**
 * The MIDlet: builds the canvas, shows the login screen and starts the update check.
 */
public class SMidlet extends MIDlet
{
    public static SMidlet instance = null;

    private boolean started = false;

    public SMidlet()
    {
        instance = this;
    }

    protected void startApp() throws MIDletStateChangeException
    {
        if (started)
        {
            // Resumed: back to the canvas with a full repaint.
            Display.setCurrent(null);
            Display d = Display.getInstance();
            if (d.current() != null)
            {
                d.current().setActive(true);
                d.repaintScreen(d.current());
            }
            return;
        }
        started = true;
        Config.getInstance();
        Display.init(this);
        LoginScreen login = LoginScreen.getInstance();
        Display.getInstance().show(login, true);
        // The roster measures with a registered screen's graphics, so it is built after login.
        Session.getInstance().setListener(RosterScreen.getInstance());
        // Puts the theme's soft-key labels in the current language too.
        StringTable.getInstance().reload();
        login.refresh();
        new Thread(new UpdateCheckTask(login)).start();
    }

    protected void pauseApp()
    {
    }

    protected void destroyApp(boolean unconditional) throws MIDletStateChangeException
    {
        try
        {
            Settings.getInstance().save();
        }
        catch (Throwable t)
        {
        }
        try
        {
            IdleTimer.getInstance().stop();
            if (RosterScreen.isConnected())
                Session.getInstance().setState(5, null);
        }
        catch (Throwable t)
        {
        }
    }

    /** Opens url with the platform (browser); false if that is not possible. */
    public boolean openUrl(String url)
    {
        if (url == null)
            return false;
        try
        {
            platformRequest(url);
            return true;
        }
        catch (ConnectionNotFoundException e)
        {
            return false;
        }
        catch (Throwable t)
        {
            return false;
        }
    }

    /** Saves, closes the connection, stops the timer and ends the MIDlet. */
    public static void exit()
    {
        SMidlet m = instance;
        if (m == null)
            return;
        try
        {
            m.destroyApp(true);
        }
        catch (Throwable t)
        {
        }
        Display.stopTimer();
        m.notifyDestroyed();
    }
}
