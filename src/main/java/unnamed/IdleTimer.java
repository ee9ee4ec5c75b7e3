package unnamed;

import java.util.TimerTask;

/**
 * Keeps the connection alive: while connected, PollTask's keep-alive iq is sent every
 * Settings.timeout seconds on the shared timer (0 = off).
 */
public final class IdleTimer
{
    private static IdleTimer instance = null;

    private TimerTask task = null;

    private IdleTimer()
    {
    }

    public static synchronized IdleTimer getInstance()
    {
        if (instance == null)
            instance = new IdleTimer();
        return instance;
    }

    /** Cancels the pending keep-alive and, while connected, schedules it anew. */
    public synchronized void restart()
    {
        stop();
        int seconds = Settings.getInstance().timeout;
        if ((seconds <= 0) || !RosterScreen.isConnected())
            return;
        BaseConnection conn = Session.getInstance().getConnection();
        if (conn == null)
            return;
        final PollTask poll = new PollTask(conn);
        task = new TimerTask()
        {
            public void run()
            {
                // A failed send must not end the shared timer thread.
                try
                {
                    poll.run();
                }
                catch (Throwable t)
                {
                }
            }
        };
        long period = seconds * 1000L;
        Display.getTimer().schedule(task, period, period);
    }

    /** Cancels the keep-alive (on logout or a lost connection). */
    public synchronized void stop()
    {
        if (task != null)
            task.cancel();
        task = null;
    }
}
