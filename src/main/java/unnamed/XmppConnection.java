/*
 * Holds the state of one XMPP connection: socket, streams, host, port, service name, connection
 * and session state objects, and an HttpMessage buffer. The private fields are reached through
 * static get/set pairs that take the instance. Each setter returns the value it stored, so the
 * call can be used inline. startReader launches a ReaderThread given this connection. The
 * constructor opens nothing, so the socket, streams and states stay null until their setters are
 * called.
 */
package unnamed;

import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.SocketConnection;

public final class XmppConnection extends BaseConnection {

    private SocketConnection socket;

	private InputStream input;

	private OutputStream output;

	private ConnectionState state;

	private SessionState session;

	private String host;

	private int port;

	private String serviceName;
	
	/**
	 * Created with the connection and never replaced, since no setter exists for it; getBuffer
	 * returns the same object every time.
	 */
	private HttpMessage buffer = new HttpMessage();


	/**
	 * Only stores the endpoint settings and hands the listener to BaseConnection; no network
	 * activity happens here.
	 */
	public XmppConnection(String server, int port,
			String serviceName, ConnectionListener listener) {
		super(listener);
		this.host = server;
		this.port = port;
		this.serviceName = serviceName;
	}
	
	public final void cleanup(){
		
	}
	
	/**
	 * Each call starts a new thread.
	 */
	public final void startReader(){
		new ReaderThread(this).start();
	}
	
	

	public static OutputStream getOutput(XmppConnection instance) {
		return instance.output;
	}

	public static String getHost(XmppConnection instance) {
		return instance.host;
	}

	public static String getServiceName(XmppConnection instance) {
		return instance.serviceName;
	}

	public static HttpMessage getBuffer(XmppConnection instance) {
		return instance.buffer;
	}

	public static InputStream getInput(XmppConnection instance) {
		return instance.input;
	}

	public static int getPort(XmppConnection instance) {
		return instance.port;
	}

	/**
	 * Returning newSocket lets a caller store and use the socket in one expression.
	 */
	public static SocketConnection setSocket(XmppConnection instance,
			SocketConnection newSocket) {
		instance.socket = newSocket;
		return newSocket;
	}

	public static InputStream setInput(XmppConnection instance,
			InputStream newInputStream) {
		instance.input = newInputStream;
		return newInputStream;
	}

	public static SocketConnection getSocket(XmppConnection instance) {
		return instance.socket;
	}

	public static OutputStream setOutput(XmppConnection instance,
			OutputStream newOutputStream) {
		instance.output = newOutputStream;
		return newOutputStream;
	}

	public static SessionState setSession(XmppConnection instance, SessionState ses) {
		instance.session = ses;
		return ses;
	}

	public static ConnectionState setState(XmppConnection instance, ConnectionState con) {
		instance.state = con;
		return con;
	}

	public static SessionState getSession(XmppConnection instance) {
		return instance.session;
	}

	public static ConnectionState getState(XmppConnection instance) {
		return instance.state;
	}
}
