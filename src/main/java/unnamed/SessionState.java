/*
 * Holds the state of one BOSH session and builds the body elements sent to the connection manager.
 * createBody builds the session creation request. update then takes the sid and granted limits
 * from the reply, and wrap encloses each later payload. Both builders draw request ids from
 * nextRid, so every body carries a distinct, increasing rid. restartPending and terminatePending
 * are one-shot flags that wrap consumes on the next body it builds.
 */
package unnamed;

/**
 * One BOSH (XEP-0124/0206) session: sid, request ids and the limits the server granted.
 */
public final class SessionState
{
    public static final String BOSH_NS = "http://jabber.org/protocol/httpbind";
    public static String path = "/http-bind";

    public String sid;
    /**
     * The rid the next body will carry. nextRid returns it and then adds one, so starting at 100
     * the bodies carry 100, 101, 102 and so on.
     */
    public long rid;
    /**
     * Defaults used until update reads the server's values; wait and hold are also sent in the
     * creation request.
     */
    public int wait = 60;
    public int hold = 1;
    public int requests = 2;
    public int polling;
    public int inactivity;
    /** Set by restart(); the next body carries xmpp:restart. */
    public boolean restartPending;
    /** Set by close(); the next body carries type='terminate'. */
    public boolean terminatePending;
    public boolean terminated;

    public SessionState(long firstRid)
    {
        this.rid = firstRid;
    }

    public synchronized long nextRid()
    {
        return this.rid++;
    }

    /**
     * Keeps dflt when the attribute is absent or not a number, so a reply with hold='x' leaves
     * hold unchanged.
     */
    private static int intAttr(XmlElement body, String name, int dflt)
    {
        try
        {
            String v = body.getAttribute(name);
            return v == null ? dflt : Integer.parseInt(v);
        }
        catch (NumberFormatException e)
        {
            return dflt;
        }
    }

    /** Takes sid and the limits from a session creation response. */
    public void update(XmlElement body)
    {
        // A reply without a sid keeps the current one, and each limit below likewise keeps its
        // value when its attribute is absent.
        if (body.getAttribute("sid") != null)
        {
            this.sid = body.getAttribute("sid");
        }
        this.wait = intAttr(body, "wait", this.wait);
        this.hold = intAttr(body, "hold", this.hold);
        this.requests = intAttr(body, "requests", this.requests);
        this.polling = intAttr(body, "polling", this.polling);
        this.inactivity = intAttr(body, "inactivity", this.inactivity);
    }

    /** The session creation request. */
    public String createBody(String domain, String route)
    {
        XmlElement body = new XmlElement(BOSH_NS, "body");
        // Goes through nextRid, so the creation request consumes the first rid.
        body.setAttribute("rid", String.valueOf(nextRid()));
        body.setAttribute("to", domain);
        if (route != null)
        {
            body.setAttribute("route", route);
        }
        body.setAttribute("content", "text/xml; charset=utf-8");
        body.setAttribute("wait", String.valueOf(this.wait));
        body.setAttribute("hold", String.valueOf(this.hold));
        body.setAttribute("ver", "1.6");
        body.setAttribute("xml:lang", "en");
        body.setAttribute("xmpp:version", "1.0");
        body.setAttribute("xmlns:xmpp", "urn:xmpp:xbosh");
        return body.toXml();
    }

    /** A request body around payload, with the next rid and any pending restart or terminate. */
    public synchronized String wrap(String payload, String domain)
    {
        StringBuffer sb = new StringBuffer("<body xmlns='").append(BOSH_NS).append("' rid='").append(nextRid())
                .append("' sid='").append(this.sid).append('\'');
        // Each flag is cleared as it is used, so it affects only one body; terminate also marks
        // the session as terminated.
        if (this.restartPending)
        {
            this.restartPending = false;
            sb.append(" to='").append(domain).append("' xml:lang='en' xmpp:restart='true' xmlns:xmpp='urn:xmpp:xbosh'");
        }
        if (this.terminatePending)
        {
            this.terminatePending = false;
            this.terminated = true;
            sb.append(" type='terminate'");
        }
        // A null or empty payload gives a self-closing body element.
        if (payload == null || payload.length() == 0)
        {
            return sb.append("/>").toString();
        }
        return sb.append('>').append(payload).append("</body>").toString();
    }
}
