package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import msonar.SMidlet;

/**
 * The remote app configuration: ad mode and interstitial (from the app properties) and the
 * update check, which asks the update URL over HTTP and reads a flat JSON object.
 */
public final class Account
{
    private static Account instance = null;

    /** Ad mode; "NONE" means no ads anywhere. */
    public String mode;
    /** Texts and link of the last update-check reply. */
    public String title = "";
    public String message = "";
    public String url = null;

    private boolean interstitial;
    private final Vector items = new Vector();

    private Account()
    {
    }

    /** The shared instance; its ad values are read from Config each time it is asked for. */
    public static synchronized Account getInstance()
    {
        if (instance == null)
            instance = new Account();
        Config c = Config.getInstance();
        instance.mode = c.get(Config.AD_MODE, "NONE").trim();
        instance.interstitial = "true".equals(c.get(Config.AD_INTERSTITIAL, "false").trim().toLowerCase());
        return instance;
    }

    /** Banner ads may be shown. */
    public boolean isEnabled()
    {
        return !"NONE".equals(mode);
    }

    /** The full-screen ad may be put between screens. */
    public boolean hasInterstitial()
    {
        return isEnabled() && interstitial;
    }

    /** Remote items; none are configured, so this is empty. */
    public Vector getItems()
    {
        return items;
    }

    /**
     * Asks the update URL: "OK", "NON_MANDATORY_UPFATE", "MANDATORY_UPFATE", "NETWORK_ERROR" or
     * "JSON_ERROR" (never null). Blocks, so run it off the UI threads.
     */
    public String getResult()
    {
        String base = Config.getUpdateUrl();
        if ((base == null) || (base.length() == 0))
            return "OK";
        String version = null;
        if (SMidlet.instance != null)
            version = SMidlet.instance.getAppProperty("MIDlet-Version");
        if (version == null)
            version = "";
        String address = base + ((base.indexOf('?') >= 0) ? "&" : "?") + "version=" + version.trim();

        String body;
        HttpConnection conn = null;
        InputStream in = null;
        try
        {
            conn = (HttpConnection) Connector.open(address);
            conn.setRequestMethod(HttpConnection.GET);
            if (conn.getResponseCode() != HttpConnection.HTTP_OK)
                return "NETWORK_ERROR";
            in = conn.openInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buf = new byte[256];
            int n;
            while ((n = in.read(buf)) > 0)
                bytes.write(buf, 0, n);
            body = KeyTable.decode(bytes.toByteArray());
        }
        catch (Throwable t)
        {
            return "NETWORK_ERROR";
        }
        finally
        {
            try
            {
                if (in != null)
                    in.close();
                if (conn != null)
                    conn.close();
            }
            catch (Throwable t)
            {
            }
        }

        Hashtable reply = parseObject(body);
        if ((reply == null) || !(reply.get("result") instanceof String))
            return "JSON_ERROR";
        String t = (String) reply.get("title");
        String m = (String) reply.get("message");
        title = (t != null) ? t : "";
        message = (m != null) ? m : "";
        url = (String) reply.get("url");
        if ((url != null) && (url.length() == 0))
            url = null;
        return (String) reply.get("result");
    }

    /** The link "Update" opens: the reply's url, else the update URL. */
    public String getUpdateLink()
    {
        return (url != null) ? url : Config.getUpdateUrl();
    }

    /**
     * Reads one flat JSON object of string (or bare literal) values; null if the text is not
     * such an object.
     */
    static Hashtable parseObject(String s)
    {
        Hashtable map = new Hashtable();
        int[] pos = {0};
        try
        {
            skip(s, pos);
            if (s.charAt(pos[0]) != '{')
                return null;
            pos[0]++;
            skip(s, pos);
            if (s.charAt(pos[0]) == '}')
            {
                pos[0]++;
            }
            else
            {
                while (true)
                {
                    skip(s, pos);
                    String key = readString(s, pos);
                    skip(s, pos);
                    if (s.charAt(pos[0]) != ':')
                        return null;
                    pos[0]++;
                    skip(s, pos);
                    String value;
                    if (s.charAt(pos[0]) == '"')
                        value = readString(s, pos);
                    else
                    {
                        int start = pos[0];
                        while ((pos[0] < s.length()) && (",} \t\r\n".indexOf(s.charAt(pos[0])) < 0))
                            pos[0]++;
                        value = s.substring(start, pos[0]);
                        if ((value.length() == 0) || (value.indexOf('{') >= 0) || (value.indexOf('[') >= 0))
                            return null;
                        if (value.equals("null"))
                            value = null;
                    }
                    if (value != null)
                        map.put(key, value);
                    skip(s, pos);
                    char c = s.charAt(pos[0]++);
                    if (c == '}')
                        break;
                    if (c != ',')
                        return null;
                }
            }
            skip(s, pos);
            if (pos[0] != s.length())
                return null;
            return map;
        }
        catch (RuntimeException e)
        {
            return null;
        }
    }

    private static void skip(String s, int[] pos)
    {
        while ((pos[0] < s.length()) && (" \t\r\n".indexOf(s.charAt(pos[0])) >= 0))
            pos[0]++;
    }

    private static String readString(String s, int[] pos)
    {
        if (s.charAt(pos[0]) != '"')
            throw new IllegalArgumentException();
        pos[0]++;
        StringBuffer sb = new StringBuffer();
        while (true)
        {
            char c = s.charAt(pos[0]++);
            if (c == '"')
                return sb.toString();
            if (c != '\\')
            {
                sb.append(c);
                continue;
            }
            c = s.charAt(pos[0]++);
            switch (c)
            {
                case 'n': sb.append('\n'); break;
                case 't': sb.append('\t'); break;
                case 'r': sb.append('\r'); break;
                case 'b': sb.append('\b'); break;
                case 'f': sb.append('\f'); break;
                case 'u':
                    sb.append((char) Integer.parseInt(s.substring(pos[0], pos[0] + 4), 16));
                    pos[0] += 4;
                    break;
                default: sb.append(c); break;
            }
        }
    }
}
