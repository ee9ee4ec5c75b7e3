package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * The status icons, loaded once per status by name (/online.png ... /offline.png, shipped in the
 * jar).
 */
public final class ImageCache
{
	/** Image names by status: 0 online, 1 chat, 2 away, 3 xa, 4 dnd, 5 offline. */
	public static final String[] NAMES = {"/online.png", "/chat.png", "/away.png", "/xa.png", "/dnd.png", "/offline.png"};

	private static ImageCache instance = null;

	private Hashtable images = new Hashtable();

	public static synchronized ImageCache getInstance()
	{
		if (instance == null)
		{
			instance = new ImageCache();
		}
		return instance;
	}

	/**
	 * The icon of a status; c and jid name the contact and resource it is shown for.
	 */
	public synchronized Image getImage(Contact c, String jid, int status)
	{
		if (status < 0 || status >= NAMES.length)
		{
			status = 5;
		}
		Integer key = new Integer(status);
		Image image = (Image) this.images.get(key);
		if (image == null)
		{
			image = Display.loadImage(NAMES[status]);
			this.images.put(key, image);
		}
		return image;
	}
}
