/*
 * Timer task that, when it fires, asks the roster screen to refresh by calling onRosterUpdate with
 * no contact and -1.
 */
package unnamed;

import java.util.TimerTask;

public final class DelayedNavigateTask extends TimerTask
{

    private final RosterScreen screen;

    private DelayedNavigateTask(RosterScreen screen)
    {
        this.screen = screen;
    }

    public final void run()
    {
        screen.onRosterUpdate((Contact) null, -1);
    }

    /**
     * The ChatStateHandler argument is not used.
     */
    public DelayedNavigateTask(RosterScreen screen, ChatStateHandler handler)
    {
        this(screen);
    }
}
