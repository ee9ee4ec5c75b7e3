/*
 * A chat screen for one peer address of a contact. It shows a header with name and avatar, an
 * optional ad banner, and a history of message items, each followed by a separator line. History
 * is kept per peer address in a static cache, so a new screen for the same peer replays it in
 * start. start also registers a listener for message stanzas with a body. Packets, onEnter and
 * refresh pull the contact's stored messages through loadMessages into both the list and the
 * cache. Keys and popup entries open a chat box, switch screens, clear history, open links or show
 * a long message in full.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import msonar.SMidlet;

public final class ChatScreen extends MenuScreen implements PacketListener, CommandListener 
{
	public static StringTable strings = StringTable.getInstance();
	
	/**
	 * Last headline posted by refresh; an equal new one is skipped, so the same status line is not
	 * stored twice in a row. A built headline always contains spaces, so the first refresh always
	 * posts.
	 */
	private String lastHeadline = ("");

	public Layout headerLayout;

	/**
	 * Set only at the end of start; until then onEnter and refresh do not reload messages.
	 */
	private boolean ready = false;

	public Contact contact;

	/**
	 * Height of the text area below header, title and soft keys; addMessage compares each message
	 * item's height against it.
	 */
	public int textHeight = -1;

	public static Image messageIcon;

	public LabelItem closeItem = new LabelItem (strings.getString(1));

	public LabelItem writeItem = new LabelItem (strings.getString(100));

	public LabelItem clearItem = new LabelItem (strings.getString(102));

	public LabelItem placeholderItem = new LabelItem (strings.getString(212));

	public LabelItem rosterItem = new LabelItem (strings.getString(232));

	/**
	 * Maps each link text found in a message to the popup LabelItem made for it, so a link seen in
	 * several messages gets one entry.
	 */
	private Hashtable linkItems = new Hashtable ();

	/**
	 * Set by start only while null; close cancels and clears it so packets stop arriving.
	 */
	private UpdateTask updateTask = null;

	/**
	 * History keyed by peer address and shared by all chat screens, so a recreated screen for the
	 * same peer keeps earlier messages.
	 */
	public static Hashtable sharedCache = new Hashtable ();

	public Vector messages = null;

	/**
	 * A limit on list items, not messages: each message adds an item plus a separator, hence twice
	 * the configured count.
	 */
	private int maxMessages;

	public Form headerContainer = new Form("");

	public LabelItem viewTextItem = new LabelItem (strings.getString(106).toUpperCase());

	public LabelItem avatarItem = null;

	public LabelItem nameItem = null;
	
	public int removeIndex = 0;

	public MenuContainer messageList;

	public Form contentList = new Form("");

	public LabelItem backItem = new LabelItem (strings.getString(1));

	public String draft = "";

	public AdCanvas adBanner;

	public String peerJid;

	/**
	 * If the icon cannot be loaded, a blank 16 by 16 image is created, so the header never
	 * receives a null image.
	 */
	static
	{
		messageIcon = Display.loadImage("/message.png");

		if (messageIcon == null) 
			messageIcon = Image.createImage(16, 16);		
	}

	public ChatScreen (Contact contact, String peerJid) 
	{
		super ();

		new TextBoxItem (strings.getString(249), "", 50, 0);
		new LabelItem (strings.getString(17));
		new Command (strings.getString(2), Command.BACK, 1);
		new Command (strings.getString(100), Command.OK, 1);
		new Command (strings.getString(102), Command.OK, 1);

		// The default "30" gives a limit of 60 list items; a value that does not parse as a short
		// throws NumberFormatException here.
		this.maxMessages = 2 * Short.parseShort(Config.getInstance().get(Config.KEY_MAX_MESSAGES, "30"));
		int addWidth = Display.getInstance().getWidth() - Theme.margin;
		this.adBanner = AdCanvas.getInstance(addWidth);

		new TextBoxItem (null, null, 128, 524288, 1);

		this.contentList.addMenuItem(this.backItem);
		this.contact = contact;
		this.peerJid = peerJid;
		
		this.setPopup(new Form(""));

		this.setTitle(this.strings.getString(101) + " " + contact.getName());

		// this.messages and the cache entry are the same Vector, so changes to one show in the
		// other.
		this.messages = (Vector) sharedCache.get(peerJid);
		if (this.messages == null) {
			this.messages = new Vector();
			sharedCache.put(peerJid, this.messages);
		}

		ImageCache cache = ImageCache.getInstance ();

		this.messageList = new MenuContainer ();
		this.messageList.setFixedHeight(-1);

		this.messageList.selectable = true;


		this.messageList.setSubForm (this.contentList);

		// Wrapping in the history is off under the same condition that places the ad banner above
		// it, and on otherwise.
		if (!Account.getInstance().mode.equals("NONE") && Account.getInstance().isEnabled())
		{
			this.messageList.wrapAround = false;
		}
		else
		{
			this.messageList.wrapAround = true;
		}

		Image image = cache.getImage(contact, peerJid, contact.getStatus(peerJid));
		this.headerLayout = new VerticalLayout (2);
		this.headerLayout.drawBorder = false;

		String displayName = this.getDisplayName();

		this.nameItem = new LabelItem (displayName);
		this.headerLayout.addItem(this.nameItem, 0, 50, 1);

		this.avatarItem = new LabelItem (image);
		this.avatarItem.setBackground(Theme.backgroundColor);
		this.avatarItem.setTextColor(Theme.textColor);

		this.nameItem.setBackground(Theme.backgroundColor);
		this.nameItem.setTextColor(Theme.textColor);

		// The avatar becomes item 1 of the header; onEnter and onPacket read it back with
		// getItem(1) to swap its image.
		this.headerLayout.addItem(this.avatarItem, 1, image.getWidth () + 2, 0);

		this.headerLayout.selectable = false;

		this.addMenuItem (this.headerLayout);
		ColorBlock r = new ColorBlock (2);
		r.setBackground(0xCCCCCC);
		this.addMenuItem (r);

		if (!Account.getInstance().mode.equals("NONE") && Account.getInstance().isEnabled())
		{
			this.addMenuItem (this.adBanner);
		}
		this.addMenuItem (this.messageList);
		// The history has the focus from the start, so a digit or FIRE reaches it while it is empty.
		this.focusItem (this.messageList);

		this.setLastVisible (2);
		// The header must be filled first, since its height is subtracted.
		this.computeTextHeight(Display.getInstance().current().graphics, this.height);
	}

	/**
	 * If the item's popup form starts with a link entry or the view entry, that entry is acted on
	 * directly. Otherwise, in ad mode, a command on the banner opens its click address and exits;
	 * any exception there is dropped and the ads restart.
	 */
	public final void onMenuItemCommand (Item item)
	{
		Form items = item.getSubForm ();

		if (items != null && items.items.size () > 0)
		{
			Item info = (Item)items.items.elementAt (0);

			if (this.linkItems.contains (info))
			{
				this.onMenuItemSelected (info);
			}
			else if (info == this.viewTextItem)
			{
				this.onMenuItemSelected (info);
			}
		}
		else if (item == this.adBanner && !Account.getInstance().mode.equals("NONE") && Account.getInstance().isEnabled())
		{
			try {
				SMidlet.instance.openUrl(this.adBanner.adView.clickUrl);
				SMidlet.exit();
			} catch (Exception e) {
			}
			this.adBanner.restartAds ();
		}
	}

	/**
	 * Any LCDUI command clears the current display and marks the screen finished; the finally
	 * block releases the lock even if setCurrent throws.
	 */
	public final void commandAction (Command c, Displayable s) 
	{
		try
		{
			Display.lock ();
			Display.setCurrent (null);

			this.finished = true;
		}
		finally
		{
			Display.unlock ();
		}
	}
	/**
	 * Replays the cached history into the list without adding it to the cache again; the later
	 * reload adds newly stored messages to both.
	 */
	public final void start () 
	{
		for (int i = 0; i < this.messages.size(); i += 1) 
		{
			Message message = (Message) this.messages.elementAt(i);
			this.addMessage(message);
		}

		if (this.messageList.items.size() > 0) {
			// Focus goes to the last message, not its trailing separator: with 3 messages the list
			// has 6 items and index 4 is the third message.
			this.messageList.setFocusIndex(this.messageList.items.size() - 2);
			this.messageList.setDirty(true);
		}

		this.headerContainer.addMenuItem(this.viewTextItem);
		this.viewTextItem.alignment = Graphics.HCENTER;

		this.headerContainer.paddingTop = 10;
		this.headerContainer.paddingLeft = 10;
		this.headerContainer.setWidth(this.width - 30);

		StanzaFilter msgFilter = new StanzaFilter ("message", null, null);
		msgFilter.child = new StanzaFilter ("body", null, null);

		// Registering only while no task exists keeps a repeated start from adding a second
		// listener.
		if (this.updateTask == null) {
			this.updateTask = PacketRouter.register (msgFilter, this);
		}
		this.reload ();

		RosterScreen.getInstance().updateContact(this.contact, 1);

		this.ready = true;

		this.requestRepaint();
	}

	/**
	 * Rebuilds the popup on each onEnter: write only while connected, the placeholder only when
	 * the roster has a selected address and this peer is online, then clear, close, roster, then
	 * the link entries in Hashtable order.
	 */
	private void buildMenu ()
	{
		Form form = this.popup;

		form.clearItems ();

		if (RosterScreen.isConnected())
		{
			form.addMenuItem (this.writeItem);
			RosterScreen cl = RosterScreen.getInstance ();

			if (cl.selectedJid != null && this.contact.isOnline(this.contact.getPresence(this.peerJid)))
			{
				form.addMenuItem (this.placeholderItem);
			}
		}

		form.addMenuItem (this.clearItem);
		form.addMenuItem (this.closeItem);
		form.addMenuItem (this.rosterItem);

		for (Enumeration i = this.linkItems.elements (); i.hasMoreElements ();)
		{
			Item link = (Item)i.nextElement ();
			form.addMenuItem (link);
		}

	}

	/**
	 * Uses the peer's presence status text when non-empty; else, with no nickname, the presence's
	 * from attribute, or the contact name when there is no presence; with a nickname, the contact
	 * name.
	 */
	private String getDisplayName() {
		String displayName = "";
		if (this.contact.presences != null) {
			PresenceStanza accountNode = contact.getPresence(peerJid);
			if (accountNode != null) {
				displayName = accountNode.getStatus();
			}
		}

		if (displayName == null || displayName.length() == 0) {
			if (this.contact.nickname.length() <= 0) {
				PresenceStanza node = contact.getPresence(peerJid);
				if (node != null) {
					displayName = node.getAttribute("from");
				} else {
					displayName = this.contact.getName();
				}
			} else {
				displayName = this.contact.getName();
			}
		}
		return displayName;
	}

	/**
	 * Updates avatar and name, then stores the status as a headline message. Status 5 uses its own
	 * fixed string; any other status shows the presence's custom text after a label, empty when
	 * none.
	 */
	public final void refresh ()
	{
		if (this.peerJid == null) return;

		ImageCache cache = ImageCache.getInstance ();
		Image image = cache.getImage(this.contact, this.peerJid, this.contact.getStatus(this.peerJid));

		this.avatarItem.setImage(image);
		this.nameItem.setText(this.getDisplayName());

		String statusText = null;
		if (this.contact.getStatus(this.peerJid) == 5) {
			statusText = this.strings.getString(746);
		} else {
			String customStatus = this.contact.getPresence(this.peerJid).getStatus();
			statusText = (customStatus == null) ? "" : customStatus;

			statusText = this.strings.getString(745) + ": " + statusText;
		}

		String headline = this.contact.getName() +" " + this.strings.getString(744) + " " + statusText;

		if (headline.equals(this.lastHeadline)) return;

		this.lastHeadline = headline;

		MessageStanza message = null;

		// Stored under the peer's address, so it enters this chat the next time messages are
		// loaded for that address.
		message = new MessageStanza (this.peerJid, "headline");
		message.setAttribute ("from", this.peerJid);
		message.setBody (headline);
		this.contact.addMessage (this.peerJid, message);

		// A chat on screen shows the status line at once; otherwise the next onEnter loads it.
		if (this.ready && this == Display.getInstance().current())
		{
			try
			{
				Display.lock();
				this.reload();
			}
			finally
			{
				Display.unlock();
			}
		}
	}

	public final void paintContent (Graphics g, int width, int height) 
	{
		super.paintContent(g, width, height);
	}

	/**
	 * Example: height 320, header 40, title bar 20 and soft-key bar 20 give 320 - 10 - 40 - 20 -
	 * 20 = 230.
	 */
	private void computeTextHeight(Graphics g, int height) {
		this.textHeight = height - 10 - this.headerLayout.getHeight(g) - super.titleBar.getHeight(g) - super.softKeyBar.getHeight(g);

	}

	public final boolean reload () 
	{
		return this.loadMessages (null);
	}

	/**
	 * A null address means peerJid. Each stored entry, a String array, goes into both the list and
	 * the shared cache; the address is then marked read and focus moves to the last message.
	 * Returns true if anything was added, which callers use to decide on a repaint.
	 */
	private boolean loadMessages (String jid) {
		if (jid == null) jid = this.peerJid;

		boolean added = false;

		Vector chatMessages = this.contact.getMessages(jid);
		if (chatMessages != null && chatMessages.size() != 0) {
			for (Enumeration e = chatMessages.elements (); e.hasMoreElements ();) {
				String[] info = (String[]) e.nextElement();

				Message message = parseMessage(info);

				this.addMessage(message);
				this.messages.addElement(message);

				added = true;
			}
			this.contact.markRead(jid);

			this.messageList.setFocusIndex(this.messageList.items.size() - 2);
			this.messageList.setDirty(true);
		}

		return added;
	}	

	private void addMessage (Message message) 
	{
		String body = message.body;
		String prefix = this.buildPrefix (message);
		String text = prefix + body;

		addLinks(this.linkItems, text, super.popup);

		MessageItem item = new MessageItem (this, text);

		int width = this.width - 10;
		
		item.setWrap(true, width);
		item.selectable = true;

		// Type 1 messages sit on the right; any other type sits left on the theme background
		// shaded by -10.
		if (message.type == 1) 
		{
			item.alignment = Graphics.RIGHT;
		} 
		else
		{
			item.alignment = Graphics.LEFT;
			item.setBackground(Dialogs.shade(Theme.backgroundColor, -10));
		}

		item.message = message;

		// Error stanzas show in red and headline stanzas in green; other types keep the default
		// colour.
		if (message.stanzaType.equals("error")) {
			item.setTextColor(0xcc0000);
		}
		else if (message.stanzaType.equals("headline")) {
			item.setTextColor(0x00cc00);
		}		

		this.messageList.addItem (item);
		item.setSubForm(this.contentList);
		// A message taller than the text area gets the view entry, so it can be read whole.
		if (item.getHeight(super.graphics) > this.textHeight)
		{
			item.setSubForm(this.headerContainer);
		}

		ColorBlock line = new ColorBlock (1);
		line.setBackground(0xCCCCCC);

		this.messageList.addItem (line);

		// Items come in message and separator pairs, so each pass drops one pair. Example: with a
		// limit of 60, the 31st message makes 62 items and one pass removes the oldest pair.
		while (this.messageList.items.size () > this.maxMessages)
		{
			this.messageList.removeItemAt(this.removeIndex);
			this.messageList.removeItemAt(this.removeIndex);
		}
	}

	/**
	 * Example: label "bot" gives "[bot] " before the body.
	 */
	private static String buildPrefix(Message message) 
	{
		String ret = "";
		if (message.label.length() > 0) 
		{
			ret = "[" + message.label + "] ";
		}
		return ret;
	}

	/**
	 * Runs each time the screen is shown. The avatar is looked up by the contact's overall status
	 * and compared by reference, so it is replaced and repainted only when the cache returns a
	 * different object.
	 */
	public final void onEnter() 
	{
		this.buildMenu ();

		ImageCache cache = ImageCache.getInstance ();

		Image image = cache.getImage(this.contact, this.peerJid, this.contact.status);

		if (image != ((LabelItem)this.headerLayout.getItem (1)).image)
		{
			((LabelItem)this.headerLayout.getItem (1)).setImage (image);

			this.requestRepaint();
		}

		if (this.ready && this.reload())
		{
			this.requestRepaint();
		}

		if (!Account.getInstance().mode.equals("NONE"))
		{
			Account.getInstance().isEnabled();
		}
	}

	/**
	 * Adds a popup entry only for link texts not yet a key in the map.
	 */
	private static void addLinks (Hashtable hash, String text, Form form)
	{
		for (Enumeration j = KeyTable.findLinks(text).elements (); j.hasMoreElements ();)
		{
			String linkText = (String)j.nextElement ();

			if (!hash.containsKey(linkText))
			{
				LabelItem link = new LabelItem (linkText);
				hash.put (linkText, link);

				form.addMenuItem (link);
			}
		}
	}

	/**
	 * Entries are read as sender address, body, label and stanza type, in that order.
	 */
	private static Message parseMessage(String[] info) 
	{
		String ownerJid = Contact.bareJid(Session.getInstance().jid);
		// 0 for messages sent from the own account, 1 for received ones
		int type = Contact.bareJid(info[0]).equals(ownerJid) ? 0 : 1;
		Message message = new Message(info[1], (byte) type);
		message.label = info[2];
		message.stanzaType = info[3];

		return message;
	}

	/**
	 * Entries are matched by identity; the placeholder entry does nothing.
	 */
	public final void onMenuItemSelected (Item source) 
	{
		if (source == this.closeItem || source == this.backItem)
		{
			this.close();
		}
		else if (source == this.writeItem)
		{
			this.openChatBox();
		}
		else if (source == this.rosterItem)
		{
			RosterScreen cl = RosterScreen.getInstance();
			cl.updateContact(this.contact, 1);

			RosterScreen.showFirst();
		}
		else if (source == this.clearItem)
		{
			// This Vector is the shared cache entry, so the history is gone for every screen of
			// this peer.
			this.messages.removeAllElements();

			Form form = super.popup;

			// Link entries leave the popup before the map is cleared, since the map is what finds
			// them.
			for (Enumeration i = this.linkItems.elements (); i.hasMoreElements ();)
			{
				form.removeItem((Item)i.nextElement ());
			}

			super.suppressRelayout = true;
			this.messageList.clearItems();	
			super.suppressRelayout = false;

			this.linkItems.clear();
			this.setActive (true);

		}
		else if (source == this.placeholderItem)
		{
			return;
		} 
		else if (source == this.viewTextItem)
		{
			// The cast expects the focused history item to be a MessageItem.
			MessageItem selected = (MessageItem) this.messageList.getFocused();

			String val = selected.text;
			// A read-only box sized to the text length, whose height fills the display less 10
			// pixels and the title and soft-key bars.
			TextBoxItem contentBox = new TextBoxItem ("", val, val.length(), TextField.UNEDITABLE);
			contentBox.setWrap (true, -1);
			contentBox.drawBorder = false;

			int height = Display.getInstance().height - 10;
			Graphics g = super.graphics;
			contentBox.setFixedHeight (height - super.titleBar.getHeight(g) - super.softKeyBar.getHeight(g));

			Form contentList = new Form("");
			contentList.addMenuItem(this.backItem);

			ReturnScreen menu = new ReturnScreen (this);

			MenuContainer menuItems = new MenuContainer (false, false);

			menu.addMenuItem (menuItems);

			menuItems.addItem(contentBox);
			contentBox.setSubForm(contentList);

			menu.focusItem(menuItems);
			menuItems.onChildFocused (contentBox);

			Display.getInstance().show(menu, true);

			contentBox.setEditable (true);
			contentBox.show ();
		}
		else if (this.linkItems.contains(source)) 
		{
			// The label text is passed as the URI; if the platform cannot handle it, an alert
			// shows the exception message.
			String uri = ((LabelItem)source).text;

			try {
				((MIDlet) SMidlet.instance).platformRequest(uri);
			} catch (ConnectionNotFoundException e) {
				Display.showAlert (AlertType.ERROR, "URL Error", "Can't open URL:" + e.getMessage ());
			}
		}
	}

	/**
	 * Removes every roster map entry pointing at this screen, whatever its key, then cancels the
	 * listener so packets no longer reach a closed screen. In ad mode with an interstitial, the ad
	 * screen takes this screen's place.
	 */
	private void close() 
	{
		Hashtable chatWindows = RosterScreen.getChatWindows();

		for (Enumeration i = chatWindows.keys(); i.hasMoreElements();)
		{
			Object jid = i.nextElement();
			Object window = chatWindows.get(jid);

			if (window == this)
			{
				chatWindows.remove(jid);
			}
		}

		RosterScreen cl = RosterScreen.getInstance();
		cl.updateContact(this.contact, 1);

		if (this.updateTask != null) {

			this.updateTask.cancel();
			this.updateTask = null;
		}
		cl.setActive(true);	
		
		if (!Account.getInstance().mode.equals("NONE") && Account.getInstance().hasInterstitial())
		{
			Display.getInstance().replaceScreen(this, AdScreen.getInstance());
		}
		else
		{
			Display.getInstance().close(this);
		}
	}

	/**
	 * True for the characters '0' to '9' and for any key the display maps to FIRE; a is set to -1
	 * to mark a non-digit.
	 */
	private static boolean isDigitOrFire(int key)
	{
		int a = key;

		switch(key)
		{
		case('0'):
		case('1'):
		case('2'):
		case('3'):	
		case('4'):
		case('5'):
		case('6'):
		case('7'):
		case('8'):
		case('9'):
			break;
		default :
			{
				a = -1;
			}
		}
		if (a == -1 && Display.getInstance().getGameAction(key) != Canvas.FIRE)
		{
			return false;
		}
		else
		{
			return true;	
		}
	}
	public final boolean handleKey (int keyCode)
	{
		// Only acts when no popup is open and the popup form is not locked; otherwise, and for
		// keys not handled here, the superclass takes the key.
		if (super.popups.size() == 0 && !super.popup.locked)
		{
			int action = Display.getInstance().getGameAction(keyCode) ;
			boolean numericKey = isDigitOrFire(keyCode);

			// A digit or FIRE opens the chat box unless a Form is focused or canSwitchAway refuses;
			// the key is consumed even when offline.
			if ((numericKey || action == Canvas.FIRE) && (this.messageList.focusIndex < 0 || !(this.messageList.items.elementAt (this.messageList.focusIndex) instanceof Form))
					&& this.canSwitchAway (action == Canvas.FIRE))	
			{
				if (RosterScreen.isConnected())
				{
					this.openChatBox();
				}
				
				return true;
			}

			switch (action)
			{
			// LEFT and RIGHT update the roster row and move to the previous or next screen; if
			// that lands on the roster in ad mode with an interstitial, the ad screen is shown.
			case Canvas.LEFT:
			{
				RosterScreen cl = RosterScreen.getInstance ();
				cl.updateContact(this.contact, 1);	

				RosterScreen.previousScreen(this);

				if (!Account.getInstance().mode.equals("NONE") && Account.getInstance().hasInterstitial() && Display.getInstance().current() instanceof RosterScreen)
				{	
					Display.getInstance().show(AdScreen.getInstance(), true);
				}

				return true;
			}

			case Canvas.RIGHT:
			{
				RosterScreen cl = RosterScreen.getInstance ();
				cl.updateContact(this.contact, 1);	

				RosterScreen.nextScreen(this);

				if (!Account.getInstance().mode.equals("NONE") && Account.getInstance().hasInterstitial() && Display.getInstance().current() instanceof RosterScreen)
				{	
					Display.getInstance().show(AdScreen.getInstance(), true);
				}

				return true;
			}
			}
		}

		return super.handleKey(keyCode);
	}

	/**
	 * False for FIRE on the ad banner, for a focused Form, or for a focused item whose form
	 * starts with a link or the title item.
	 */
	private boolean canSwitchAway (boolean focusLeadsAway)
	{
		if (this.items.elementAt (this.focusIndex) == this.adBanner && focusLeadsAway)
		{
			return false;
		}
		else if (this.messageList.focusIndex >= 0)
		{
			// A history focusIndex below 0 means nothing there is focused, and the method returns
			// true.
			Item focused = (Item)this.messageList.items.elementAt (this.messageList.focusIndex);
			if (focused instanceof Form)
			{
				return false;
			}
			else
			{
				Form items = focused.getSubForm ();

				if (items != null && items.items.size () >= 0)
				{
					Item info = (Item)items.items.elementAt (0);

					if (this.linkItems.contains (info) || info == this.viewTextItem)
					{
						return false;
					}
				}
			}
		}

		return true;
	}

	public final void openChatBox ()
	{
		ChatBox chatBox = new ChatBox (this, this.contact, this.peerJid);
		Display.setCurrent (chatBox);	
	}

	/**
	 * From this peer, with unread messages and this screen showing, it reloads under the lock and
	 * returns early if nothing was added. From any other address the avatar becomes the message
	 * icon. Relayout stays suppressed until the early return or the final locked step restores it.
	 */
	public final void onPacket(XmlElement node) 
	{	
		super.suppressRelayout = true;
		boolean fromPeer = this.isFromPeer(node);
		boolean refresh = false;

		if (fromPeer && this.hasMessages() && this == Display.getInstance().current())
		{
			try 
			{
				Display.lock();
				refresh = this.reload();

				RosterScreen.getInstance().updateContact(this.contact, 1);

				if (!refresh)
				{
					super.suppressRelayout = false;
					return;
				}
			}
			finally 
			{		
				Display.unlock();
			}
		} 
		else if (!fromPeer)
		{
			((LabelItem)this.headerLayout.getItem (1)).setImage(messageIcon);

			refresh = true;
		}

		try 
		{
			Display.lock();
			super.suppressRelayout = false;

			if (refresh)
			{
				this.requestRepaint();
			}
		} 
		catch (Exception e) 
		{
			return;	
		}
		finally 
		{		
			Display.unlock();
		}
	}

	private boolean hasMessages() 
	{
		return this.contact.getUnreadCount(this.peerJid) > 0;
	}

	private boolean isFromPeer (XmlElement node)
	{
		// Exact string match, so a "from" value differing in any way from peerJid counts as
		// another account.
		return node.getAttribute("from").equals(this.peerJid);
	}

}
