package unnamed;

/**
 * Told by the ad view when a new ad is in; puts it on the banner and repaints.
 */
public final class AdViewListener {
   private final AdCanvas canvas;

   public AdViewListener(AdCanvas canvas) {
      this.canvas = canvas;
   }

   public final void onFlush() {
      Display.lock();

      try {
         if(AdCanvas.refreshStateOf(this.canvas)) {
            MenuScreen current = Display.getInstance().current();
            if(current != null) {
               current.setActive(true);
               current.requestRepaint();
            }
         }
      } catch (Exception e) {
      } finally {
         Display.unlock();
      }

   }
}
