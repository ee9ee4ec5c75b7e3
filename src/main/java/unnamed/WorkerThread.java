package unnamed;

public final class WorkerThread extends Thread
{

    private final int index;
    private final int count;
    private final Display display;

    public WorkerThread(Display display, int index, int count)
    {
        this.display = display;
        this.index = index;
        this.count = count;
    }

    public final void run()
    {
        // beginWork is called before try, so endWork in finally runs only after a matching
        // beginWork.
        Display.beginWork();
        try
        {
            Display.handleRequest(display, index, count);
        }
        finally
        {
            Display.endWork();
        }
    }
}
