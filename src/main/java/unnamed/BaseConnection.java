package unnamed;

import java.util.Vector;

/**
 * A connection to the chat server: queues outgoing XML for its ReaderThread and reports to a
 * ConnectionListener.
 */
public abstract class BaseConnection
{
    protected final ConnectionListener listener;
    /** Set by the ReaderThread's constructor. */
    public ReaderThread worker;
    public final Vector outQueue = new Vector();
    /** Set by close(); nothing more is reported to the listener afterwards. */
    public boolean closed;

    public BaseConnection(ConnectionListener listener)
    {
        this.listener = listener;
    }

    public abstract void startReader();

    public static void start(BaseConnection c)
    {
        c.startReader();
    }

    public ConnectionListener getListener()
    {
        return this.listener;
    }

    /** Queues xml and has the worker send it as soon as a request may go out. */
    public void send(String xml)
    {
        this.outQueue.addElement(xml);
        if (this.worker != null)
        {
            this.worker.flush();
        }
    }

    public boolean hasPending()
    {
        return this.outQueue.size() > 0;
    }

    /** Takes everything queued, concatenated. */
    public String drain()
    {
        synchronized (this.outQueue)
        {
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < this.outQueue.size(); i++)
            {
                sb.append((String) this.outQueue.elementAt(i));
            }
            this.outQueue.removeAllElements();
            return sb.toString();
        }
    }

    /** Restarts the XMPP stream (after SASL success). */
    public void restart()
    {
        if (this.worker != null)
        {
            this.worker.restart();
        }
    }

    /** Sends what is queued with a terminate and stops; the listener hears nothing more. */
    public void close()
    {
        this.closed = true;
        if (this.worker != null)
        {
            this.worker.shutdown();
        }
    }
}
