/*
 * Tests stanzas against a pattern made of an element name, attribute values and an optional nested
 * child pattern. matches checks the name, then each listed attribute, and then looks for any
 * direct child that the child filter matches, recursing through that filter's own child. equals
 * compares all four fields, comparing child recursively. hashCode uses only the name, so equal
 * filters always hash alike.
 */
package unnamed;

/**
 * Matches an element by name, attribute values and, through child, one matching element child.
 * A null name or null attribute arrays match anything; the attribute "xmlns" is compared with the
 * element's namespace.
 */
public final class StanzaFilter
{
    public String name;
    public String[] attrNames;
    public String[] attrValues;
    public StanzaFilter child;

    public StanzaFilter(String name, String[] attrNames, String[] attrValues)
    {
        this.name = name;
        this.attrNames = attrNames;
        this.attrValues = attrValues;
    }

    public boolean matches(XmlElement e)
    {
        if (this.name != null && !this.name.equals(e.name))
        {
            return false;
        }
        // Both arrays are walked by the length of attrNames, so attrValues must be at least as
        // long. A null expected value requires the attribute to be absent.
        if (this.attrNames != null && this.attrValues != null)
        {
            for (int i = 0; i < this.attrNames.length; i++)
            {
                String value = "xmlns".equals(this.attrNames[i]) ? e.namespace : e.getAttribute(this.attrNames[i]);
                if (this.attrValues[i] == null ? value != null : !this.attrValues[i].equals(value))
                {
                    return false;
                }
            }
        }
        if (this.child == null)
        {
            return true;
        }
        // Only direct children are searched. A filter for iq with a child filter for query matches
        // an iq whose first-level child is that query, but not one where it is nested deeper.
        for (int i = 0; i < e.children.size(); i++)
        {
            if (this.child.matches((XmlElement) e.children.elementAt(i)))
            {
                return true;
            }
        }
        return false;
    }

    private static boolean same(Object a, Object b)
    {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * Two null arrays are the same, but a null array and a non-null one differ even when the
     * latter is empty.
     */
    private static boolean same(String[] a, String[] b)
    {
        if (a == null || b == null)
        {
            return a == b;
        }
        if (a.length != b.length)
        {
            return false;
        }
        for (int i = 0; i < a.length; i++)
        {
            if (!same(a[i], b[i]))
            {
                return false;
            }
        }
        return true;
    }

    public boolean equals(Object o)
    {
        if (!(o instanceof StanzaFilter))
        {
            return false;
        }
        StanzaFilter f = (StanzaFilter) o;
        return same(this.name, f.name) && same(this.attrNames, f.attrNames) && same(this.attrValues, f.attrValues)
                && same(this.child, f.child);
    }

    public int hashCode()
    {
        return this.name == null ? 0 : this.name.hashCode();
    }
}
