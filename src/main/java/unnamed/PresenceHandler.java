/*
 * Handles incoming presence stanzas for a session: it records the activity time, then acts on the
 * type attribute. Available or unavailable presence updates a roster contact and notifies the
 * session listener with onRosterUpdate code 2. Subscribe requests are answered or processed, and
 * errors are forwarded to the listener. Any other type is ignored after the activity time is set.
 */
package unnamed;

import java.util.Enumeration;

public final class PresenceHandler implements PacketListener {
	
	private final Session client;
	public PresenceHandler(Session client) {
		this.client = client;
	}
	
	public final void onPacket(XmlElement packet) {
		Session.setLastActivity(this.client,System.currentTimeMillis());
		String type;
		// A missing type attribute means available presence.
		if((type = packet.getAttribute("type")) == null || "unavailable".equals(type)) {
			PresenceStanza presence = new PresenceStanza(packet);
			String from = packet.getAttribute("from");
			Contact contact = this.client.roster.find(from);
			String presenceType = packet.getAttribute("type");
			if(contact == null) {
				// Unavailable presence from an unknown sender is dropped without telling the
				// listener.
				if(presenceType == null || presenceType.compareTo("unavailable") != 0) {
					contact = new Contact(Contact.bareJid(from),null,"unknown",null);
					contact.updatePresence(new PresenceStanza(packet));
					// Stored under the bare JID that the new Contact was built with.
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
		} else if("subscribe".equals(type)) {
			PresenceStanza presence = new PresenceStanza(packet);
			this.handleSubscribe(presence);
		} else if("error".equals(type)) {
			if(Session.getListener(this.client) == null)
				return;
			Session.getListener(this.client).onPresenceError(new PresenceStanza(packet));
		}
	}
	
	/**
	 * Approves at once when the contact's subscription is "both" or "to", or when the sender is
	 * one fixed address. Otherwise it copies a nick onto a contact that has no nickname yet, and
	 * adds the contact to the roster only on an auto-accept match.
	 */
	private void handleSubscribe(PresenceStanza presence) {
		String from = presence.getAttribute("from");
		String jid = Contact.bareJid(from);
		Contact contact = this.client.roster.find(jid);
		if(contact == null) {
			// This new contact is not put into the roster here; only the auto-accept path below
			// adds it.
			contact = new Contact(jid,null,null,null);
		}
		if("both".equals(contact.subscription) || "to".equals(contact.subscription) || "bot@im.example".equals(Contact.bareJid(jid))) {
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
				String fragment = (String)enumerator.nextElement();
				if(contact.jid.indexOf(fragment) >= 0) {
					client.roster.add(contact,true);
					break;
				}
			}
		}
	}
	
}
