/*
 * Timer task that flushes its Poller on each run, then notifies the poller's listener if one is
 * set.
 */
package unnamed;

import java.util.TimerTask;

public final class PeriodicFlushTask
    extends TimerTask
{
    private final Poller owner;

    public PeriodicFlushTask(Poller poller)
    {
        this.owner = poller;
    }

    public final void run()
    {
        Poller.flush(this.owner);
        if (this.owner.listener != null) this.owner.listener.onFlush();
    }
}
