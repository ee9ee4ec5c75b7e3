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
		// Each timer run sends one "get" iq carrying the query namespace.
		Node request = new IqRequest ("chat.facebook.com", "get");
		request.addAttribute (ImageCache.queryNamespace, "query");

		this.conn.send(request.toXml());
	}
}
