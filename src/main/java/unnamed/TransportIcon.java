package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class TransportIcon extends ContactItem
{

    public static LabelItem primaryAction = new LabelItem(UiState.strings.getString(757));
    public static LabelItem secondaryAction = new LabelItem(UiState.strings.getString(758));
    private static Hashtable imageCache = new Hashtable();
    private String transport;

    public TransportIcon(Contact c, String transport)
    {
        super(c);
        this.transport = transport;
        update();
    }

    /**
     * Caches per name, including the fallback image, so each name is loaded only once. A null name
     * gives null.
     */
    private static Image loadTransportImage(String name)
    {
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

    /**
     * Contacts with a gateway show their transport image. All others show an avatar.
     */
    public final Image getIcon()
    {
        if(contact.gateway != null)
            return loadTransportImage(transport);
        else
            return UiState.avatars.getImage(contact, null, 5);
    }

    public final void activate()
    {
        Contact contact = this.contact;
        BaseScreen rosterScreen = RosterScreen.getInstance();
        if(contact != null)
        {
            // The popup is 20 px narrower than the screen. It cannot be dismissed, and it carries
            // the contact's jid as userData.
            UiState.contactPopup = Dialogs.create(contact.getName(), 10, getStyle().indent, ((Canvas)Display.getDisplay()).getWidth() - 20, null);
            UiState.contactPopup.dismissible = false;
            UiState.previousPopup = null;
            UiState.contactPopup.userData = contact.jid;
            UiState.contactPopup.addMenuItem(primaryAction);
            UiState.contactPopup.addMenuItem(secondaryAction);
            rosterScreen.showPopup(UiState.contactPopup);
        }
    }

}
