/*
 * Runs the HTTP long-poll transport of one XmppConnection on up to two threads that lock on the
 * connection's outgoing queue. The primary thread opens the connection's socket and posts the
 * session-creation body. It then loops: under the lock it drains the queue into one body and posts
 * it, and outside the lock it reads and delivers the reply. While that request is held and work is
 * queued, flush() starts or wakes a secondary thread on its own socket that runs the same
 * post-and-read cycle. A failure on either socket ends the primary loop, and finish() then stops
 * and closes both.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;

/**
 * Does the BOSH I/O of one XmppConnection. The primary thread keeps one request pending on the
 * connection's socket (long poll); while it is held, a secondary thread with its own socket sends
 * whatever is queued, so outgoing stanzas never wait for the held request.
 */
public final class ReaderThread extends Thread
{
    private final XmppConnection conn;
    /**
     * Null on the primary thread; on a secondary it is the owning thread, whose inFlight flag
     * decides when the secondary may send.
     */
    private final ReaderThread primary;
    /**
     * Created lazily by flush() and only read or set while holding lock.
     */
    private ReaderThread secondary;
    /**
     * The connection's outQueue; both threads hold it to drain, post, change inFlight and wait, so
     * bodies leave in drain order.
     */
    private final Object lock;
    private final String host;
    private final int port;
    private final String domain;

    private SocketConnection socket;
    private InputStream in;
    /**
     * countedOut is the part of out.count already reported to Session.addTraffic.
     */
    private CountingOutputStream out;
    private HttpMessage http;
    private int countedOut;
    /**
     * True from post() until receive() has read the reply; the secondary sends only while the
     * primary's flag is true.
     */
    private boolean inFlight;
    /**
     * Volatile because finish() and shutdown() clear it from other threads.
     */
    private volatile boolean running = true;

    public ReaderThread(XmppConnection conn)
    {
        this(conn, null);
        // Only the public constructor registers the thread as the connection's worker, so flush(),
        // restart() and shutdown() reach the primary.
        conn.worker = this;
    }

    private ReaderThread(XmppConnection conn, ReaderThread primary)
    {
        this.conn = conn;
        this.primary = primary;
        this.lock = conn.outQueue;
        this.host = XmppConnection.getHost(conn);
        this.port = XmppConnection.getPort(conn);
        this.domain = XmppConnection.getServiceName(conn);
    }

    private SessionState session()
    {
        return XmppConnection.getSession(this.conn);
    }

    private boolean hasWork()
    {
        SessionState s = session();
        return this.conn.hasPending() || s.restartPending || s.terminatePending;
    }

    private void open() throws IOException
    {
        this.socket = (SocketConnection) Connector.open("socket://" + this.host + ":" + this.port);
        this.in = this.socket.openInputStream();
        this.out = new CountingOutputStream(this.socket.openOutputStream());
        this.countedOut = 0;
        // Only the primary publishes its socket and streams to the connection and reuses the
        // connection's buffer; a secondary gets its own HttpMessage so two concurrent requests
        // never share one.
        if (this.primary == null)
        {
            XmppConnection.setSocket(this.conn, this.socket);
            XmppConnection.setInput(this.conn, this.in);
            XmppConnection.setOutput(this.conn, this.out);
            this.http = XmppConnection.getBuffer(this.conn);
        }
        else
        {
            this.http = new HttpMessage();
        }
    }

    /**
     * Each close is tried on its own and errors are ignored. Closing from another thread makes a
     * read blocked on this socket fail. The null socket tells runSecondary to reopen before its
     * next send.
     */
    private void closeSocket()
    {
        try
        {
            if (this.in != null) this.in.close();
        }
        catch (IOException e)
        {
        }
        try
        {
            if (this.out != null) this.out.close();
        }
        catch (IOException e)
        {
        }
        try
        {
            if (this.socket != null) this.socket.close();
        }
        catch (IOException e)
        {
        }
        this.socket = null;
    }

    /** POSTs xml; the caller holds lock, so request ids go out in order. */
    private void post(String xml) throws IOException
    {
        byte[] data = xml.getBytes("UTF-8");
        this.http.sendRequest(this.out, this.host, SessionState.path, data, 0, data.length);
        // Reports only the bytes written since the last post; if out.count went from 900 to 1200,
        // 300 sent bytes are added and countedOut becomes 1200.
        Session.addTraffic(this.out.count - this.countedOut, 0);
        this.countedOut = this.out.count;
        this.inFlight = true;
        // notifyAll needs the monitor, hence the caller holds lock; it wakes a secondary waiting
        // for the primary's inFlight.
        this.lock.notifyAll();
    }

    /** Reads one reply and parses its body element. */
    private XmlElement receive() throws Exception
    {
        // Blocks until the reply arrives; inFlight is cleared under lock before the null check, so
        // waiters never see a stale held request.
        byte[] data = this.http.readResponse(this.in);
        synchronized (this.lock)
        {
            this.inFlight = false;
        }
        if (data == null)
        {
            throw new IOException("connection closed by server");
        }
        Session.addTraffic(0, data.length);
        KXmlParser parser = new KXmlParser();
        // Namespace processing is on so stanzas carry the namespace that Session compares against.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        parser.setInput(new ByteArrayInputStream(data), "UTF-8");
        return NodeReader.parseTree(parser);
    }

    /** Hands the body's children to the listener; returns false for a terminate body. */
    private boolean deliver(XmlElement body) throws IOException
    {
        ConnectionListener listener = this.conn.getListener();
        // Holding the connection keeps delivery one stanza at a time across both threads; the loop
        // stops early once the connection is closed, and a throwing listener does not stop later
        // stanzas.
        synchronized (this.conn)
        {
            XmlElement[] children = body.getChildren();
            for (int i = 0; i < children.length && !this.conn.closed; i++)
            {
                try
                {
                    listener.onStanza(children[i]);
                }
                catch (Throwable t)
                {
                }
            }
        }
        if ("terminate".equals(body.getAttribute("type")))
        {
            // A terminate after our own terminate or close ends the loop quietly; any other
            // terminate becomes an IOException whose message becomes the close reason.
            if (session().terminated || this.conn.closed)
            {
                return false;
            }
            String condition = body.getAttribute("condition");
            throw new IOException(condition == null ? "terminated" : condition);
        }
        return true;
    }

    public void run()
    {
        if (this.primary != null)
        {
            runSecondary();
            return;
        }
        String reason = null;
        try
        {
            XmppConnection.setState(this.conn, new ConnectionState());
            open();
            // Masking keeps the low 30 bits of a random int, so the first request id lies in
            // 1..1073741824; nextInt() of -1 gives 1073741824, and 0 gives 1.
            long firstRid = (new EntropyRandom().nextInt() & 0x3FFFFFFF) + 1;
            SessionState s = XmppConnection.setSession(this.conn, new SessionState(firstRid));
            synchronized (this.lock)
            {
                post(s.createBody(this.domain, null));
            }
            XmlElement body = receive();
            // A reply without sid means no session was created; its condition attribute, if any,
            // becomes the reason.
            if (body.getAttribute("sid") == null)
            {
                String condition = body.getAttribute("condition");
                throw new IOException(condition == null ? "no BOSH session" : condition);
            }
            s.update(body);
            // Called before the first body's stanzas are delivered, so the listener knows the
            // server was reached before it sees any stanza.
            this.conn.getListener().onConnectionOpened();
            boolean go = deliver(body);
            while (go && this.running && !s.terminated)
            {
                synchronized (this.lock)
                {
                    // The primary posts even with an empty queue: this is the long-poll request
                    // that the server holds until it has something to send.
                    post(s.wrap(this.conn.drain(), this.domain));
                }
                go = deliver(receive());
            }
        }
        catch (Throwable e)
        {
            reason = e.getMessage() == null ? e.toString() : e.getMessage();
        }
        // Reached on every exit, normal or failed, with reason null only when the loop ended
        // without an exception.
        finish(reason);
    }

    private void finish(String reason)
    {
        this.running = false;
        synchronized (this.lock)
        {
            // Clearing the secondary's flag and notifying under lock wakes a waiting secondary so
            // it leaves its wait loop; closing its socket below makes a pending read fail.
            if (this.secondary != null)
            {
                this.secondary.running = false;
            }
            this.lock.notifyAll();
        }
        if (this.secondary != null)
        {
            this.secondary.closeSocket();
        }
        closeSocket();
        this.conn.cleanup();
        // The closed flag makes onConnectionClosed fire at most once, and not at all if the
        // connection was closed elsewhere first.
        if (!this.conn.closed)
        {
            this.conn.closed = true;
            this.conn.getListener().onConnectionClosed(reason);
        }
    }

    private void runSecondary()
    {
        try
        {
            while (true)
            {
                synchronized (this.lock)
                {
                    // The loop also absorbs spurious wakeups; post, flush and finish are the
                    // notifiers.
                    while (this.running && !(this.primary.inFlight && hasWork()))
                    {
                        this.lock.wait();
                    }
                    if (!this.running)
                    {
                        break;
                    }
                    // The socket is opened on first use and reopened after closeSocket().
                    if (this.socket == null)
                    {
                        open();
                    }
                    post(session().wrap(this.conn.drain(), this.domain));
                }
                // Reading outside the lock lets the primary drain and post while this reply is
                // pending; a false result means the session was terminated.
                if (!deliver(receive()))
                {
                    break;
                }
            }
        }
        catch (Throwable e)
        {
            // If running is still true, the error did not come from finish(). Closing the
            // primary's socket makes its pending read fail, so finish() runs and reports.
            if (this.running)
            {
                // The primary reports the loss once its own socket is closed under it.
                this.primary.closeSocket();
            }
        }
        closeSocket();
    }

    /** Sends queued data at once through the secondary channel when the primary is held. */
    public void flush()
    {
        synchronized (this.lock)
        {
            SessionState s = session();
            // Before a session id exists, or while no primary request is held, nothing is done;
            // the primary's own next post drains the queue.
            if (!this.running || s == null || s.sid == null || !this.inFlight)
            {
                return;
            }
            if (this.secondary == null)
            {
                // The secondary is created only once; later flushes just wake it with notifyAll.
                this.secondary = new ReaderThread(this.conn, this);
                this.secondary.start();
            }
            this.lock.notifyAll();
        }
    }

    /** The next request restarts the XMPP stream. */
    public void restart()
    {
        SessionState s = session();
        if (s != null)
        {
            // When the primary is not held, flush() does nothing and the flag waits for the next
            // request.
            s.restartPending = true;
            flush();
        }
    }

    /** The next request terminates the BOSH session; both threads stop after it. */
    public void shutdown()
    {
        SessionState s = session();
        // With no BOSH session yet there is nothing to terminate. Stopping and closing the socket
        // makes the primary's pending open or read fail, so it goes to finish().
        if (s == null || s.sid == null)
        {
            this.running = false;
            closeSocket();
            return;
        }
        // With a session, the terminate flag counts as work in hasWork(), so a held primary lets
        // the secondary send it at once.
        s.terminatePending = true;
        flush();
    }
}
