/*
 * Titled screen showing the transport image as its icon and string 40 as caption, with the icon as
 * wide as the image.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class TransportScreen extends TitledScreen {
   public TransportScreen(Display host) {
      Image image = Display.loadImage("/transport.png");
      this.icon.setImage(image);
      this.caption.setText(TitledScreen.strings.getString(40));
      this.icon.prefWidth = image.getWidth();
   }

   public final void onShow() {
   }
}
