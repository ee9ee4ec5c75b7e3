package unnamed;

import javax.microedition.lcdui.AlertType;

/**
 * Shows an alert on the current screen from its own thread, so RosterScreen.showAlert can be
 * called from the network thread or a resource loader.
 */
public final class AlertThread extends Thread
{
    private final RosterScreen owner;
    private final AlertType type;
    private final String title;
    private final String message;

    /** reference is not used (callers pass null). */
    public AlertThread(RosterScreen owner, Object reference, AlertType type, String title, String message)
    {
        this.owner = owner;
        this.type = type;
        this.title = title;
        this.message = message;
    }

    public void run()
    {
        Display.lock();
        try
        {
            Display.showAlert(type, title, message);
            if (owner != null)
                owner.requestRepaint();
        }
        catch (Exception e)
        {
        }
        finally
        {
            Display.unlock();
        }
    }
}
