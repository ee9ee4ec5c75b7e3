/*
 * Tiles image across width along row y, and when type is 1 overlays the TL and TR corner images
 * near both ends.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class NinePatch {
	private int type;
	private int x,y;
	private int width;
	public int height;
	public Image image;
	
	public final void paint(Graphics g) {
		int c=0;
		for (c=0;c<width;c+=image.getWidth()){
			g.drawImage(image,c,y,Graphics.TOP|Graphics.LEFT);
		}
		// Draws one more tile at c, which is already at or past width after the loop.
		g.drawImage(image,c,y,Graphics.TOP|Graphics.LEFT);
		
		if (type==1){
			Image top_left=Display.loadImage("/TL.png");
			Image top_right=Display.loadImage("/TR.png");
			g.drawImage(top_left,20,y,Graphics.TOP|Graphics.LEFT);
			g.drawImage(top_right,width-20,y,Graphics.TOP|Graphics.RIGHT);
			
		}
		
	}
		

}
