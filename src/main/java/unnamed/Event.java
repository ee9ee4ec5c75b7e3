package unnamed;

import java.util.Hashtable;
import java.util.TimerTask;

/**
 * A chat-state notification (XEP-0085) from one contact: active while the contact is composing.
 * An active event that is not followed by another within 30 s reports itself as finished.
 */
public final class Event extends TimerTask
{
    private static final long EXPIRY = 30000L;
    /** bare JID -> the active Event waiting to expire */
    private static final Hashtable pending = new Hashtable();

    private final String jid;
    private boolean active;

    public Event(String jid, boolean active)
    {
        this.jid = jid;
        this.active = active;
        Event previous = (Event) pending.remove(jid);
        if (previous != null)
        {
            previous.cancel();
        }
        if (active)
        {
            pending.put(jid, this);
            try
            {
                Display.getTimer().schedule(this, EXPIRY);
            }
            catch (Exception e)
            {
            }
        }
    }

    public String getJid()
    {
        return this.jid;
    }

    /** true while the contact is composing */
    public boolean isActive()
    {
        return this.active;
    }

    public boolean isFinished()
    {
        return !this.active;
    }

    /** Stops the expiry timer. */
    public void close()
    {
        cancel();
        if (pending.get(this.jid) == this)
        {
            pending.remove(this.jid);
        }
    }

    public void run()
    {
        if (pending.get(this.jid) != this)
        {
            return;
        }
        pending.remove(this.jid);
        this.active = false;
        RosterScreen listener = Session.getListener(Session.getInstance());
        if (listener != null)
        {
            listener.onEvent(this);
        }
    }
}
