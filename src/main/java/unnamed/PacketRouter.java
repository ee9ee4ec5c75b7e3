package unnamed;

import java.util.Vector;

/**
 * Static registry of stanza listeners. Incoming stanzas go to every listener whose filter
 * matches, in registration order.
 */
public final class PacketRouter
{
    private static final Vector tasks = new Vector();

    /**
     * Registers l for stanzas matching f. Registering an equal filter with the same listener
     * again returns the existing registration.
     */
    public static UpdateTask register(StanzaFilter f, PacketListener l)
    {
        synchronized (tasks)
        {
            for (int i = 0; i < tasks.size(); i++)
            {
                UpdateTask t = (UpdateTask) tasks.elementAt(i);
                if (!t.once && t.listener == l && t.filter.equals(f))
                {
                    return t;
                }
            }
            UpdateTask task = new UpdateTask(f, l, false);
            tasks.addElement(task);
            return task;
        }
    }

    /** Like register, but the registration ends after the first delivery. */
    public static UpdateTask registerOnce(StanzaFilter f, PacketListener l)
    {
        UpdateTask task = new UpdateTask(f, l, true);
        tasks.addElement(task);
        return task;
    }

    public static void unregister(UpdateTask t)
    {
        tasks.removeElement(t);
    }

    /**
     * Hands e to every matching listener; a listener that throws does not stop the others.
     * Returns how many listeners got it.
     */
    public static int dispatch(XmlElement e)
    {
        UpdateTask[] snapshot;
        synchronized (tasks)
        {
            snapshot = new UpdateTask[tasks.size()];
            tasks.copyInto(snapshot);
        }
        int delivered = 0;
        for (int i = 0; i < snapshot.length; i++)
        {
            UpdateTask t = snapshot[i];
            if (!t.filter.matches(e))
            {
                continue;
            }
            if (t.once)
            {
                if (!tasks.contains(t))
                {
                    continue;
                }
                t.cancel();
            }
            delivered++;
            try
            {
                t.listener.onPacket(e);
            }
            catch (Throwable ex)
            {
            }
        }
        return delivered;
    }
}
