/*
 * Contact row for a transport. When the contact has a gateway, its icon comes from an image cache
 * keyed by transport name; otherwise it comes from the status icons. Activating the row opens a
 * popup on the roster screen with login and register actions.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public final class TransportIcon extends ContactItem
{

    public static LabelItem loginAction = new LabelItem(ContactItem.strings.getString(757));
    public static LabelItem registerAction = new LabelItem(ContactItem.strings.getString(758));
    /**
     * A missing /name.png falls back to /transport.png, and the fallback is cached under that name
     * as well, so each name loads at most once.
     */
    private static Hashtable imageCache = new Hashtable();
    private String transport;

    public TransportIcon(Contact c, String transport)
    {
        super(c);
        this.transport = transport;
        updateStatus();
    }

    private static Image loadTransportImage(String name)
    {
        // A null transport name gives no icon.
        if(name == null)
            return null;
        Image img = (Image)imageCache.get(name);
        if(img != null)
        {
            return img;
        } else
        {
            img = Display.loadImage((new StringBuffer()).append("/").append(name).append(".png").toString());
            if(img == null)
                img = Display.loadImage("/transport.png");
            imageCache.put(name, img);
            return img;
        }
    }

    public final Image getIcon()
    {
        if(contact.gateway != null)
            return loadTransportImage(transport);
        else
            return ContactItem.statusIcons.getImage(contact, null, 5);
    }

    public final void activate()
    {
        // Nothing happens when the row has no contact.
        Contact contact = this.contact;
        MenuScreen rosterScreen = RosterScreen.getInstance();
        if(contact != null)
        {
            // The popup is 20 px narrower than the screen. It cannot be dismissed, and it carries
            // the contact's jid as data.
            ContactItem.contactPopup = Dialogs.create(contact.getName(), 10, getStyle().top, Display.getInstance().getWidth() - 20, null);
            ContactItem.contactPopup.dismissible = false;
            ContactItem.openedMenu = null;
            ContactItem.contactPopup.data = contact.jid;
            ContactItem.contactPopup.addMenuItem(loginAction);
            ContactItem.contactPopup.addMenuItem(registerAction);
            // The popup goes on the roster screen singleton.
            rosterScreen.addPopup(ContactItem.contactPopup);
        }
    }

}
