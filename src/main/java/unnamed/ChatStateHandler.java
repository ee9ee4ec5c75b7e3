package unnamed;

/**
 * Receives messages that carry a chat-state element and reports them to the roster screen as an
 * Event: active while the contact is composing (and the message has no body).
 */
public final class ChatStateHandler implements PacketListener
{
	private final RosterScreen screen;

	public ChatStateHandler(RosterScreen screen)
	{
		this.screen = screen;
	}

	public final void onPacket(XmlElement message)
	{
		XmlElement state = message.getChild(Session.CHATSTATES_NS, Session.CHATSTATE_ELEMENT);
		String from = message.getAttribute("from");
		if (state == null || from == null)
		{
			return;
		}
		boolean composing = "composing".equals(state.name) || state.getChild(null, "composing") != null;
		boolean active = composing && message.getChild(null, "body") == null;
		this.screen.onEvent(new Event(Contact.bareJid(from), active));
	}
}
