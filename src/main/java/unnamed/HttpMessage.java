/*
 * Minimal HTTP/1.1 client exchange. sendRequest writes a POST with headers, cookies and body.
 * readResponse feeds the reply one byte at a time through the state machine in parseByte, which
 * skips the status line, collects headers, then reads exactly Content-Length body bytes. Cookies
 * from Set-Cookie replies outlive reset, so they are sent back on later requests; requestCount
 * rises per sent request and falls per fully read response.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class HttpMessage {
    /**
     * Parser phase: 0 status line, 1 headers, 2 body, 4 complete.
     */
    private int state;
    /**
     * Position within a line: 0 reading name or text, 1 after the colon, 2 reading the value, 3
     * after a carriage return.
     */
    private int substate;
    private ByteArrayOutputStream body = new ByteArrayOutputStream();
    public int requestCount = 0;
    /**
     * -1 until the header block ends, then the parsed Content-Length value.
     */
    private int contentLength;
    /**
     * Response headers keyed by lower-cased name, each mapped to a String[] of its values in
     * arrival order.
     */
    public Hashtable headers = new Hashtable();
    /**
     * Written as stored; the lower-case keys host, content-type and content-length suppress the
     * matching default headers.
     */
    public Hashtable requestHeaders = new Hashtable();
    public Hashtable cookies = new Hashtable();
    private StringBuffer headerName = new StringBuffer();
    private StringBuffer headerValue = new StringBuffer();

    /**
     * Clears only per-response state; cookies and request headers survive between reads.
     */
    private void reset() {
        this.state = 0;
        this.substate = 0;
        this.headerName.setLength(0);
        this.headerValue.setLength(0);
        this.body.reset();
        this.contentLength = -1;
        this.headers.clear();
    }

    /**
     * Consumes one response byte. Example: "Content-Length: 5" then CR LF goes colon to substate
     * 1, space to 2, "5" into the value, CR to 3, and LF stores {"5"} under "content-length".
     */
    private void parseByte(byte b) throws IOException {
        switch (this.state) {
            case 0:
                switch (this.substate) {
                    case 0:
                        if (b == 13) {
                            this.substate = 3;
                            break;
                        }

                        this.headerName.append((char) b);
                        break;
                    // The status line ends at CR LF and its text is discarded; bytes after a CR
                    // other than LF are ignored.
                    case 3:
                        if (b == 10) {
                            this.state = 1;
                            this.substate = 0;
                            this.headerName.setLength(0);
                        }
                }
                break;
            case 1:
                switch (this.substate) {
                    case 0:
                        if (b == 58) {
                            this.substate = 1;
                            break;
                        }

                        if (b == 13) {
                            this.substate = 3;
                            break;
                        }

                        this.headerName.append((char) b);
                        break;
                    // Bytes between the colon and the first space are dropped; value collection
                    // starts after that space.
                    case 1:
                        if (b == 32) {
                            this.substate = 2;
                        }
                        break;
                    case 2:
                        if (b == 13) {
                            this.substate = 3;
                            break;
                        }

                        this.headerValue.append((char) b);
                        break;
                    case 3:
                        if (b == 10) {
                            // An empty name at LF is the blank line ending the headers;
                            // Content-Length must be present, and a non-numeric value makes
                            // parseInt throw NumberFormatException.
                            if (this.headerName.length() == 0) {
                                String[] length = (String[]) this.headers.get("content-length");
                                if (length == null) {
                                    throw new IOException("no Content-Length");
                                }
                                this.contentLength = Integer.parseInt(length[0]);
                                this.parseCookies();
                                // A zero or negative length skips the body phase, so readResponse
                                // returns an empty array.
                                if (this.contentLength > 0) {
                                    this.state = 2;
                                } else {
                                    this.state = 4;
                                }
                            } else {
                                String name = this.headerName.toString().toLowerCase();
                                String[] previous = null;
                                // Repeated headers are kept: the array grows by one and the new
                                // value goes last.
                                if (this.headers.containsKey(name)) {
                                    String[] merged = new String[(previous = (String[]) this.headers.get(name)).length + 1];
                                    System.arraycopy(previous, 0, merged, 0, previous.length);
                                    merged[previous.length] = this.headerValue.toString();
                                    this.headers.put(name, merged);
                                } else {
                                    String[] values = new String[]{this.headerValue.toString()};
                                    this.headers.put(name, values);
                                }

                                this.substate = 0;
                            }

                            this.headerName.setLength(0);
                            this.headerValue.setLength(0);
                        }
                }
                break;
            // Bytes are appended until the body holds contentLength bytes, then the phase becomes
            // 4 and readResponse stops reading.
            case 2:
                if (this.body.size() < this.contentLength) {
                    this.body.write(b);
                }

                if (this.body.size() == this.contentLength) {
                    this.state = 4;
                }
            default:
        }

    }

    /**
     * For each Set-Cookie value, keeps the first ';'-separated field and splits it at the first
     * '=' into name and value; a later cookie with the same name replaces the earlier one, and a
     * field without '=' makes substring throw.
     */
    private void parseCookies() {
        String[] cookies = (String[]) this.headers.get("set-cookie");
        if (cookies != null) {
            for (int i = 0; i < cookies.length; ++i) {
                Vector values = KeyTable.split(cookies[i], ';');
                String cookie = (String) values.elementAt(0);
                int equalSignPos = cookie.indexOf("=");
                String key = cookie.substring(0, equalSignPos);
                String value = cookie.substring(equalSignPos + 1);
                this.cookies.put(key, value);
            }

        }
    }

    /**
     * Writes the request line, the stored headers in Hashtable order, a Cookie header, and default
     * Host, Content-Type and Content-Length unless overridden, then length bytes of data from
     * offset, and flushes; getBytes uses the platform default encoding.
     */
    public final void sendRequest(OutputStream out, String host, String path, byte[] data, int offset, int length) throws IOException {
        StringBuffer requestHeader = (new StringBuffer()).append("POST ").append(path).append(" HTTP/1.1\r\n");
        out.write(requestHeader.toString().getBytes());
        String key;
        String value;
        Enumeration headers = this.requestHeaders.keys();
        while (headers.hasMoreElements()) {
            key = (String) headers.nextElement();
            value = (String) this.requestHeaders.get(key);
            StringBuffer header = (new StringBuffer()).append(key).append(": ").append(value).append("\r\n");
            out.write(header.toString().getBytes());
        }

        // All cookies share one header, joined as name=value with "; " between them, e.g. "Cookie:
        // a=1; b=2".
        if (this.cookies.size() > 0) {
            out.write("Cookie: ".getBytes());
            headers = this.cookies.keys();
            String separator = "";

            while (headers.hasMoreElements()) {
                String name = (String) headers.nextElement();
                String cookieValue = (String) this.cookies.get(name);
                out.write(((new StringBuffer()).append(separator).append(name).append("=").append(cookieValue)).toString().getBytes());
                separator = "; ";
            }

            out.write("\r\n".getBytes());
        }

        if (!this.requestHeaders.containsKey("host")) {
            StringBuffer hostHeader = (new StringBuffer()).append("Host: ").append(host).append("\r\n");
            out.write(hostHeader.toString().getBytes());
        }

        if (!this.requestHeaders.containsKey("content-type")) {
            out.write("Content-Type: text/xml; charset=utf-8\r\n".getBytes());
        }

        // The default Content-Length line also carries the blank line that ends the headers:
        // length 42 writes "Content-Length: 42" and two CR LF pairs. A caller-supplied length gets
        // only the closing CR LF here.
        if (!this.requestHeaders.containsKey("content-length")) {
            StringBuffer lengthHeader = (new StringBuffer()).append("Content-Length: ").append(length).append("\r\n\r\n");
            out.write(lengthHeader.toString().getBytes());
        } else {
            out.write("\r\n".getBytes());
        }

        out.write(data, offset, length);
        out.flush();
        synchronized (this) {
            ++this.requestCount;
        }
    }

    /**
     * Returns the body, or null when the stream ends first; the count is lowered only for a
     * complete response.
     */
    public final byte[] readResponse(InputStream in) throws IOException {
        this.reset();

        int b;
        // The state is tested before each read, so no byte beyond the body is taken from in.
        for (; this.state != 4; this.parseByte((byte) b)) {
            if ((b = in.read()) == -1) {
                return null;
            }
        }

        synchronized (this) {
            --this.requestCount;
        }

        return this.body.toByteArray();
    }
}
