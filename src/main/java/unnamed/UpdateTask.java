package unnamed;

import java.util.TimerTask;

/**
 * One registration in PacketRouter. cancel() unregisters it; when scheduled on a timer it is the
 * timeout of an iq request, which simply drops the registration.
 */
public final class UpdateTask extends TimerTask
{
    public final StanzaFilter filter;
    public final PacketListener listener;
    /** Unregistered after the first delivery. */
    public final boolean once;

    public UpdateTask(StanzaFilter filter, PacketListener listener, boolean once)
    {
        this.filter = filter;
        this.listener = listener;
        this.once = once;
    }

    public boolean cancel()
    {
        PacketRouter.unregister(this);
        return super.cancel();
    }

    public void run()
    {
        cancel();
    }
}
