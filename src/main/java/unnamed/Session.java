/*
 * Drives one XMPP login at a time over an XmppConnection: login() builds the connection and
 * schedules its start, and the connection's callbacks arrive here. onStanza handles SASL and
 * stream features itself: DIGEST-MD5 authentication, a stream restart on success, then resource
 * bind, session request and roster get, each matched by its saved iq id in onPacket. The roster
 * reply marks the session online and sends the stored presence. Messages are stored on their
 * contact, own presence updates self, and other stanzas go to PacketRouter, with unclaimed get and
 * set iqs refused. Logout, login failure and connection loss all end in disconnected().
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.AlertType;

import org.bouncycastle.crypto.digests.MD5Digest;
import org.bouncycastle.util.Strings;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;

/**
 * The XMPP client: logs in over BOSH with SASL DIGEST-MD5, binds a resource, loads the roster,
 * keeps the own presence, stores incoming messages and routes every stanza to PacketRouter.
 * Its listener is the roster screen.
 */
public final class Session implements ConnectionListener, PacketListener
{
    public static final String INFO_NS = "http://jabber.org/protocol/disco#info";
    public static final String MUC_USER_NS = "http://jabber.org/protocol/muc#user";
    public static final String NICK_NAMESPACE = "http://jabber.org/protocol/nick";
    public static final String FORM_NAMESPACE = "jabber:x:data";
    public static final String FORM_ELEMENT = "x";
    public static final String CHATSTATES_NS = "http://jabber.org/protocol/chatstates";
    /** null: any element of CHATSTATES_NS (composing, paused, active, ...) */
    public static final String CHATSTATE_ELEMENT = null;
    public static final String REGISTER_NS = "jabber:iq:register";
    public static final String REMOVE_ELEMENT = "remove";
    public static final String ROSTERX_NS = "http://jabber.org/protocol/rosterx";
    public static final String ROSTER_NS = "jabber:iq:roster";
    private static final String STREAM_NS = "http://etherx.jabber.org/streams";
    private static final String SASL_NS = "urn:ietf:params:xml:ns:xmpp-sasl";
    private static final String BIND_NS = "urn:ietf:params:xml:ns:xmpp-bind";
    private static final String SESSION_NS = "urn:ietf:params:xml:ns:xmpp-session";
    private static final String STANZAS_NS = "urn:ietf:params:xml:ns:xmpp-stanzas";
    /**
     * Indexed by status code 0 to 4; code 0 has no show value.
     */
    private static final String[] SHOW = {null, "chat", "away", "xa", "dnd"};

    private static Session instance;
    /**
     * Static and guarded by the class lock through the synchronized methods, so totals add up
     * across logins and both transport threads.
     */
    private static int sentBytes;
    private static int receivedBytes;

    /** Own JID: bare before bind, full after. */
    public String jid;
    public Contact self;
    public final RosterStore roster = new RosterStore();
    /** JID substrings whose subscription requests are accepted. */
    public final Vector autoAcceptList = new Vector();
    public String resource = "mobile";
    /**
     * Starts at the offline code; the roster reply turns 5 into 0 when it sends the first
     * presence.
     */
    public int status = 5;
    public String statusText;

    /**
     * The local part of the JID, used as the DIGEST-MD5 username.
     */
    private String user;
    private String password;
    /**
     * Taken from the JID when it has one; it is the realm fallback and part of the digest-uri.
     */
    private String domain;
    private XmppConnection connection;
    private RosterScreen listener;
    private long lastActivity;
    /**
     * Picks how onFeatures reads a features element: before SASL success it looks for mechanisms,
     * after it looks for bind.
     */
    private boolean authenticated;
    /** The current connection got its BOSH session (the server was reached). */
    private boolean opened;
    private boolean online;
    /**
     * PacketRouter's registry is static, so the core handlers are added only on the first
     * connected() of the run; a new PresenceHandler would not match an earlier registration.
     */
    private boolean coreRegistered;
    /**
     * The ids of the bind, session and roster requests; onPacket tells the replies apart by
     * comparing against them.
     */
    private String bindId;
    private String sessionId;
    private String rosterId;

    private Session()
    {
    }

    public static synchronized Session getInstance()
    {
        if (instance == null)
        {
            instance = new Session();
        }
        return instance;
    }

    public static RosterScreen getListener(Session s)
    {
        return s.listener;
    }

    public void setListener(RosterScreen listener)
    {
        this.listener = listener;
    }

    public static void setLastActivity(Session s, long time)
    {
        s.lastActivity = time;
    }

    /** {bytes sent, bytes received} over all connections of this run. */
    public static synchronized int[] getTraffic()
    {
        return new int[]{sentBytes, receivedBytes};
    }

    public static synchronized void addTraffic(int sent, int received)
    {
        sentBytes += sent;
        receivedBytes += received;
    }

    /** The current connection, null when there is none. */
    public BaseConnection getConnection()
    {
        return this.connection;
    }

    public boolean isConnected()
    {
        return this.online && this.connection != null;
    }

    /**
     * Starts a login: user is a JID or a bare user name (then "@" + the configured domain is
     * added). Host, port, domain and BOSH path come from Config.
     */
    public void login(String user, String password)
    {
        XmppConnection old = this.connection;
        if (old != null)
        {
            this.connection = null;
            old.close();
        }
        this.domain = Config.getDomain();
        String bare = user.trim();
        if (bare.indexOf('@') < 0)
        {
            bare = bare + "@" + this.domain;
        }
        else
        {
            this.domain = Contact.domainOf(bare);
        }
        bare = Contact.normalizeJid(Contact.bareJid(bare));
        this.jid = bare;
        this.user = bare.substring(0, bare.indexOf('@'));
        this.password = password;
        this.authenticated = false;
        this.opened = false;
        this.online = false;
        // Contacts and gateways of a previous account are dropped at every login.
        this.roster.clear();
        this.self = new Contact(bare, null, "both", null);
        // Static and read by the transport, so it is set before the connection is built.
        SessionState.path = Config.getPath();
        XmppConnection conn = new XmppConnection(Config.getHost(), Config.getPort(), this.domain, this);
        this.connection = conn;
        // The connect work runs on the display timer with no delay, so login() returns at once.
        Display.getTimer().schedule(new ConnectTask(conn), 0L);
    }

    public void send(XmlElement e)
    {
        // A local copy, so a concurrent logout that nulls the field cannot cause a null
        // dereference; without a connection the stanza is dropped.
        XmppConnection conn = this.connection;
        if (conn != null)
        {
            conn.send(e.toXml());
        }
    }

    /** Sends iq; cb gets the reply (result or error) once. */
    public UpdateTask sendIq(IqRequest iq, PacketListener cb)
    {
        // The reply filter is registered before sending, so a fast reply cannot arrive unmatched;
        // it matches an iq whose id equals the request's.
        UpdateTask task = PacketRouter.registerOnce(new StanzaFilter("iq", new String[]{"id"}, new String[]{iq.getId()}), cb);
        send(iq);
        return task;
    }

    /** Like sendIq; without a reply within ms the registration is dropped. */
    public UpdateTask sendIqWithTimeout(IqRequest iq, PacketListener cb, int ms)
    {
        UpdateTask task = sendIq(iq, cb);
        Display.getTimer().schedule(task, ms);
        return task;
    }

    /**
     * 0 online, 1 chat, 2 away, 3 xa, 4 dnd: sends the presence. 5 logs out.
     */
    public void setState(int status, String text)
    {
        // Any code of 5 or more logs out; a negative code sends no show value.
        if (status >= 5)
        {
            logout();
            return;
        }
        this.status = status;
        this.statusText = text;
        // Offline, the status is only stored; the roster reply sends it once the session is
        // online.
        if (!isConnected())
        {
            return;
        }
        PresenceStanza p = new PresenceStanza(null, SHOW[status < 0 ? 0 : status], text, 0);
        send(p);
        // A copy stamped with the own JID updates self as if the server had echoed it.
        PresenceStanza mine = new PresenceStanza(p);
        mine.setAttribute("from", this.jid);
        if (this.self != null)
        {
            this.self.updatePresence(mine);
            this.self.status = status;
        }
    }

    private void logout()
    {
        XmppConnection conn = this.connection;
        // The field is cleared first, so the close below is ignored by onConnectionClosed and
        // raises no alert; unavailable is queued before the close.
        this.connection = null;
        this.online = false;
        if (conn != null)
        {
            PresenceStanza bye = new PresenceStanza();
            bye.setAttribute("type", "unavailable");
            conn.send(bye.toXml());
            conn.close();
        }
        disconnected(false, null);
    }

    /** Stops the keep-alive, marks the own contact offline and tells the listener. */
    private void disconnected(boolean alert, String reason)
    {
        this.online = false;
        try
        {
            IdleTimer.getInstance().stop();
        }
        catch (Throwable t)
        {
        }
        if (this.self != null)
        {
            this.self.updateState();
        }
        if (this.listener != null)
        {
            this.listener.onDisconnected();
        }
        // Raised after the listener has shown the login screen, so the alert lands on it.
        if (alert)
        {
            showAlert(AlertType.ERROR, 1, 3, reason);
        }
    }

    /** Forwards to the listener; dropped while there is none. */
    public void showAlert(AlertType type, int title, int message, String extra)
    {
        if (this.listener != null)
        {
            this.listener.showAlert(type, title, message, extra);
        }
    }

    // ConnectionListener

    public void onConnectionOpened()
    {
        this.opened = true;
    }

    public void onConnectionClosed(String reason)
    {
        // A null connection means logout, fail or a new login already handled the end.
        if (this.connection == null)
        {
            return;
        }
        this.connection = null;
        if (!this.opened)
        {
            // The server was never reached: "Could not connect", not "Connection lost".
            showAlert(AlertType.ERROR, 1, 8, reason);
            disconnected(false, null);
            return;
        }
        disconnected(true, reason);
    }

    public void onStanza(XmlElement e)
    {
        if (SASL_NS.equals(e.namespace))
        {
            onSasl(e);
            return;
        }
        if ("features".equals(e.name) && STREAM_NS.equals(e.namespace))
        {
            onFeatures(e);
            return;
        }
        // Messages are stored here and then still dispatched below; only own presence returns
        // early.
        if ("message".equals(e.name))
        {
            storeMessage(e);
        }
        else if ("presence".equals(e.name) && this.self != null && this.jid != null
                && Contact.normalizeJid(Contact.bareJid(this.jid)).equals(Contact.normalizeJid(Contact.bareJid(e.getAttribute("from")))))
        {
            // The own presence (echoed by the server) belongs to self, not to the roster.
            String type = e.getAttribute("type");
            // Other presence types from the own JID are consumed without touching self.
            if (type == null || "unavailable".equals(type))
            {
                this.self.updatePresence(new PresenceStanza(e));
            }
            return;
        }
        int delivered = PacketRouter.dispatch(e);
        String type = e.getAttribute("type");
        // Only get and set iqs need an answer; one that no listener took gets a
        // service-unavailable error, while results and errors are never answered.
        if (delivered == 0 && "iq".equals(e.name) && ("get".equals(type) || "set".equals(type)))
        {
            ClientStanza error = new ClientStanza("iq", e.getAttribute("from"), "error", e.getAttribute("id"));
            XmlElement cond = error.addChild(null, "error");
            cond.setAttribute("type", "cancel");
            cond.addChild(STANZAS_NS, "service-unavailable");
            send(error);
        }
    }

    /** A received message is stored on its contact before anyone else sees it. */
    private void storeMessage(XmlElement e)
    {
        String from = e.getAttribute("from");
        String type = e.getAttribute("type");
        MessageStanza m = new MessageStanza(e);
        // Bodyless messages are ignored unless they are errors, which are stored so the chat can
        // show them.
        if (from == null || (m.getBody() == null && !"error".equals(type)))
        {
            return;
        }
        Contact contact = this.roster.find(from);
        if (contact == null)
        {
            // Groupchat from a sender not in the roster is dropped; any other unknown sender gets
            // an unlisted contact with subscription "unknown" and no roster request.
            if ("groupchat".equals(type))
            {
                return;
            }
            contact = new Contact(Contact.bareJid(from), null, "unknown", null);
            this.roster.contacts.put(contact.jid, contact);
        }
        contact.addMessage(from, m);
        if (this.listener != null)
        {
            this.listener.onRosterUpdate(contact, 0);
            // Errors update the chat but play no alert.
            if (!"error".equals(type))
            {
                this.listener.playMessageAlert();
            }
        }
    }

    private void onFeatures(XmlElement features)
    {
        if (!this.authenticated)
        {
            XmlElement mechanisms = features.getChild(SASL_NS, "mechanisms");
            XmlElement[] list = mechanisms == null ? new XmlElement[0] : mechanisms.getChildren();
            for (int i = 0; i < list.length; i++)
            {
                if ("DIGEST-MD5".equals(list[i].getText().trim()))
                {
                    XmlElement auth = new XmlElement(SASL_NS, "auth");
                    auth.setAttribute("mechanism", "DIGEST-MD5");
                    send(auth);
                    return;
                }
            }
            // DIGEST-MD5 is the only mechanism used; without it the login ends with the mechanism
            // name as detail.
            fail(5, "DIGEST-MD5");
        }
        else if (features.getChild(BIND_NS, "bind") != null)
        {
            IqRequest iq = new IqRequest(null, "set");
            iq.addChild(BIND_NS, "bind").addTextChild(null, "resource", this.resource);
            this.bindId = iq.getId();
            // The reply comes back to onPacket, which recognises it by bindId.
            sendIq(iq, this);
        }
    }

    private void onSasl(XmlElement e)
    {
        if ("challenge".equals(e.name))
        {
            String challenge = new String(Base64.decode(e.getText()));
            XmlElement response = new XmlElement(SASL_NS, "response");
            // The second challenge carries rspauth and gets an empty response; only the first is
            // answered with a digest.
            if (challenge.indexOf("rspauth=") < 0)
            {
                response.addText(Base64.toBase64String(Strings.toUTF8ByteArray(digestResponse(challenge))));
            }
            send(response);
        }
        else if ("success".equals(e.name))
        {
            this.authenticated = true;
            XmppConnection conn = this.connection;
            if (conn != null)
            {
                // After SASL success the stream restarts, and the new features element carries
                // bind, handled in onFeatures.
                conn.restart();
            }
        }
        else if ("failure".equals(e.name))
        {
            XmlElement[] conditions = e.getChildren();
            // The name of the first child element, if any, is the failure condition shown to the
            // user.
            fail(4, conditions.length > 0 ? conditions[0].name : null);
        }
    }

    /** Ends a login that cannot succeed. */
    private void fail(int message, String extra)
    {
        showAlert(AlertType.ERROR, 3, message, extra);
        XmppConnection conn = this.connection;
        this.connection = null;
        if (conn != null)
        {
            conn.close();
        }
        disconnected(false, null);
    }

    /** Replies to bind, session and roster requests. */
    public void onPacket(XmlElement iq)
    {
        String id = iq.getAttribute("id");
        boolean ok = "result".equals(iq.getAttribute("type"));
        if (id == null)
        {
            return;
        }
        if (id.equals(this.bindId))
        {
            XmlElement bind = iq.getChild(BIND_NS, "bind");
            XmlElement full = bind == null ? null : bind.getChild(null, "jid");
            if (!ok || full == null)
            {
                // An error reply or a result without a jid element ends the login.
                fail(6, "bind");
                return;
            }
            // From here jid is the full JID the server assigned.
            this.jid = full.getText().trim();
            IqRequest session = new IqRequest(null, "set");
            session.addChild(SESSION_NS, "session");
            this.sessionId = session.getId();
            sendIq(session, this);
        }
        else if (id.equals(this.sessionId))
        {
            connected();
        }
        else if (id.equals(this.rosterId))
        {
            // Only a result is parsed; on an error the roster stays empty, but the screen still
            // loads and the session still goes online.
            if (ok)
            {
                this.roster.onPacket(iq);
            }
            if (this.listener != null)
            {
                this.listener.loadRoster();
            }
            this.online = true;
            // A stored offline code becomes 0, so the first presence after login is plain online.
            setState(this.status >= 5 ? 0 : this.status, this.statusText);
        }
    }

    private void connected()
    {
        XmppConnection conn = this.connection;
        if (conn == null)
        {
            return;
        }
        this.online = true;
        if (!this.coreRegistered)
        {
            this.coreRegistered = true;
            PacketRouter.register(new StanzaFilter("presence", null, null), new PresenceHandler(this));
            StanzaFilter push = new StanzaFilter("iq", new String[]{"type"}, new String[]{"set"});
            // Roster pushes are iq sets whose query child carries the roster namespace; they go
            // straight to RosterStore.onPacket, which answers them.
            push.child = new StanzaFilter("query", new String[]{"xmlns"}, new String[]{ROSTER_NS});
            PacketRouter.register(push, this.roster);
            new MessageRegistrar(this.roster);
        }
        if (this.listener != null)
        {
            this.listener.onConnected();
        }
        try
        {
            IdleTimer.getInstance().restart();
        }
        catch (Throwable t)
        {
        }
        IqRequest iq = new IqRequest(null, "get");
        iq.addChild(ROSTER_NS, "query");
        this.rosterId = iq.getId();
        sendIq(iq, this);
    }

    // SASL DIGEST-MD5 (RFC 2831)

    private static String param(String challenge, String key)
    {
        // Walks a comma-separated key=value list. Quoted values drop their quotes and backslash
        // escapes. For realm="a",nonce="x\"y", the key nonce yields x"y; an unquoted pair such as
        // qop=auth is trimmed at the next comma. A missing key gives null.
        int i = 0;
        while (i < challenge.length())
        {
            int eq = challenge.indexOf('=', i);
            if (eq < 0)
            {
                return null;
            }
            String name = challenge.substring(i, eq).trim();
            int j = eq + 1;
            String value;
            if (j < challenge.length() && challenge.charAt(j) == '"')
            {
                StringBuffer sb = new StringBuffer();
                j++;
                while (j < challenge.length() && challenge.charAt(j) != '"')
                {
                    if (challenge.charAt(j) == '\\' && j + 1 < challenge.length())
                    {
                        j++;
                    }
                    sb.append(challenge.charAt(j++));
                }
                value = sb.toString();
                // After a quoted value, j skips to the comma following the closing quote, or
                // becomes -1 when it is the last pair.
                j = challenge.indexOf(',', j);
            }
            else
            {
                int comma = challenge.indexOf(',', j);
                value = challenge.substring(j, comma < 0 ? challenge.length() : comma).trim();
                j = comma;
            }
            if (name.equals(key))
            {
                return value;
            }
            if (j < 0)
            {
                return null;
            }
            i = j + 1;
        }
        return null;
    }

    private static byte[] md5(byte[] data)
    {
        MD5Digest d = new MD5Digest();
        d.update(data, 0, data.length);
        byte[] out = new byte[d.getDigestSize()];
        d.doFinal(out, 0);
        return out;
    }

    private String digestResponse(String challenge)
    {
        String realm = param(challenge, "realm");
        if (realm == null)
        {
            realm = this.domain;
        }
        String nonce = param(challenge, "nonce");
        EntropyRandom random = new EntropyRandom();
        // The cnonce is 8 hex digits from four random bytes, followed by two random ints in hex
        // without leading zeros.
        String cnonce = Hex.toHexString(new byte[]{(byte) random.nextInt(), (byte) random.nextInt(), (byte) random.nextInt(),
                (byte) random.nextInt()}) + Integer.toHexString(random.nextInt()) + Integer.toHexString(random.nextInt());
        // A single authentication per challenge, so the nonce count is always 1.
        String nc = "00000001";
        String digestUri = "xmpp/" + this.domain;
        // A1 is the raw 16-byte digest of user:realm:password followed by ":nonce:cnonce"; it is
        // not hex-encoded before the second hash.
        byte[] secret = md5(Strings.toUTF8ByteArray(this.user + ":" + realm + ":" + this.password));
        byte[] tail = Strings.toUTF8ByteArray(":" + nonce + ":" + cnonce);
        byte[] a1 = new byte[secret.length + tail.length];
        System.arraycopy(secret, 0, a1, 0, secret.length);
        System.arraycopy(tail, 0, a1, secret.length, tail.length);
        String ha1 = Hex.toHexString(md5(a1));
        String ha2 = Hex.toHexString(md5(Strings.toUTF8ByteArray("AUTHENTICATE:" + digestUri)));
        // The response hash combines hex HA1, the nonce, nc, cnonce, qop auth and hex HA2 with
        // colons; the returned directive list is base64-encoded by onSasl.
        String response = Hex.toHexString(md5(Strings.toUTF8ByteArray(ha1 + ":" + nonce + ":" + nc + ":" + cnonce + ":auth:" + ha2)));
        return "username=\"" + this.user + "\",realm=\"" + realm + "\",nonce=\"" + nonce + "\",cnonce=\"" + cnonce
                + "\",nc=" + nc + ",qop=auth,digest-uri=\"" + digestUri + "\",response=" + response + ",charset=utf-8";
    }
}
