package unnamed;

/**
 * What XmppConnection.setState/getState hold for one connection; nothing reads a field of it.
 */
public final class ConnectionState
{
}
