package unnamed;

/**
 * What a BaseConnection reports to.
 */
public interface ConnectionListener
{
    /** The BOSH session is created. */
    public abstract void onConnectionOpened();

    /** One child of a response body. */
    public abstract void onStanza(XmlElement e);

    /** The connection ended; reason is null when it was closed in order. */
    public abstract void onConnectionClosed(String reason);
}
