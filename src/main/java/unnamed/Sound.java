package unnamed;

import javax.microedition.media.Manager;

import msonar.SMidlet;

/**
 * New-message notification: a beep and a vibration.
 */
public final class Sound
{
    private static Sound instance = null;

    private Sound()
    {
    }

    public static synchronized Sound getInstance()
    {
        if (instance == null)
            instance = new Sound();
        return instance;
    }

    /** Plays a tone of ms milliseconds; silently does nothing without audio. */
    public static void beep(int ms)
    {
        try
        {
            Manager.playTone(72, ms, 80);
        }
        catch (Throwable t)
        {
        }
    }

    public void buzz()
    {
        try
        {
            javax.microedition.lcdui.Display.getDisplay(SMidlet.instance).vibrate(300);
        }
        catch (Throwable t)
        {
        }
    }
}
