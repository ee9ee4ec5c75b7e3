package unnamed;

/**
 * A group-chat room: its JID is the room's bare JID, its presences are the occupants' (from
 * room/nick), its conversations are keyed by room/nick, and it knows the room subject and the own
 * nick in the room.
 */
public class ChatRoom extends Contact
{
	public String subject = "";

	/** The own nick in the room. */
	public String nick;

	public ChatRoom(String roomJid, String nick)
	{
		super(roomJid, null, "none", null);
		this.nick = nick == null ? "" : nick;
	}
}
