/*
 * Presents a vector of rows and nested row vectors (panels) as one flat, indexed list of rows. The
 * private helpers reach the real top level through super. Every flat accessor maps an index to a
 * top-level slot and an optional inner position with locate, walking the top level on each call.
 * Writes land inside a panel or at the top level depending on where that flat index falls.
 */
package unnamed;

import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Vector;

/**
 * The item vector of an ExpandableList. Its elements are Items and Vectors (the sub-items of the
 * open group), but it reads as one flat list of Items, so MenuContainer code sees only rows.
 */
public class ItemList extends Vector
{
    public ItemList(int capacity)
    {
        super(capacity);
    }

    private Object topAt(int i)
    {
        return super.elementAt(i);
    }

    private int topSize()
    {
        return super.size();
    }

    /** {top-level index, index inside a panel or -1} of a flat index; null when out of range. */
    private int[] locate(int index)
    {
        // Example: for [A, [B, C], D], flat index 2 skips A and lands in the panel as {1, 1} (C),
        // and flat index 3 gives {2, -1} (D). An empty panel takes no flat index.
        if (index < 0)
            return null;
        int n = topSize();
        for (int i = 0; i < n; i++)
        {
            Object o = topAt(i);
            if (o instanceof Vector)
            {
                int s = ((Vector) o).size();
                if (index < s)
                    return new int[]{i, index};
                index -= s;
            }
            else
            {
                if (index == 0)
                    return new int[]{i, -1};
                index--;
            }
        }
        return null;
    }

    public synchronized int size()
    {
        // Counts rows, not slots: [A, [B, C], D] gives 4, and an empty panel adds nothing.
        int count = 0;
        int n = topSize();
        for (int i = 0; i < n; i++)
        {
            Object o = topAt(i);
            count += o instanceof Vector ? ((Vector) o).size() : 1;
        }
        return count;
    }

    public synchronized boolean isEmpty()
    {
        return size() == 0;
    }

    public synchronized Object elementAt(int index)
    {
        int[] at = locate(index);
        if (at == null)
            throw new ArrayIndexOutOfBoundsException(index);
        Object o = topAt(at[0]);
        return at[1] < 0 ? o : ((Vector) o).elementAt(at[1]);
    }

    public synchronized Object firstElement()
    {
        if (size() == 0)
            throw new NoSuchElementException();
        return elementAt(0);
    }

    public synchronized Object lastElement()
    {
        int n = size();
        if (n == 0)
            throw new NoSuchElementException();
        return elementAt(n - 1);
    }

    public Enumeration elements()
    {
        // The rows are copied under the lock, so the enumeration ignores later edits and never
        // yields a panel.
        final Vector flat = new Vector();
        synchronized (this)
        {
            int n = size();
            for (int i = 0; i < n; i++)
                flat.addElement(elementAt(i));
        }
        return flat.elements();
    }

    public synchronized void copyInto(Object[] array)
    {
        int n = size();
        for (int i = 0; i < n; i++)
            array[i] = elementAt(i);
    }

    public boolean contains(Object o)
    {
        return indexOf(o) >= 0;
    }

    public int indexOf(Object o)
    {
        return indexOf(o, 0);
    }

    /** A stored panel Vector gives the flat index of its first row. */
    public synchronized int indexOf(Object o, int start)
    {
        int flat = 0;
        int n = topSize();
        for (int i = 0; i < n; i++)
        {
            Object e = topAt(i);
            if (e instanceof Vector)
            {
                Vector v = (Vector) e;
                // Identity only, so an equal but distinct vector is not taken for the panel. An
                // empty panel reports the flat index of whatever follows it. Rows inside panels
                // also match by identity only, unlike top-level rows below.
                if (e == o && flat >= start)
                    return flat;
                for (int j = 0; j < v.size(); j++, flat++)
                    if (flat >= start && v.elementAt(j) == o)
                        return flat;
            }
            else
            {
                if (flat >= start && (e == o || (o != null && o.equals(e))))
                    return flat;
                flat++;
            }
        }
        return -1;
    }

    /** At a panel edge the element goes to the top level, strictly inside a panel into it. */
    public synchronized void insertElementAt(Object o, int index)
    {
        // An index at or past the end appends at the top level, so a row added after an open last
        // panel never joins it.
        if (index >= size())
        {
            super.addElement(o);
            return;
        }
        int[] at = locate(index);
        // Here locate gives null only for a negative index, which inserts at the very front.
        if (at == null)
        {
            super.insertElementAt(o, 0);
            return;
        }
        // With [A, [B, C], D], index 2 gives [A, [B, X, C], D]. Index 1 is the panel's first row,
        // so X goes before the whole panel: [A, X, [B, C], D]. A Vector is never nested inside a
        // panel.
        if (at[1] > 0 && !(o instanceof Vector))
            ((Vector) topAt(at[0])).insertElementAt(o, at[1]);
        else
            super.insertElementAt(o, at[0]);
    }

    public synchronized void removeElementAt(int index)
    {
        int[] at = locate(index);
        if (at == null)
            throw new ArrayIndexOutOfBoundsException(index);
        // Removing a panel row leaves the panel in place, even when it becomes empty.
        if (at[1] < 0)
            super.removeElementAt(at[0]);
        else
            ((Vector) topAt(at[0])).removeElementAt(at[1]);
    }

    public synchronized void setElementAt(Object o, int index)
    {
        int[] at = locate(index);
        if (at == null)
            throw new ArrayIndexOutOfBoundsException(index);
        if (at[1] < 0)
            super.setElementAt(o, at[0]);
        else
            ((Vector) topAt(at[0])).setElementAt(o, at[1]);
    }

    /** A top-level element (row or panel) first, else a row inside a panel. */
    public synchronized boolean removeElement(Object o)
    {
        // Top-level matches are by identity. The panel search after this uses
        // Vector.removeElement, which compares with equals.
        int n = topSize();
        for (int i = 0; i < n; i++)
            if (topAt(i) == o)
            {
                super.removeElementAt(i);
                return true;
            }
        for (int i = 0; i < n; i++)
        {
            Object e = topAt(i);
            if (e instanceof Vector && ((Vector) e).removeElement(o))
                return true;
        }
        return false;
    }
}
