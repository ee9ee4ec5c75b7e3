/*
 * Holds the user's preferences in a lazily created singleton. The constructor first applies the
 * defaults from resetDefaults and then overrides each one with the value stored in Config. save
 * writes all five values back under the same keys, so the next start reads them again.
 */
package unnamed;

/**
 * The user's preferences (alerts, sound, vibrate, keep-alive timeout), kept in Config.
 */
public final class Settings
{
    private static Settings instance = null;

    public boolean alertEnabled;
    public boolean reviewEnabled;
    public boolean soundEnabled;
    public boolean vibrateEnabled;
    /** Keep-alive interval in seconds (0 = off). */
    public int timeout;

    private Settings()
    {
        resetDefaults();
        Config c = Config.getInstance();
        alertEnabled = flag(c.get("s.alert"), alertEnabled);
        reviewEnabled = flag(c.get("s.review"), reviewEnabled);
        soundEnabled = flag(c.get("s.sound"), soundEnabled);
        vibrateEnabled = flag(c.get("s.vibrate"), vibrateEnabled);
        // A stored timeout that is not a number leaves the default of 50 in place.
        try
        {
            String t = c.get("s.timeout");
            if (t != null)
                timeout = Integer.parseInt(t);
        }
        catch (NumberFormatException e)
        {
        }
    }

    /**
     * A missing key keeps the default; any stored text other than exactly "true", including
     * "TRUE", reads as false.
     */
    private static boolean flag(String value, boolean def)
    {
        return (value == null) ? def : value.equals("true");
    }

    public static synchronized Settings getInstance()
    {
        if (instance == null)
            instance = new Settings();
        return instance;
    }

    public void resetDefaults()
    {
        alertEnabled = true;
        reviewEnabled = true;
        soundEnabled = false;
        vibrateEnabled = true;
        timeout = 50;
    }

    /** Writes the values to Config (RMS). */
    public void save()
    {
        Config c = Config.getInstance();
        c.put("s.alert", String.valueOf(alertEnabled));
        c.put("s.review", String.valueOf(reviewEnabled));
        c.put("s.sound", String.valueOf(soundEnabled));
        c.put("s.vibrate", String.valueOf(vibrateEnabled));
        c.put("s.timeout", String.valueOf(timeout));
    }
}
