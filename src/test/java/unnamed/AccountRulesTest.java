/*
 * Checks, with JUnit, the pieces that starting and the account rely on. Session's DIGEST-MD5
 * answer is reached by reflection and compared with an RFC 2831 value computed here. HttpMessage
 * writes and reads BOSH traffic through in-memory streams, and SessionState builds body wrappers
 * that kXML parses back. Each language's string table is reloaded and compared line by line with
 * its resource file, and Account.parseObject gets good and bad JSON. The string table test starts
 * the MIDlet through App and changes the shared Config.locale and StringTable, then sets both back
 * to English.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;

/**
 * The rules the start and account jobs rest on: the SASL DIGEST-MD5 response, BOSH requests
 * and replies, string table loading and the update reply.
 */
public class AccountRulesTest
{
    /**
     * Every part goes into one MD5 digest in order, so md5hex(a, b) is the hash of a followed by
     * b. Masking each byte to 0..255 before %02x gives exactly two lowercase hex digits per byte,
     * 32 in all.
     */
    static String md5hex(byte[]... parts) throws Exception
    {
        MessageDigest md = MessageDigest.getInstance("MD5");
        for (byte[] p : parts)
            md.update(p);
        StringBuilder sb = new StringBuilder();
        for (byte b : md.digest())
            sb.append(String.format("%02x", b & 0xff));
        return sb.toString();
    }

    /** RFC 2831 response value, computed here independently of the program. */
    static String rfc2831(String user, String realm, String password, String nonce, String cnonce, String uri) throws Exception
    {
        // The first part of A1 is the raw 16-byte MD5 of user:realm:password, not its hex form. It
        // is hashed together with :nonce:cnonce to give HA1.
        byte[] secret = MessageDigest.getInstance("MD5").digest((user + ":" + realm + ":" + password).getBytes("UTF-8"));
        String ha1 = md5hex(secret, (":" + nonce + ":" + cnonce).getBytes("UTF-8"));
        // With qop auth, A2 is only AUTHENTICATE: followed by the digest-uri.
        String ha2 = md5hex(("AUTHENTICATE:" + uri).getBytes("UTF-8"));
        // The response hashes HA1, the nonce, the count 00000001, the cnonce, qop and HA2, joined
        // by colons. The count is fixed because each call answers a single challenge.
        return md5hex((ha1 + ":" + nonce + ":00000001:" + cnonce + ":auth:" + ha2).getBytes("UTF-8"));
    }

    /** Session's answer to a decoded DIGEST-MD5 challenge, as name -> value. */
    static Map<String, String> respond(String challenge) throws Exception
    {
        // Session is built through its no-argument constructor and given user, password and domain
        // by reflection, so digestResponse runs with no connection or login.
        Constructor<Session> c = Session.class.getDeclaredConstructor();
        c.setAccessible(true);
        Session s = c.newInstance();
        String[][] fields = { { "user", "alice" }, { "password", "alice-secret" }, { "domain", "localhost" } };
        for (String[] f : fields)
        {
            Field field = Session.class.getDeclaredField(f[0]);
            field.setAccessible(true);
            field.set(s, f[1]);
        }
        Method m = Session.class.getDeclaredMethod("digestResponse", String.class);
        m.setAccessible(true);
        Map<String, String> map = new TreeMap<String, String>();
        // A value in quotes may hold commas and is taken from group 3; an unquoted value runs to
        // the next comma and is taken from group 2. That is how realm "my,realm" comes back whole.
        // If a name repeats, the TreeMap keeps its last value.
        Matcher mt = Pattern.compile("([a-z-]+)=(\"([^\"]*)\"|[^,]*)").matcher((String) m.invoke(s, challenge));
        while (mt.find())
            map.put(mt.group(1), mt.group(3) != null ? mt.group(3) : mt.group(2));
        return map;
    }

    @Test
    public void saslDigestMd5Response() throws Exception
    {
        // The oracle against RFC 2831's own example.
        assertEquals("d388dad90d4bbd760a152321f2143af7",
                rfc2831("chris", "elwood.innosoft.com", "secret", "OA6MG9tEQGm2hh", "OA6MHXh6VqTrRk", "imap/elwood.innosoft.com"));
        // The challenge mixes quoted and unquoted values and has a realm containing a comma, so
        // Session must split it by quotes and not at every comma.
        Map<String, String> r = respond("realm=\"my,realm\",nonce=\"OA6MG9tEQGm2hh\",qop=\"auth\",charset=utf-8,algorithm=md5-sess");
        assertEquals("alice", r.get("username"));
        assertEquals("my,realm", r.get("realm"));
        assertEquals("xmpp/localhost", r.get("digest-uri"));
        assertEquals("00000001", r.get("nc"));
        assertEquals("auth", r.get("qop"));
        // The cnonce is random, so the expected response is recomputed from the cnonce that
        // Session actually sent.
        assertEquals(rfc2831("alice", "my,realm", "alice-secret", "OA6MG9tEQGm2hh", r.get("cnonce"), "xmpp/localhost"), r.get("response"));
        // No realm in the challenge: the domain is the realm; a fresh cnonce each time.
        Map<String, String> r2 = respond("nonce=\"n2\",qop=\"auth\",algorithm=md5-sess");
        assertEquals("localhost", r2.get("realm"));
        // Comparing the cnonces of two answers shows that a new cnonce is made on each call.
        assertNotEquals(r.get("cnonce"), r2.get("cnonce"));
        assertEquals(rfc2831("alice", "localhost", "alice-secret", "n2", r2.get("cnonce"), "xmpp/localhost"), r2.get("response"));
    }

    /**
     * Namespace processing is on, so xmlns declarations are read as namespaces rather than plain
     * attributes before NodeReader.parseTree builds the element tree.
     */
    static XmlElement parse(String xml) throws Exception
    {
        KXmlParser p = new KXmlParser();
        p.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        p.setInput(new ByteArrayInputStream(xml.getBytes("UTF-8")), "UTF-8");
        return NodeReader.parseTree(p);
    }

    @Test
    public void boshRequestsAndReplies() throws Exception
    {
        HttpMessage http = new HttpMessage();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] body = "<body rid='1'/>".getBytes("UTF-8");
        // Two requests on one stream show that each one is complete and that they follow each
        // other with nothing between them.
        http.sendRequest(out, "127.0.0.1", "/http-bind", body, 0, body.length);
        http.sendRequest(out, "127.0.0.1", "/http-bind", body, 0, body.length);
        String req = out.toString("UTF-8");
        assertTrue(req, req.startsWith("POST /http-bind HTTP/1.1\r\n"));
        // 15 is the byte length of <body rid='1'/>. The first body must run straight into the
        // second POST.
        assertTrue(req, req.contains("Host: 127.0.0.1\r\n") && req.contains("Content-Length: 15\r\n\r\n<body rid='1'/>POST"));
        // requestCount goes up by one per request sent. After both replies below have been read,
        // it is 0 again.
        assertEquals(2, http.requestCount);
        // Two replies on one socket: any header case, the body by its byte length, the cookie kept.
        String two = "HTTP/1.1 200 OK\r\nSet-Cookie: s=1; Path=/\r\nCONTENT-length: 6\r\n\r\n<ok1/>"
                + "HTTP/1.1 200 OK\r\nContent-Type: text/xml\r\nContent-Length: 11\r\n\r\n<m>\u0416\u0436</m>";
        ByteArrayInputStream in = new ByteArrayInputStream(two.getBytes("UTF-8"));
        // The first reply has a header name in odd case and a length of 6 for <ok1/>. Its
        // Set-Cookie value s=1 is kept without Path, and the next request sends it back.
        assertEquals("<ok1/>", new String(http.readResponse(in), "UTF-8"));
        // This body is 9 characters but 11 UTF-8 bytes, because each Cyrillic letter takes two, so
        // Content-Length counts bytes.
        assertEquals("<m>\u0416\u0436</m>", new String(http.readResponse(in), "UTF-8"));
        // At the end of the stream readResponse returns null instead of throwing.
        assertNull("stream ended", http.readResponse(in));
        assertEquals(0, http.requestCount);
        out.reset();
        http.sendRequest(out, "127.0.0.1", "/http-bind", body, 0, body.length);
        assertTrue(out.toString("UTF-8").contains("Cookie: s=1\r\n"));
        // A set Host header is sent alone; the length is that of the range sent.
        out.reset();
        // A host entry in requestHeaders replaces the Host line that would otherwise be built from
        // the address argument.
        http.requestHeaders.put("host", "example.org");
        // Offset 1 and length 4 select the bytes body from <body rid='1'/>, so Content-Length is
        // 4.
        http.sendRequest(out, "127.0.0.1", "/http-bind", body, 1, 4);
        assertFalse(out.toString("UTF-8"), out.toString("UTF-8").contains("Host: 127.0.0.1"));
        assertTrue(out.toString("UTF-8"), out.toString("UTF-8").endsWith("Content-Length: 4\r\n\r\nbody"));
        try
        {
            // readResponse reads a body only by its length. A chunked reply carries no
            // Content-Length, so it must throw an IOException with this message.
            http.readResponse(new ByteArrayInputStream("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n6\r\n<ok1/>\r\n0\r\n\r\n".getBytes("UTF-8")));
            fail("a reply without Content-Length cannot be read");
        }
        catch (IOException e)
        {
            assertEquals("no Content-Length", e.getMessage());
        }

        // The creation body uses rid 100, and each later wrap takes the next number, 101 and 102
        // below.
        SessionState s = new SessionState(100);
        XmlElement create = parse(s.createBody("localhost", null));
        assertEquals("100", create.getAttribute("rid"));
        assertEquals("localhost", create.getAttribute("to"));
        // The server's reply sets the sid and the wait value, which later wraps are checked
        // against.
        s.update(parse("<body xmlns='http://jabber.org/protocol/httpbind' sid='S1' wait='30' requests='2'/>"));
        assertEquals(30, s.wait);
        XmlElement b = parse(s.wrap("<iq xmlns='jabber:client' id='a'/>", "localhost"));
        assertEquals("101|S1|iq", b.getAttribute("rid") + "|" + b.getAttribute("sid") + "|" + b.getChildren()[0].name);
        // restartPending makes the next empty wrap a restart body with no children. The flag is
        // cleared afterwards, so the wrap after it has no restart attribute.
        s.restartPending = true;
        b = parse(s.wrap("", "localhost"));
        assertEquals("102|true|0", b.getAttribute("rid") + "|" + b.getAttribute("restart") + "|" + b.getChildren().length);
        assertNull("restart once", parse(s.wrap("", "localhost")).getAttribute("restart"));
        // terminatePending gives a body of type terminate and also sets terminated.
        s.terminatePending = true;
        assertEquals("terminate", parse(s.wrap("", "localhost")).getAttribute("type"));
        assertTrue(s.terminated);
    }

    @Test
    public void stringTablesLoad() throws Exception
    {
        // App.start launches the MIDlet once per JVM, so LanguageStrings and StringTable come from
        // the real resources.
        App.start();
        Map<String, Map<String, String>> files = new TreeMap<String, Map<String, String>>();
        for (Enumeration e = LanguageStrings.getInstance().keys(); e.hasMoreElements();)
        {
            String lang = (String) e.nextElement();
            Map<String, String> lines = new TreeMap<String, String>();
            // Each language code lang names a resource /common.lang made of id TAB text lines. The
            // id is what comes before the first tab, and the text after it is trimmed.
            BufferedReader r = new BufferedReader(new InputStreamReader(getClass().getResourceAsStream("/common." + lang), "UTF-8"));
            for (String line; (line = r.readLine()) != null;)
                lines.put(line.substring(0, line.indexOf('\t')), line.substring(line.indexOf('\t') + 1).trim());
            // Setting the locale and reloading makes getString answer in that language, so each
            // file line can be compared with the entry for its numeric id.
            Config.locale = lang;
            StringTable.getInstance().reload();
            for (Map.Entry<String, String> l : lines.entrySet())
                assertEquals(lang + " " + l.getKey(), l.getValue(), StringTable.getInstance().getString(Integer.parseInt(l.getKey())));
            files.put(lang, lines);
        }
        assertEquals("English", LanguageStrings.getInstance().get("en"));
        assertEquals("\u0420\u0443\u0441\u0441\u043a\u0438\u0439", LanguageStrings.getInstance().get("ru"));
        // An id present in only one of the two files makes the key sets differ.
        assertEquals("same ids in every language", files.get("en").keySet(), files.get("ru").keySet());
        // Config and StringTable are shared by every test in this JVM, so English is restored
        // here.
        Config.locale = "en";
        StringTable.getInstance().reload();
    }

    @Test
    public void updateReplies() throws Exception
    {
        Hashtable reply = Account.parseObject(
                "{\"result\": \"MANDATORY_UPFATE\", \"title\": \"Up \\\"now\\\"\", \"message\": \"a\\nb \\u0416\", \"url\": \"http://x/d\", \"n\": 2, \"z\": null}\n");
        assertEquals("MANDATORY_UPFATE", reply.get("result"));
        assertEquals("Up \"now\"", reply.get("title"));
        assertEquals("a\nb \u0416", reply.get("message"));
        assertEquals("http://x/d", reply.get("url"));
        assertEquals("2", reply.get("n"));
        assertFalse(reply.containsKey("z"));
        // Each input must give null rather than throw: markup, empty text, trailing text after the
        // object, an object as a value, an unclosed object and a missing colon.
        String[] bad = { "<html>not json</html>", "", "{\"result\":\"OK\"} x", "{\"result\":{\"a\":\"b\"}}", "{\"result\":\"OK\"", "{\"result\" \"OK\"}" };
        for (String b : bad)
            assertNull(b, Account.parseObject(b));
    }
}
