package unnamed;

import java.util.TimerTask;

public final class ConnectTask extends TimerTask
{

    private final BaseConnection task;

    public ConnectTask(BaseConnection task)
    {
        this.task = task;
    }

    /**
     * Runs BaseConnection.start on the timer thread. The finally block pairs endWork with beginWork,
     * and exceptions are dropped.
     */
    public final void run()
    {
        try
        {
            Display.beginWork();
            BaseConnection.start(task);
        }
        catch(Exception e) { }
        finally
        {
            Display.endWork();
        }
    }
}
