package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The status icons, loaded once per status by name (/online.png ... /offline.png). A missing
 * image is replaced by a drawn dot in the status colour, so an icon is never null.
 */
public final class ImageCache
{
	/** Image names by status: 0 online, 1 chat, 2 away, 3 xa, 4 dnd, 5 offline. */
	public static final String[] NAMES = {"/online.png", "/chat.png", "/away.png", "/xa.png", "/dnd.png", "/offline.png"};

	private static final int[] COLORS = {0x33cc33, 0x33cc33, 0xffcc00, 0xff9900, 0xcc0000, 0xaaaaaa};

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
			if (image == null)
			{
				image = drawDot(COLORS[status]);
			}
			this.images.put(key, image);
		}
		return image;
	}

	private static Image drawDot(int color)
	{
		Image image = Image.createImage(16, 16);
		Graphics g = image.getGraphics();
		g.setColor(0xffffff);
		g.fillRect(0, 0, 16, 16);
		g.setColor(color);
		g.fillArc(3, 3, 10, 10, 0, 360);
		return image;
	}
}
