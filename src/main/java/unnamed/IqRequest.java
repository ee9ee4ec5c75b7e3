/*
 * Builds iq stanzas whose ids come from a shared counter.
 */
package unnamed;

/**
 * An iq stanza with a fresh id.
 */
public final class IqRequest extends ClientStanza
{
    private static int counter;

    public IqRequest(String to, String type)
    {
        super("iq", to, type, nextId());
    }

    /**
     * Synchronized so two threads never receive the same id; the first id is q1.
     */
    public static synchronized String nextId()
    {
        return "q" + (++counter);
    }

    public String getId()
    {
        return getAttribute("id");
    }
}
