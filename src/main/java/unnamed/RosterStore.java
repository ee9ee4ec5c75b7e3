package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The roster (Session.roster): contacts by bare JID, the gateways found by disco#info, and the
 * jabber:iq:roster traffic (the roster result, pushes, adding and removing contacts).
 */
public final class RosterStore implements PacketListener
{
	private static final String ROSTER_NS = Session.ROSTER_NS;

	/** Bare JID to Contact. */
	public Hashtable contacts = new Hashtable();

	/** JID to Object[]{String gatewayName}. */
	public Hashtable gateways = new Hashtable();

	public RosterStore()
	{
	}

	/**
	 * The contact of a (full or bare) JID, or null.
	 */
	public Contact find(String jid)
	{
		if (jid == null)
		{
			return null;
		}
		return (Contact) this.contacts.get(Contact.normalizeJid(Contact.bareJid(jid)));
	}

	/**
	 * Puts the contact into the roster and sends the roster set; with notify the contact is also
	 * sent presence subscribed and subscribe. A contact already known by that JID is updated.
	 */
	public void add(Contact contact, boolean notify)
	{
		Contact existing = this.find(contact.jid);
		if (existing != null && existing != contact)
		{
			if (contact.nickname.length() > 0)
			{
				existing.nickname = contact.nickname;
			}
			if (contact.groups.length > 0)
			{
				existing.groups = contact.groups;
			}
			contact = existing;
		}
		this.contacts.put(contact.jid, contact);
		this.applyGateway(contact);

		Session session = Session.getInstance();
		IqRequest set = new IqRequest(null, "set");
		XmlElement item = set.addChild(ROSTER_NS, "query").addChild(ROSTER_NS, "item");
		item.setAttribute("jid", contact.jid);
		if (contact.nickname.length() > 0)
		{
			item.setAttribute("name", contact.nickname);
		}
		for (int i = 0; i < contact.groups.length; i++)
		{
			item.addTextChild(ROSTER_NS, "group", contact.groups[i]);
		}
		session.send(set);

		if (notify)
		{
			PresenceStanza subscribed = new PresenceStanza();
			subscribed.setAttribute("to", contact.jid);
			subscribed.setAttribute("type", "subscribed");
			session.send(subscribed);
			PresenceStanza subscribe = new PresenceStanza();
			subscribe.setAttribute("to", contact.jid);
			subscribe.setAttribute("type", "subscribe");
			session.send(subscribe);
		}
		notifyListener(contact, 2);
	}

	/**
	 * Takes the contact out of the roster and asks the server to remove it.
	 */
	public void remove(Contact contact)
	{
		if (contact == null)
		{
			return;
		}
		this.contacts.remove(contact.jid);
		IqRequest set = new IqRequest(null, "set");
		XmlElement item = set.addChild(ROSTER_NS, "query").addChild(ROSTER_NS, "item");
		item.setAttribute("jid", contact.jid);
		item.setAttribute("subscription", "remove");
		Session.getInstance().send(set);
	}

	/**
	 * Forgets all contacts and gateways (at every login).
	 */
	public void clear()
	{
		this.contacts.clear();
		this.gateways.clear();
	}

	/**
	 * The roster result or a roster push: each item creates, updates or (subscription remove)
	 * removes its contact. A push is answered with an empty result.
	 */
	public void onPacket(XmlElement packet)
	{
		String type = packet.getAttribute("type");
		if (!"result".equals(type) && !"set".equals(type))
		{
			return;
		}
		XmlElement query = packet.getChild(ROSTER_NS, "query");
		if (query == null)
		{
			return;
		}
		XmlElement[] items = query.getChildren();
		for (int i = 0; i < items.length; i++)
		{
			if ("item".equals(items[i].name))
			{
				this.applyItem(items[i]);
			}
		}
		if ("set".equals(type))
		{
			IqRequest reply = new IqRequest(packet.getAttribute("from"), "result");
			reply.setAttribute("id", packet.getAttribute("id"));
			Session.getInstance().send(reply);
		}
	}

	private void applyItem(XmlElement item)
	{
		String jid = item.getAttribute("jid");
		if (jid == null)
		{
			return;
		}
		String subscription = item.getAttribute("subscription");
		if ("remove".equals(subscription))
		{
			Contact removed = (Contact) this.contacts.remove(Contact.normalizeJid(Contact.bareJid(jid)));
			if (removed != null)
			{
				notifyListener(removed, 5);
			}
			return;
		}
		Vector groupList = new Vector();
		XmlElement[] children = item.getChildren();
		for (int i = 0; i < children.length; i++)
		{
			if ("group".equals(children[i].name) && children[i].getText().length() > 0)
			{
				groupList.addElement(children[i].getText());
			}
		}
		String[] groups = new String[groupList.size()];
		groupList.copyInto(groups);
		String name = item.getAttribute("name");
		if (subscription == null)
		{
			subscription = "none";
		}

		Contact contact = this.find(jid);
		if (contact == null)
		{
			contact = new Contact(jid, name, subscription, groups);
			this.contacts.put(contact.jid, contact);
		}
		else
		{
			contact.nickname = name == null ? "" : name;
			contact.subscription = subscription;
			contact.groups = groups;
		}
		this.applyGateway(contact);
		notifyListener(contact, 2);
	}

	private void applyGateway(Contact contact)
	{
		Object[] gateway = (Object[]) this.gateways.get(contact.jid);
		if (gateway != null)
		{
			contact.gateway = (String) gateway[0];
		}
	}

	private static void notifyListener(Contact contact, int event)
	{
		RosterScreen listener = Session.getListener(Session.getInstance());
		if (listener != null)
		{
			listener.onRosterUpdate(contact, event);
		}
	}
}
