package unnamed;

import java.util.TimerTask;

public final class ConnectTask extends TimerTask
{

    private final Connection task;

    public ConnectTask(Connection task)
    {
        this.task = task;
    }

    /**
     * Runs Connection.start on the timer thread. The finally block pairs endWork with beginWork,
     * and exceptions are dropped.
     */
    public final void run()
    {
        try
        {
            Display.beginWork();
            Connection.start(task);
        }
        catch(Exception e) { }
        finally
        {
            Display.endWork();
        }
    }
}
