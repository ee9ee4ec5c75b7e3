/*
 * Records the disco#info reply for one target JID into the roster screen's table, one entry per
 * identity and per feature child of the query. The first gateway identity marks the JID as a
 * transport in the roster's gateway table, creating a contact with subscription "unknown" when the
 * roster has none. The menu is then rebuilt and a repaint requested. Every change runs under the
 * display lock.
 */
package unnamed;

/**
 * Handles the disco#info reply of one JID: its identities and features are recorded in the roster
 * screen's table, and a gateway identity makes the JID a transport (roster.gateways).
 */
public final class DiscoInfoCallback implements PacketListener
{
	private final RosterScreen screen;

	private final String targetJid;

	public DiscoInfoCallback(RosterScreen screen, int mode, String targetJid, int[] queryCodes)
	{
		this.screen = screen;
		this.targetJid = targetJid;
	}

	public final void onPacket(XmlElement iq)
	{
		// Error replies, and any reply that is not a result, leave the table untouched.
		if (!"result".equals(iq.getAttribute("type")))
		{
			return;
		}
		XmlElement query = iq.getChild(Session.INFO_NS, "query");
		if (query == null)
		{
			return;
		}
		RosterStore roster = RosterScreen.getCore(this.screen).roster;
		String gatewayType = null;
		try
		{
			// The lock covers every table and roster change and is released in finally even if one
			// of them throws.
			Display.lock();
			XmlElement[] children = query.getChildren();
			for (int i = 0; i < children.length; i++)
			{
				XmlElement child = children[i];
				if ("identity".equals(child.name))
				{
					String category = child.getAttribute("category");
					String type = child.getAttribute("type");
					// Identity keys read as jid#category/type, e.g.
					// conf.example.org#conference/text; feature keys read as jid#var.
					RosterScreen.putEntryOf(this.screen, this.screen.tabs, this.targetJid,
							this.targetJid + "#" + category + "/" + type, child.getAttribute("name"), "identity");
					// Only the first gateway identity sets the type; a missing type attribute
					// becomes "", so the JID is still marked as a gateway.
					if ("gateway".equals(category) && gatewayType == null)
					{
						gatewayType = type == null ? "" : type;
					}
				}
				else if ("feature".equals(child.name))
				{
					String var = child.getAttribute("var");
					RosterScreen.putEntryOf(this.screen, this.screen.tabs, this.targetJid,
							this.targetJid + "#" + var, var, "feature");
				}
			}
			if (gatewayType != null)
			{
				roster.gateways.put(this.targetJid, new Object[] {gatewayType});
				Contact contact = roster.find(this.targetJid);
				if (contact == null)
				{
					contact = new Contact(this.targetJid, null, "unknown", null);
					// The contact is keyed by its normalized bare JID, which the Contact
					// constructor computes.
					roster.contacts.put(contact.jid, contact);
				}
				contact.gateway = gatewayType;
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
