package unnamed;

/**
 * Maps Cyrillic letters to Latin ones for devices whose native screens lack Cyrillic fonts.
 */
public final class Transliterator
{
    private static final String CYRILLIC = "абвгдеёжзийклмнопрстуфхцчшщъыьэюя";
    private static final String[] LATIN = {
        "a", "b", "v", "g", "d", "e", "e", "zh", "z", "i", "y", "k", "l", "m", "n", "o", "p",
        "r", "s", "t", "u", "f", "kh", "ts", "ch", "sh", "shch", "", "y", "", "e", "yu", "ya"
    };

    /** Other characters are left unchanged; case is kept on the first letter. */
    public static String toLatin(String s)
    {
        if (s == null)
            return null;
        StringBuffer sb = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            char lower = Character.toLowerCase(c);
            int k = CYRILLIC.indexOf(lower);
            if (k < 0)
            {
                sb.append(c);
                continue;
            }
            String latin = LATIN[k];
            if ((c != lower) && (latin.length() > 0))
                latin = latin.substring(0, 1).toUpperCase() + latin.substring(1);
            sb.append(latin);
        }
        return sb.toString();
    }
}
