/*
 * Builds and reads presence stanzas, keeping show, status and priority as text children in the
 * jabber:client namespace.
 */
package unnamed;

public final class PresenceStanza
    extends ClientStanza
{
    public int counter = 0;

    public PresenceStanza()
    {
        super("presence", null, null, null);
    }
    
    private PresenceStanza(String id, String to, String show, String status, int priority)
    {
        super("presence", to, null, id);
        if (status != null) this.setStatus(status);
        // A negative priority leaves the element out, so this constructor cannot write a negative
        // priority, though setPriority can.
        if (priority >= 0) this.setPriority(priority);
        if (show != null) this.setShow(show);
    }
    
    public PresenceStanza(String to, String show, String status, int priority)
    {
        this(null, to, show, status, priority);
    }
    public PresenceStanza(XmlElement node) {
        super(node);
      }
    
    public final void setShow(String show)
    {
        // Removing the old child before adding the new one keeps repeated calls from stacking
        // several show children.
        this.removeChild(null, "show");
        this.addTextChild("jabber:client", "show", show);
    }

    public final String getShow()
    {
        XmlElement n = this.getChild("jabber:client", "show");
        // A missing show child yields null rather than an empty string.
        return n != null ? n.getText() : null;
    }
    
    public final void setPriority(int priority)
    {
        this.removeChild(null, "priority");
        this.addTextChild("jabber:client", "priority", "" + priority);
    }

    public final int getPriority()
    {
        XmlElement n = this.getChild("jabber:client", "priority");
        // An absent priority reads as 0, and non-numeric text makes parseInt throw
        // NumberFormatException.
        return n != null ? Integer.parseInt(n.getText()) : 0;
    }
    
    public final void setStatus(String status)
    {
        this.removeChild(null, "status");
        this.addTextChild("jabber:client", "status", "" + status);
    }

    public final String getStatus()
    {
        XmlElement n = this.getChild("jabber:client", "status");
        return n != null ? n.getText() : null;
    }
}
