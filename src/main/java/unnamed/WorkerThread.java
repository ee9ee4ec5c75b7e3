/*
 * Thread that passes one key code and its repeat value to Display.handleRequest, bracketed by
 * beginWork and endWork. The finally block makes endWork run even when the request throws.
 */
package unnamed;

public final class WorkerThread extends Thread
{

    private final int keyCode;
    private final int repeat;
    private final Display display;

    public WorkerThread(Display display, int keyCode, int repeat)
    {
        this.display = display;
        this.keyCode = keyCode;
        this.repeat = repeat;
    }

    public final void run()
    {
        Display.beginWork();
        try
        {
            Display.handleRequest(display, keyCode, repeat);
        }
        finally
        {
            Display.endWork();
        }
    }
}
