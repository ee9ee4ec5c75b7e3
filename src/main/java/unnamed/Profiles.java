package unnamed;

/**
 * The own-presence choices offered by StatusScreen: a status code for Session.setState and the
 * string id of its name. Code 5 (offline) logs out.
 */
public final class Profiles
{
    private static Profiles instance = null;

    private static final int[] CODES = {0, 1, 2, 3, 4, 5};
    private static final int[] NAME_IDS = {800, 801, 802, 803, 804, 746};

    private Profiles()
    {
    }

    public static synchronized Profiles getInstance()
    {
        if (instance == null)
            instance = new Profiles();
        return instance;
    }

    public int count()
    {
        return CODES.length;
    }

    public int getCode(int i)
    {
        return CODES[i];
    }

    public String getName(int i)
    {
        return StringTable.getInstance().getString(NAME_IDS[i]);
    }
}
