/*
 * Represents an element tree that is built in memory and written out as XML text. Attributes live
 * in a growable array of rows counted by attributeCount and are found by a linear search on the
 * name column. Children are XmlElement objects held in a Vector, and character data accumulates in
 * a StringBuffer. toXml serializes recursively through write. It passes each element's effective
 * namespace down, so an xmlns declaration is emitted only where the namespace differs from the
 * parent's.
 */
package unnamed;

import java.util.Vector;

/**
 * One XML element: name, namespace, attribute rows, element children and character data.
 * Attribute rows are [name, value] or [type, name, value]; the name is always the second-to-last
 * column and the value the last.
 */
public class XmlElement
{
    public String name;
    /** null means not set, so the element inherits its parent's namespace. */
    public String namespace;
    /**
     * Only the first attributeCount slots are in use; the rest are null spare capacity.
     */
    public String[][] attributes = new String[0][];
    public int attributeCount;
    public Vector children = new Vector();
    private StringBuffer text;

    public XmlElement(String namespace, String name)
    {
        this.namespace = namespace;
        this.name = name;
    }

    /**
     * Copies name, namespace, text and the attribute rows; the copy gets its own children Vector
     * holding the same child objects.
     */
    public XmlElement(XmlElement src)
    {
        this.namespace = src.namespace;
        this.name = src.name;
        this.attributeCount = src.attributeCount;
        // Rows are copied as two-column [name, value] arrays, so any type column is dropped. The
        // array is sized exactly, leaving no spare slots.
        this.attributes = new String[src.attributeCount][];
        for (int i = 0; i < src.attributeCount; i++)
        {
            String[] row = src.attributes[i];
            this.attributes[i] = new String[]{row[row.length - 2], row[row.length - 1]};
        }
        if (src.text != null)
        {
            this.text = new StringBuffer(src.text.toString());
        }
        // Children are shared rather than cloned, so changing a child through the copy also
        // changes it in the source; adding or removing children on the copy does not.
        for (int i = 0; i < src.children.size(); i++)
        {
            this.children.addElement(src.children.elementAt(i));
        }
    }

    /**
     * Scans the used rows and compares the name column; when names are duplicated, the first row
     * wins.
     */
    private int indexOf(String attrName)
    {
        for (int i = 0; i < this.attributeCount; i++)
        {
            String[] row = this.attributes[i];
            if (attrName.equals(row[row.length - 2]))
            {
                return i;
            }
        }
        return -1;
    }

    /** The attribute's value, or null if absent. */
    public String getAttribute(String attrName)
    {
        int i = indexOf(attrName);
        if (i < 0)
        {
            return null;
        }
        String[] row = this.attributes[i];
        return row[row.length - 1];
    }

    /** Replaces or appends the attribute; a null value removes it. */
    public void setAttribute(String attrName, String value)
    {
        int i = indexOf(attrName);
        if (value == null)
        {
            if (i >= 0)
            {
                // Shifts the later rows down one slot and clears the freed last slot. Removing
                // index 1 of 3 moves row 2 to index 1 and sets index 2 to null.
                System.arraycopy(this.attributes, i + 1, this.attributes, i, this.attributeCount - i - 1);
                this.attributeCount--;
                this.attributes[this.attributeCount] = null;
            }
            return;
        }
        if (i >= 0)
        {
            // A replaced row becomes a two-column row, which drops any type column.
            this.attributes[i] = new String[]{attrName, value};
            return;
        }
        // Grows by four slots at a time. The first attribute on a new element grows the array from
        // 0 to 4 slots, and the fifth grows it from 4 to 8.
        if (this.attributeCount == this.attributes.length)
        {
            String[][] grown = new String[this.attributeCount + 4][];
            System.arraycopy(this.attributes, 0, grown, 0, this.attributeCount);
            this.attributes = grown;
        }
        this.attributes[this.attributeCount++] = new String[]{attrName, value};
    }

    private static boolean matches(XmlElement e, String ns, String elementName)
    {
        // A null name or namespace acts as a wildcard. A child whose namespace is null matches
        // only when ns is also null.
        return (elementName == null || elementName.equals(e.name)) && (ns == null || ns.equals(e.namespace));
    }

    /** The first child with that namespace and name; a null namespace or name matches any. */
    public XmlElement getChild(String ns, String elementName)
    {
        for (int i = 0; i < this.children.size(); i++)
        {
            XmlElement e = (XmlElement) this.children.elementAt(i);
            if (matches(e, ns, elementName))
            {
                return e;
            }
        }
        return null;
    }

    public XmlElement[] getChildren()
    {
        XmlElement[] result = new XmlElement[this.children.size()];
        // Returns a fresh array, so the caller may change it without changing the children Vector.
        this.children.copyInto(result);
        return result;
    }

    /** Creates, appends and returns a child element. */
    public XmlElement addChild(String ns, String elementName)
    {
        XmlElement child = new XmlElement(ns, elementName);
        this.children.addElement(child);
        return child;
    }

    public XmlElement addChild(XmlElement child)
    {
        this.children.addElement(child);
        return child;
    }

    /** Removes every child with that namespace and name (null matches any). */
    public void removeChild(String ns, String elementName)
    {
        // Walks backwards so that removing an element does not shift the ones still to be checked.
        for (int i = this.children.size() - 1; i >= 0; i--)
        {
            if (matches((XmlElement) this.children.elementAt(i), ns, elementName))
            {
                this.children.removeElementAt(i);
            }
        }
    }

    /** Appends a child holding only text. */
    public void addTextChild(String ns, String elementName, String value)
    {
        addChild(ns, elementName).addText(value);
    }

    public void addText(String s)
    {
        if (s == null)
        {
            return;
        }
        if (this.text == null)
        {
            this.text = new StringBuffer();
        }
        this.text.append(s);
    }

    /** The character data, "" when there is none. */
    public String getText()
    {
        return this.text == null ? "" : this.text.toString();
    }

    public String toXml()
    {
        StringBuffer sb = new StringBuffer();
        // The root starts with no parent namespace, so a root that has a namespace always declares
        // it.
        write(sb, null);
        return sb.toString();
    }

    public String toString()
    {
        return toXml();
    }

    private void write(StringBuffer sb, String parentNs)
    {
        sb.append('<').append(this.name);
        // An iq in jabber:client under a body in the httpbind namespace declares jabber:client.
        // Its child with a null namespace declares nothing and inherits jabber:client as its own
        // ns.
        String ns = this.namespace == null ? parentNs : this.namespace;
        if (this.namespace != null && !this.namespace.equals(parentNs))
        {
            sb.append(" xmlns=\"");
            escape(sb, this.namespace);
            sb.append('"');
        }
        for (int i = 0; i < this.attributeCount; i++)
        {
            String[] row = this.attributes[i];
            String attrName = row[row.length - 2];
            // An xmlns attribute row is skipped because the namespace field alone decides the
            // declaration.
            if ("xmlns".equals(attrName))
            {
                continue;
            }
            sb.append(' ').append(attrName).append("=\"");
            escape(sb, row[row.length - 1]);
            sb.append('"');
        }
        // No children and no text, or only empty text, gives a self-closing tag.
        if (this.children.size() == 0 && (this.text == null || this.text.length() == 0))
        {
            sb.append("/>");
            return;
        }
        sb.append('>');
        // Text is written before all children, so mixed content comes out as the text followed by
        // the child elements.
        if (this.text != null)
        {
            escape(sb, this.text.toString());
        }
        for (int i = 0; i < this.children.size(); i++)
        {
            ((XmlElement) this.children.elementAt(i)).write(sb, ns);
        }
        sb.append("</").append(this.name).append('>');
    }

    /** Appends s with & < > " ' escaped. */
    public static void escape(StringBuffer sb, String s)
    {
        // Every character other than these five is appended as is; for example a&b<c becomes
        // a&amp;b&lt;c.
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            switch (c)
            {
                case '&':
                    sb.append("&amp;");
                    break;
                case '<':
                    sb.append("&lt;");
                    break;
                case '>':
                    sb.append("&gt;");
                    break;
                case '"':
                    sb.append("&quot;");
                    break;
                case '\'':
                    sb.append("&apos;");
                    break;
                default:
                    sb.append(c);
            }
        }
    }
}
