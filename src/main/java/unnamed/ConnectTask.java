package unnamed;

import java.util.TimerTask;

public final class ConnectTask extends TimerTask
{

    private final BaseConnection connection;

    public ConnectTask(BaseConnection connection)
    {
        this.connection = connection;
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
            BaseConnection.start(connection);
        }
        catch(Exception e) { }
        finally
        {
            Display.endWork();
        }
    }
}
