package unnamed;

/**
 * Phase of one XmppConnection and the error that ended it, if any.
 */
public final class ConnectionState
{
    public static final int CONNECTING = 1;
    public static final int OPEN = 2;
    public static final int AUTHENTICATED = 3;
    public static final int ONLINE = 4;
    public static final int CLOSING = 5;
    public static final int CLOSED = 6;

    public int phase = CONNECTING;
    public String error;
}
