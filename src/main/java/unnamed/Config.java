/*
 * Keeps string settings in an RMS record store, one record per key holding the key and value as
 * two UTF strings, mirrored in two in-memory tables. The singleton reads every record once when it
 * is built, then chooses the locale: the stored one if its /common.<lang> resource exists, else
 * the device locale's first two letters if that table exists, else "en". get resolves a key from
 * the stored value, then the MIDlet's non-blank app property, then the built-in list. put writes
 * through to the store and remembers each key's record id, so later writes and deletes hit that
 * same record.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import msonar.SMidlet;

/**
 * Persistent key/value store (RMS record store "config") plus the current locale. A key not
 * stored falls back to the MIDlet's app property (JAD attribute), then to the built-in default.
 */
public final class Config
{
    public static final String KEY_MAX_MESSAGES = "max-messages";
    /** One-time migration run at connect (RosterScreen.registerDefaults). */
    public static final String CONFIG_VERSION = "cfgver";
    public static final String OLD_VALUE = "1";
    public static final String NEW_VALUE = "2";

    public static final String HOST = "XMPP-Host";
    public static final String PORT = "XMPP-Port";
    public static final String DOMAIN = "XMPP-Domain";
    public static final String PATH = "BOSH-Path";
    public static final String UPDATE_URL = "Update-URL";
    public static final String AD_MODE = "Ad-Mode";
    public static final String AD_INTERSTITIAL = "Ad-Interstitial";
    public static final String LOCALE = "locale";
    public static final String USER = "user";

    private static final String STORE = "config";
    /**
     * Alternating key and value entries; get scans them in steps of two.
     */
    private static final String[] DEFAULTS = {
        HOST, "chat.facebook.com",
        PORT, "80",
        DOMAIN, "chat.facebook.com",
        PATH, "/http-bind",
        AD_MODE, "NONE",
        AD_INTERSTITIAL, "false"
    };

    /** The language of the string tables, e.g. "en" (loaded as /common.en). */
    public static String locale = "en";

    private static Config instance = null;

    private final Hashtable values = new Hashtable();
    /**
     * Record id per stored key, so put can overwrite or delete that key's record instead of adding
     * a second one.
     */
    private final Hashtable recordIds = new Hashtable();

    private Config()
    {
        load();
        String stored = (String) values.get(LOCALE);
        // A stored locale is used only when its string table resource exists.
        if ((stored != null) && hasTable(stored))
            locale = stored;
        else
        {
            String lang = null;
            try
            {
                // Any failure reading the property is swallowed and leaves lang null.
                lang = System.getProperty("microedition.locale");
            }
            catch (Throwable t)
            {
            }
            // Only the language part counts, lower-cased: e.g. "de-DE" gives "de" when /common.de
            // exists.
            if ((lang != null) && (lang.length() >= 2) && hasTable(lang.substring(0, 2).toLowerCase()))
                locale = lang.substring(0, 2).toLowerCase();
            else
                locale = "en";
        }
    }

    public static synchronized Config getInstance()
    {
        if (instance == null)
            instance = new Config();
        return instance;
    }

    private static boolean hasTable(String lang)
    {
        try
        {
            // Only the resource's presence is tested; the stream is closed at once.
            InputStream in = Config.class.getResourceAsStream("/common." + lang.trim());
            if (in == null)
                return false;
            in.close();
            return true;
        }
        catch (Throwable t)
        {
            return false;
        }
    }

    private void load()
    {
        RecordStore rs = null;
        try
        {
            // Opening with create true makes an empty store on first run, so the loop then finds
            // no records.
            rs = RecordStore.openRecordStore(STORE, true);
            RecordEnumeration en = rs.enumerateRecords(null, null, false);
            while (en.hasNextElement())
            {
                int id = en.nextRecordId();
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(id)));
                String key = in.readUTF();
                String value = in.readUTF();
                values.put(key, value);
                recordIds.put(key, new Integer(id));
            }
            en.destroy();
        }
        catch (Throwable t)
        {
        }
        finally
        {
            // On a read failure the records read so far stay in memory; the store is closed either
            // way.
            close(rs);
        }
    }

    private static void close(RecordStore rs)
    {
        try
        {
            if (rs != null)
                rs.closeRecordStore();
        }
        catch (Throwable t)
        {
        }
    }

    /** The stored value, else the app property, else the built-in default, else null. */
    public synchronized String get(String key)
    {
        String v = (String) values.get(key);
        if (v != null)
            return v;
        v = appProperty(key);
        if (v != null)
            return v;
        // Reached only when neither a stored value nor an app property exists.
        for (int i = 0; i < DEFAULTS.length; i += 2)
            if (DEFAULTS[i].equals(key))
                return DEFAULTS[i + 1];
        return null;
    }

    public String get(String key, String def)
    {
        String v = get(key);
        return (v != null) ? v : def;
    }

    /** Stores the value in RMS (null removes it). */
    public synchronized void put(String key, String value)
    {
        RecordStore rs = null;
        try
        {
            rs = RecordStore.openRecordStore(STORE, true);
            Integer id = (Integer) recordIds.get(key);
            // A null value deletes the key's record, if it has one, so get falls back to the app
            // property or default again.
            if (value == null)
            {
                values.remove(key);
                recordIds.remove(key);
                if (id != null)
                    rs.deleteRecord(id.intValue());
                return;
            }
            // The memory copy changes before the write, so a failed write still changes what get
            // returns for the rest of the run.
            values.put(key, value);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeUTF(key);
            out.writeUTF(value);
            byte[] data = bytes.toByteArray();
            // An existing key's record is overwritten in place; a new key gets a new record whose
            // id is remembered.
            if (id != null)
                rs.setRecord(id.intValue(), data, 0, data.length);
            else
                recordIds.put(key, new Integer(rs.addRecord(data, 0, data.length)));
        }
        catch (Throwable t)
        {
        }
        finally
        {
            close(rs);
        }
    }

    private static String appProperty(String key)
    {
        try
        {
            if (SMidlet.instance != null)
            {
                String v = SMidlet.instance.getAppProperty(key);
                if (v != null)
                {
                    // A blank or whitespace-only property counts as absent.
                    v = v.trim();
                    if (v.length() > 0)
                        return v;
                }
            }
        }
        catch (Throwable t)
        {
        }
        return null;
    }

    /** True when labels of native screens should be transliterated to Latin. */
    public static boolean useLatin()
    {
        return "true".equals(getInstance().get("latin"));
    }

    /** Sets and stores the locale (call StringTable.getInstance().reload() afterwards). */
    public static void setLocale(String lang)
    {
        // The static field changes before the write, so the language switches for this run even if
        // storing fails.
        locale = lang;
        getInstance().put(LOCALE, lang);
    }

    public static String getHost()
    {
        return getInstance().get(HOST);
    }

    public static int getPort()
    {
        try
        {
            // A missing value or one that does not parse, e.g. "8o", falls back to 80.
            return Integer.parseInt(getInstance().get(PORT).trim());
        }
        catch (Throwable t)
        {
            return 80;
        }
    }

    public static String getDomain()
    {
        return getInstance().get(DOMAIN);
    }

    public static String getPath()
    {
        return getInstance().get(PATH);
    }

    /** The update-check URL, or null when none is configured. */
    public static String getUpdateUrl()
    {
        return getInstance().get(UPDATE_URL);
    }

    static
    {
        // Reading Config.locale loads the stored locale first.
        getInstance();
    }
}
