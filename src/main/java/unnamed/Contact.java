package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A roster contact: bare JID, nickname, subscription and groups, the presences of its resources
 * (highest priority first), and the unread messages of each conversation (one per full JID).
 */
public class Contact
{
	public String jid;

	public String nickname;

	/** none, to, from, both, or unknown for a contact that is only known by its presence. */
	public String subscription;

	public String[] groups;

	/** The transport name when this contact is a gateway, else null. */
	public String gateway = null;

	/** Null when there is none; sorted by priority, highest first. */
	public PresenceStanza[] presences = null;

	/** 0 online, 1 chat, 2 away, 3 xa, 4 dnd, 5 offline. */
	public int status = 5;

	public boolean hasUnread = false;

	/** Set once a message was exchanged in this run. */
	public boolean active = false;

	/** Object[]{String fullJid, Vector unread} with unread entries String[]{from, text, label, type}. */
	public Vector conversations = new Vector();

	private Hashtable lastMessages = new Hashtable();

	private XmlElement lastReceived = null;

	public Contact(String jid, String nickname, String subscription, String[] groups)
	{
		this.jid = normalizeJid(bareJid(jid));
		this.nickname = nickname == null ? "" : nickname;
		this.subscription = subscription;
		this.groups = groups == null ? new String[0] : groups;
	}

	/**
	 * The nickname, or the JID when there is none.
	 */
	public String getName()
	{
		if (this.nickname != null && this.nickname.length() > 0)
		{
			return this.nickname;
		}
		return this.jid;
	}

	/**
	 * Replaces the presence of the same resource; an unavailable or error presence only removes it.
	 */
	public void updatePresence(PresenceStanza presence)
	{
		String from = presence.getAttribute("from");
		String key = normalizeJid(from == null ? this.jid : from);
		String type = presence.getAttribute("type");
		Vector list = new Vector();
		for (int i = 0; this.presences != null && i < this.presences.length; i++)
		{
			String other = this.presences[i].getAttribute("from");
			if (!key.equals(normalizeJid(other == null ? this.jid : other)))
			{
				list.addElement(this.presences[i]);
			}
		}
		if (type == null)
		{
			int priority = priorityOf(presence);
			int pos = 0;
			while (pos < list.size() && priorityOf((PresenceStanza) list.elementAt(pos)) >= priority)
			{
				pos++;
			}
			list.insertElementAt(presence, pos);
		}
		if (list.size() == 0)
		{
			this.presences = null;
			this.status = 5;
		}
		else
		{
			this.presences = new PresenceStanza[list.size()];
			list.copyInto(this.presences);
			this.status = statusOf(this.presences[0]);
		}
	}

	private static int priorityOf(PresenceStanza presence)
	{
		try
		{
			return presence.getPriority();
		}
		catch (RuntimeException e)
		{
			return 0;
		}
	}

	/**
	 * For a full JID the presence of that resource or null. For null or a bare JID the best
	 * presence, or an unavailable placeholder from that JID, never null.
	 */
	public PresenceStanza getPresence(String jid)
	{
		if (jid != null && jid.indexOf('/') >= 0)
		{
			String key = normalizeJid(jid);
			for (int i = 0; this.presences != null && i < this.presences.length; i++)
			{
				String from = this.presences[i].getAttribute("from");
				if (from != null && key.equals(normalizeJid(from)))
				{
					return this.presences[i];
				}
			}
			return null;
		}
		if (this.presences != null && this.presences.length > 0)
		{
			return this.presences[0];
		}
		PresenceStanza placeholder = new PresenceStanza();
		placeholder.setAttribute("from", jid == null ? this.jid : jid);
		placeholder.setAttribute("type", "unavailable");
		return placeholder;
	}

	public int getStatus(String jid)
	{
		return statusOf(this.getPresence(jid));
	}

	public static int statusOf(PresenceStanza presence)
	{
		if (presence == null || presence.getAttribute("type") != null)
		{
			return 5;
		}
		String show = presence.getShow();
		if ("chat".equals(show))
		{
			return 1;
		}
		if ("away".equals(show))
		{
			return 2;
		}
		if ("xa".equals(show))
		{
			return 3;
		}
		if ("dnd".equals(show))
		{
			return 4;
		}
		return 0;
	}

	public boolean isOnline()
	{
		return this.status != 5;
	}

	public boolean isOnline(PresenceStanza presence)
	{
		return presence != null && presence.getAttribute("type") == null;
	}

	/**
	 * Stores the message as an unread entry of the conversation with jid (this contact's JID when
	 * null). A message without a from is an own message and gets the own JID as sender.
	 */
	public void addMessage(String jid, MessageStanza message)
	{
		String key = normalizeJid(jid == null ? this.jid : jid);
		String from = message.getAttribute("from");
		String type = message.getAttribute("type");
		if (type == null)
		{
			type = "chat";
		}
		String text = message.getBody();
		if (text == null && "error".equals(type))
		{
			text = errorText(message);
		}
		String[] entry = new String[4];
		entry[0] = from != null ? from : ownJid();
		entry[1] = text == null ? "" : text;
		entry[2] = "groupchat".equals(type) ? resourceOf(from) : "";
		entry[3] = type;

		Vector unread = this.conversation(key);
		if (unread == null)
		{
			unread = new Vector();
			this.conversations.addElement(new Object[] {key, unread});
		}
		unread.addElement(entry);
		this.hasUnread = true;
		this.active = true;
		if (from != null)
		{
			this.lastMessages.put(key, message);
			this.lastReceived = message;
		}
	}

	private static String ownJid()
	{
		String own = Session.getInstance().jid;
		return own == null ? "" : own;
	}

	/**
	 * The condition (or text) of an error stanza's error child.
	 */
	static String errorText(XmlElement stanza)
	{
		XmlElement error = stanza.getChild(null, "error");
		if (error == null)
		{
			return "error";
		}
		XmlElement text = error.getChild(null, "text");
		if (text != null && text.getText().length() > 0)
		{
			return text.getText();
		}
		XmlElement[] children = error.getChildren();
		if (children.length > 0)
		{
			return children[0].name;
		}
		String code = error.getAttribute("code");
		return code != null ? "error " + code : "error";
	}

	/**
	 * The unread entries of the conversation keyed key, or null.
	 */
	private Vector conversation(String key)
	{
		for (int i = 0; i < this.conversations.size(); i++)
		{
			Object[] conversation = (Object[]) this.conversations.elementAt(i);
			if (key.equals(conversation[0]))
			{
				return (Vector) conversation[1];
			}
		}
		return null;
	}

	/**
	 * The unread vectors of the conversations that the chat window with jid shows: its own, and the
	 * window the contact's row opens (that of the best presence, or of the bare JID when there is
	 * none) shows every conversation, whatever resource it came from or none.
	 */
	private Vector shownConversations(String jid)
	{
		String window = normalizeJid(jid == null ? this.jid : jid);
		boolean row = window.equals(normalizeJid(this.getPresence(null).getAttribute("from")));
		Vector shown = new Vector();
		for (int i = 0; i < this.conversations.size(); i++)
		{
			Object[] conversation = (Object[]) this.conversations.elementAt(i);
			if (row || window.equals(conversation[0]))
			{
				shown.addElement(conversation[1]);
			}
		}
		return shown;
	}

	/**
	 * The unread entries that the chat window with jid shows, or null.
	 */
	public Vector getMessages(String jid)
	{
		Vector shown = this.shownConversations(jid);
		if (shown.isEmpty())
		{
			return null;
		}
		Vector unread = new Vector();
		for (Enumeration c = shown.elements(); c.hasMoreElements();)
		{
			for (Enumeration e = ((Vector) c.nextElement()).elements(); e.hasMoreElements();)
			{
				unread.addElement(e.nextElement());
			}
		}
		return unread;
	}

	public void markRead(String jid)
	{
		for (Enumeration c = this.shownConversations(jid).elements(); c.hasMoreElements();)
		{
			((Vector) c.nextElement()).removeAllElements();
		}
		this.updateUnread();
	}

	public int getUnreadCount(String jid)
	{
		Vector unread = this.getMessages(jid);
		return unread == null ? 0 : unread.size();
	}

	private void updateUnread()
	{
		boolean unread = false;
		for (int i = 0; i < this.conversations.size() && !unread; i++)
		{
			unread = ((Vector) ((Object[]) this.conversations.elementAt(i))[1]).size() > 0;
		}
		this.hasUnread = unread;
	}

	/**
	 * The last received message from jid, or from any resource when jid is null.
	 */
	public XmlElement lastMessage(String jid)
	{
		if (jid == null)
		{
			return this.lastReceived;
		}
		return (XmlElement) this.lastMessages.get(normalizeJid(jid));
	}

	/**
	 * Called on logout: all presences are gone; unread messages and the active flag stay.
	 */
	public void updateState()
	{
		this.presences = null;
		this.status = 5;
		this.updateUnread();
	}

	/**
	 * The JID without its resource; null stays null.
	 */
	public static String bareJid(String jid)
	{
		if (jid == null)
		{
			return null;
		}
		int slash = jid.indexOf('/');
		return slash < 0 ? jid : jid.substring(0, slash);
	}

	/**
	 * Lower-cases node@domain and keeps the resource as it is.
	 */
	public static String normalizeJid(String jid)
	{
		if (jid == null)
		{
			return null;
		}
		int slash = jid.indexOf('/');
		if (slash < 0)
		{
			return jid.toLowerCase();
		}
		return jid.substring(0, slash).toLowerCase() + jid.substring(slash);
	}

	/**
	 * The text after the first slash, or "".
	 */
	public static String resourceOf(String jid)
	{
		if (jid == null)
		{
			return "";
		}
		int slash = jid.indexOf('/');
		return slash < 0 ? "" : jid.substring(slash + 1);
	}

	/**
	 * The domain part: between the at sign and the slash; without an at sign, up to the slash.
	 */
	public static String domainOf(String jid)
	{
		if (jid == null)
		{
			return "";
		}
		String bare = bareJid(jid);
		int at = bare.indexOf('@');
		return at < 0 ? bare : bare.substring(at + 1);
	}
}
