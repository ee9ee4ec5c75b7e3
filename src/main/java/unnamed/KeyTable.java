package unnamed;

import java.util.Vector;

/**
 * Text utilities: the multi-tap letter table, splitting, link finding, a UTF-8 decoder and the
 * contact sort order.
 */
public final class KeyTable
{
    /** Multi-tap letters for keys 0-9, lower case, each row ending with its digit. */
    public static final char[][] letters = {
        {' ', '0'},
        {'.', ',', '-', '?', '!', '@', '1'},
        {'a', 'b', 'c', '2'},
        {'d', 'e', 'f', '3'},
        {'g', 'h', 'i', '4'},
        {'j', 'k', 'l', '5'},
        {'m', 'n', 'o', '6'},
        {'p', 'q', 'r', 's', '7'},
        {'t', 'u', 'v', '8'},
        {'w', 'x', 'y', 'z', '9'}
    };

    /** All parts of s between separators, empty ones included; no separator gives [s]. */
    public static Vector split(String s, char sep)
    {
        Vector parts = new Vector();
        int start = 0;
        int i;
        while ((i = s.indexOf(sep, start)) >= 0)
        {
            parts.addElement(s.substring(start, i));
            start = i + 1;
        }
        parts.addElement(s.substring(start));
        return parts;
    }

    /** Whitespace-separated tokens that are web links (www. ones get http:// in front). */
    public static Vector findLinks(String text)
    {
        Vector links = new Vector();
        if (text == null)
            return links;
        int n = text.length();
        int i = 0;
        while (i < n)
        {
            while ((i < n) && isSpace(text.charAt(i)))
                i++;
            int start = i;
            while ((i < n) && !isSpace(text.charAt(i)))
                i++;
            if (i > start)
            {
                String token = text.substring(start, i);
                while ((token.length() > 0) && (".,;:!?)\"'".indexOf(token.charAt(token.length() - 1)) >= 0))
                    token = token.substring(0, token.length() - 1);
                String lower = token.toLowerCase();
                if ((lower.startsWith("http://") || lower.startsWith("https://")) && (token.indexOf('/') + 2 < token.length()))
                    links.addElement(token);
                else if (lower.startsWith("www.") && (token.length() > 4))
                    links.addElement("http://" + token);
            }
        }
        return links;
    }

    private static boolean isSpace(char c)
    {
        return (c == ' ') || (c == '\t') || (c == '\n') || (c == '\r');
    }

    /** UTF-8 to String (1-3 byte sequences; an invalid byte stands for itself as Latin-1). */
    public static String decode(byte[] b)
    {
        StringBuffer sb = new StringBuffer(b.length);
        int i = 0;
        while (i < b.length)
        {
            int c = b[i] & 0xff;
            if ((c >= 0xc0) && (c < 0xe0) && (i + 1 < b.length) && ((b[i + 1] & 0xc0) == 0x80))
            {
                sb.append((char) (((c & 0x1f) << 6) | (b[i + 1] & 0x3f)));
                i += 2;
            }
            else if ((c >= 0xe0) && (c < 0xf0) && (i + 2 < b.length) && ((b[i + 1] & 0xc0) == 0x80) && ((b[i + 2] & 0xc0) == 0x80))
            {
                sb.append((char) (((c & 0x0f) << 12) | ((b[i + 1] & 0x3f) << 6) | (b[i + 2] & 0x3f)));
                i += 3;
            }
            else
            {
                sb.append((char) c);
                i++;
            }
        }
        return sb.toString();
    }

    /** True if a sorts before b or equal to it: by name ignoring case, then by jid. */
    public static boolean precedes(Contact a, Contact b)
    {
        String na = a.getName() != null ? a.getName().toLowerCase() : "";
        String nb = b.getName() != null ? b.getName().toLowerCase() : "";
        int r = na.compareTo(nb);
        if (r != 0)
            return r < 0;
        String ja = a.jid != null ? a.jid : "";
        String jb = b.jid != null ? b.jid : "";
        return ja.compareTo(jb) <= 0;
    }
}
