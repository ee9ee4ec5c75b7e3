package unnamed;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

/**
 * The application canvas and screen manager. It holds the registered MenuScreens, shows one of
 * them at a time, and offers the static UI helpers: the re-entrant UI lock, the shared timer,
 * image loading, native displayables, alerts and the key worker bookkeeping.
 */
public final class Display extends GameCanvas
{
    /** Usable canvas height in full-screen mode. */
    public int height;
    /** Title-bar icons; never null and of the same size. */
    public Image leftIconImage;
    public Image rightIconImage;
    /** True on a device with a full keyboard (multi-tap search is then off). */
    public boolean qwertyKeyboard = false;
    /** Registered screens, in LEFT/RIGHT order. */
    public Vector screens = new Vector();

    private MenuScreen current = null;

    private static Display instance = null;
    private static MIDlet midlet = null;
    private static Timer timer = null;

    private static final Object lockObject = new Object();
    private static Thread lockOwner = null;
    private static int lockDepth = 0;
    private static int busy = 0;

    private Display()
    {
        super(false);
        setFullScreenMode(true);
        height = getHeight();
        leftIconImage = loadImage("/icon.png");
        if (leftIconImage == null)
            leftIconImage = Image.createImage(16, 16);
        rightIconImage = leftIconImage;
        String kb = null;
        try
        {
            kb = System.getProperty("com.nokia.keyboard.type");
        }
        catch (Throwable t)
        {
        }
        qwertyKeyboard = (kb != null) && kb.equals("FullKeyboard");
    }

    /**
     * Stores the MIDlet, builds the canvas and makes it the current lcdui displayable. Starts the
     * tick that drives MenuScreen.onTick.
     */
    public static void init(MIDlet m)
    {
        midlet = m;
        getInstance();
        setCurrent(null);
        getTimer().schedule(new TimerTask()
        {
            public void run()
            {
                Display d = instance;
                if ((d == null) || (d.current == null))
                    return;
                lock();
                try
                {
                    if (d.current != null)
                        d.current.onTick();
                }
                catch (Throwable t)
                {
                }
                finally
                {
                    unlock();
                }
            }
        }, 500L, 500L);
    }

    public static Display getInstance()
    {
        if (instance == null)
            instance = new Display();
        return instance;
    }

    public static MIDlet getMidlet()
    {
        return midlet;
    }

    /** The screen on the canvas, or null. */
    public MenuScreen current()
    {
        return current;
    }

    /**
     * Shows s on the canvas; with register it also joins the LEFT/RIGHT ring of screens.
     */
    public void show(MenuScreen s, boolean register)
    {
        if (s == null)
            return;
        lock();
        try
        {
            if (register && !screens.contains(s))
                screens.addElement(s);
            if (s.graphics == null)
                s.graphics = getGraphics();
            if (s != current)
            {
                MenuScreen old = current;
                if (old != null)
                    old.onExit();
                current = s;
            }
            s.setActive(true);
            s.onEnter();
            repaintScreen(s);
        }
        finally
        {
            unlock();
        }
    }

    /** Shows s; closing s later returns to back. */
    public void showWith(MenuScreen s, boolean register, MenuScreen back)
    {
        if (s == null)
            return;
        lock();
        try
        {
            if (back != s)
                s.parent = back;
            show(s, register);
        }
        finally
        {
            unlock();
        }
    }

    public void showAt(int i)
    {
        lock();
        try
        {
            if ((i >= 0) && (i < screens.size()))
                show((MenuScreen) screens.elementAt(i), false);
        }
        finally
        {
            unlock();
        }
    }

    /**
     * Unregisters s. If it is on the canvas, its parent is shown, else the last registered
     * screen, else the roster.
     */
    public void close(MenuScreen s)
    {
        if (s == null)
            return;
        lock();
        try
        {
            screens.removeElement(s);
            MenuScreen back = s.parent;
            s.parent = null;
            if (s == current)
            {
                MenuScreen next;
                if ((back != null) && (back != s))
                    next = back;
                else if (screens.size() > 0)
                    next = (MenuScreen) screens.lastElement();
                else
                    next = RosterScreen.getInstance();
                show(next, true);
            }
        }
        finally
        {
            unlock();
        }
    }

    /** Unregisters s and shows target (like close when target is null or s). */
    public void closeTo(MenuScreen s, MenuScreen target)
    {
        if ((target == null) || (target == s))
        {
            close(s);
            return;
        }
        lock();
        try
        {
            screens.removeElement(s);
            s.parent = null;
            show(target, true);
        }
        finally
        {
            unlock();
        }
    }

    /** Puts neu in old's place in the ring and on the canvas. */
    public void replaceScreen(MenuScreen old, MenuScreen neu)
    {
        if (neu == null)
            return;
        lock();
        try
        {
            screens.removeElement(neu);
            int i = screens.indexOf(old);
            if (i >= 0)
                screens.setElementAt(neu, i);
            else
                screens.addElement(neu);
            if (old != null)
            {
                if (old.parent != neu)
                    neu.parent = old.parent;
                old.parent = null;
            }
            if ((old == current) || (current == null))
                show(neu, false);
        }
        finally
        {
            unlock();
        }
    }

    /**
     * Paints s into the canvas buffer if it is the current screen and presents the frame with
     * repaint() (never flushGraphics, which waits for the event thread).
     */
    public void repaintScreen(MenuScreen s)
    {
        if ((s == null) || (s != current))
            return;
        lock();
        try
        {
            Graphics g = getGraphics();
            g.translate(-g.getTranslateX(), -g.getTranslateY());
            g.setClip(0, 0, getWidth(), height);
            if (s.paintScreen(g))
                repaint();
        }
        finally
        {
            unlock();
        }
    }

    protected void keyPressed(int keyCode)
    {
        new WorkerThread(this, keyCode, 0).start();
    }

    protected void keyRepeated(int keyCode)
    {
        new WorkerThread(this, keyCode, 1).start();
    }

    protected void showNotify()
    {
        height = getHeight();
        refreshLater(getWidth(), height);
    }

    protected void sizeChanged(int w, int h)
    {
        height = h;
        refreshLater(w, h);
    }

    /** Full repaint of the current screen, off the event thread. */
    private void refreshLater(final int w, final int h)
    {
        getTimer().schedule(new TimerTask()
        {
            public void run()
            {
                lock();
                try
                {
                    MenuScreen s = current;
                    if (s != null)
                    {
                        if (s.graphics != null)
                            s.invalidateSize(w, h);
                        s.setActive(true);
                        repaintScreen(s);
                    }
                }
                catch (Throwable t)
                {
                }
                finally
                {
                    unlock();
                }
            }
        }, 0L);
    }

    /** Takes the re-entrant UI lock. */
    public static void lock()
    {
        Thread me = Thread.currentThread();
        synchronized (lockObject)
        {
            while ((lockOwner != null) && (lockOwner != me))
            {
                try
                {
                    lockObject.wait();
                }
                catch (InterruptedException e)
                {
                }
            }
            lockOwner = me;
            lockDepth++;
        }
    }

    public static void unlock()
    {
        synchronized (lockObject)
        {
            if (lockOwner != Thread.currentThread())
                return;
            lockDepth--;
            if (lockDepth <= 0)
            {
                lockDepth = 0;
                lockOwner = null;
                lockObject.notifyAll();
            }
        }
    }

    /** The one shared timer. */
    public static synchronized Timer getTimer()
    {
        if (timer == null)
            timer = new Timer();
        return timer;
    }

    /** Cancels the shared timer (on exit). */
    public static synchronized void stopTimer()
    {
        if (timer != null)
            timer.cancel();
        timer = null;
    }

    /** The image, or null when it cannot be loaded. */
    public static Image loadImage(String path)
    {
        try
        {
            return Image.createImage(path);
        }
        catch (Throwable t)
        {
            return null;
        }
    }

    /** Shows a native displayable; null returns to the canvas. */
    public static void setCurrent(Displayable d)
    {
        if (midlet == null)
            return;
        javax.microedition.lcdui.Display.getDisplay(midlet).setCurrent(d != null ? d : (Displayable) getInstance());
    }

    /** A message dialog on the current screen with one dismiss key. */
    public static void showAlert(AlertType type, String title, String text)
    {
        showAlert(type, title, text, "", StringTable.getInstance().getString(8), 17);
    }

    /**
     * A message dialog on the current screen with two soft-key labels. The screen interprets the
     * keys itself; either soft key or FIRE closes the dialog.
     */
    public static void showAlert(AlertType type, String title, String text, String leftLabel, String rightLabel, int align)
    {
        try
        {
            if ((type != null) && (midlet != null) && Settings.getInstance().alertEnabled)
                type.playSound(javax.microedition.lcdui.Display.getDisplay(midlet));
        }
        catch (Throwable t)
        {
        }
        Display d = getInstance();
        lock();
        try
        {
            MenuScreen s = d.current;
            if (s == null)
            {
                if (midlet != null)
                {
                    Alert alert = new Alert(title, text, null, type);
                    alert.setTimeout(Alert.FOREVER);
                    javax.microedition.lcdui.Display.getDisplay(midlet).setCurrent(alert, d);
                }
                return;
            }
            int w = d.getWidth();
            LabelItem item = new LabelItem(text != null ? text : "");
            item.alignment = align;
            Form form = Dialogs.create(title != null ? title : "", 10, 40, w - 20, item);
            item.selectable = true;
            form.focusItem(item);
            form.leftSoftLabel = (leftLabel != null) ? leftLabel : "";
            form.rightSoftLabel = (rightLabel != null) ? rightLabel : "";
            s.addPopup(form);
        }
        finally
        {
            unlock();
        }
    }

    public static void beginWork()
    {
        synchronized (lockObject)
        {
            busy++;
        }
    }

    public static void endWork()
    {
        synchronized (lockObject)
        {
            if (busy > 0)
                busy--;
        }
    }

    public static boolean isBusy()
    {
        return busy > 0;
    }

    /**
     * Runs one key event (repeat 0 = press, else repeat) on the current screen under the lock.
     */
    public static void handleRequest(Display d, int keyCode, int repeat)
    {
        lock();
        try
        {
            MenuScreen s = d.current;
            if (s != null)
            {
                if (repeat == 0)
                    s.handleKey(keyCode);
                else
                    s.onKeyRepeat(keyCode);
            }
        }
        catch (Throwable t)
        {
        }
        finally
        {
            unlock();
        }
    }
}
