package unnamed;

import java.util.TimerTask;

/**
 * Asks the banner's ad view for a new ad; scheduled every five minutes by AdCanvas.startAds.
 */
public final class AdRefreshTask extends TimerTask {
   private final AdCanvas canvas;

   public AdRefreshTask(AdCanvas canvas) {
      this.canvas = canvas;
   }

   public final void run() {
      try {
         AdCanvas.getAdView(this.canvas).request(AdCanvas.getAdSlot(this.canvas));
      } catch (Exception e) {
      }

   }
}
