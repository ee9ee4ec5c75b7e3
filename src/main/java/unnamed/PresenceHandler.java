package unnamed;

import java.util.Enumeration;

public final class PresenceHandler implements PacketListener {
	
	private final Session client;
	private PresenceHandler(Session client) {
		this.client = client;
	}
	
	public final void onPacket(XmlElement packet) {
		Session.setLastActivity(this.client,System.currentTimeMillis());
		String s;
		if((s = packet.getAttribute("type")) == null || "unavailable".equals(s)) {
			PresenceStanza presence = new PresenceStanza(packet);
			String s1 = packet.getAttribute("from");
			Contact contact = this.client.roster.find(s1);
			String s2 = packet.getAttribute("type");
			if(contact == null) {
				if(s2 == null || s2.compareTo("unavailable") != 0) {
					contact = new Contact(Contact.bareJid(s1),null,"unknown",null);
					contact.updatePresence(new PresenceStanza(packet));
					this.client.roster.contacts.put(contact.jid,contact);
				} else {
					return;
				}
			} else {
				contact.updatePresence(presence);
			}
			if(Session.getListener(this.client) != null) {
				Session.getListener(this.client).onRosterUpdate(contact, 2);
			}
		} else if("subscribe".equals(s)) {
			PresenceStanza presence = new PresenceStanza(packet);
			this.handleSubscribe(presence);
		} else if("error".equals(s)) {
			if(Session.getListener(this.client) == null)
				return;
			Session.getListener(this.client).onPresenceError(new PresenceStanza(packet));
		}
	}
	
	private void handleSubscribe(PresenceStanza presence) {
		String s = presence.getAttribute("from");
		String s1 = Contact.bareJid(s);
		Contact contact = this.client.roster.find(s1);
		if(contact == null) {
			contact = new Contact(s1,null,null,null);
		}
		if("both".equals(contact.subscription) || "to".equals(contact.subscription) || "bot@im.example".equals(Contact.bareJid(s1))) {
			PresenceStanza subscription;
			(subscription = new PresenceStanza()).setAttribute("to", contact.jid);
			subscription.setAttribute("type", "subscribed");
			client.send(subscription);
		} else {
			XmlElement nickElement;
			if((nickElement = presence.getChild(Session.NICK_NAMESPACE, "nick")) != null) {
				String name = nickElement.getText();
				if(name != null && name.length() > 0 && (contact.nickname == null || contact.nickname.length() == 0)) {
					contact.nickname = name;
				}
			}
			for(Enumeration enumerator = this.client.autoAcceptList.elements(); enumerator.hasMoreElements();) {
				String string = (String)enumerator.nextElement();
				if(contact.jid.indexOf(string) >= 0) {
					client.roster.add(contact,true);
					break;
				}
			}
		}
	}
	
	
	// The second argument only tells this constructor apart from the private one.
	public PresenceHandler(Session client, BridgeTag unused) {
		this(client);
	}
	
}
