/*
 * Message stanza whose body is a single jabber:client body child. setBody removes any existing
 * body before adding the new text, and getBody returns that text, or null when there is no body.
 */
package unnamed;

public final class MessageStanza extends ClientStanza
{

    public MessageStanza(String to, String type)
    {
        super("message", to, type, null);
    }

    public final void setBody(String message)
    {
        removeChild("jabber:client", "body");
        addTextChild("jabber:client", "body", message);
    }

    public final String getBody()
    {
        XmlElement body = getChild("jabber:client", "body");
        if(body != null)
            return body.getText();
        else
            return null;
    }

    public MessageStanza(XmlElement e)
    {
        super(e);
    }
}
