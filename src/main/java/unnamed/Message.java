package unnamed;

/**
 * One chat history entry as ChatScreen shows it: the text, the label shown in brackets, the
 * stanza type and who wrote it (0 = the own account, 1 = received).
 */
public final class Message
{
	/** The message text. */
	public String body;

	/** The label shown as "[label] " before the text; "" for none. */
	public String label = "";

	/** The stanza type: chat, groupchat, headline, error, normal. */
	public String stanzaType = "chat";

	public byte type;

	public Message(String body, byte type)
	{
		this.body = body == null ? "" : body;
		this.type = type;
	}
}
