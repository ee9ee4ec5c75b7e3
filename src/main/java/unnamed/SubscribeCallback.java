package unnamed;

/**
 * Handles the reply to a register/remove iq sent to a transport: a result updates the contact's
 * rows and the roster menu, an error is shown through RosterScreen.onError.
 */
public final class SubscribeCallback implements PacketListener
{
	private final RosterScreen screen;

	public SubscribeCallback(RosterScreen screen, int mode)
	{
		this.screen = screen;
	}

	public final void onPacket(XmlElement iq)
	{
		String from = iq.getAttribute("from");
		String type = iq.getAttribute("type");
		Contact contact = RosterScreen.getCore(this.screen).roster.find(from);
		if ("error".equals(type))
		{
			if (contact == null)
			{
				contact = new Contact(from, null, "unknown", null);
			}
			this.screen.onError(contact, Contact.errorText(iq), iq);
		}
		else if ("result".equals(type))
		{
			try
			{
				Display.lock();
				if (contact != null)
				{
					RosterScreen.applyContactOf(this.screen, contact, 2);
				}
				RosterScreen.rebuildMenuOf(this.screen);
				this.screen.requestRepaint();
			}
			finally
			{
				Display.unlock();
			}
		}
	}
}
