/*
 * On each timer run, sends an IQ get with a query child in Session.INFO_NS to a fixed host over
 * the connection.
 */
package unnamed;

import java.util.TimerTask;

public final class PollTask extends TimerTask
{
	private final BaseConnection conn;

	public PollTask (BaseConnection conn)
	{
		this.conn = conn;
	}

	public final void run()
	{
		XmlElement request = new IqRequest ("chat.facebook.com", "get");
		request.addChild (Session.INFO_NS, "query");

		this.conn.send(request.toXml());
	}
}
