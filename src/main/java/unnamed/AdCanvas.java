package unnamed;

import java.util.TimerTask;

import javax.microedition.lcdui.Graphics;

/**
 * Single shared instance. The slot comes from the first getInstance call; later slot arguments are
 * ignored.
 */
public final class AdCanvas extends LabelItem {
   private static int refreshInterval = 300000;
   private TimerTask adTask = null;
   public Poller adView = null;
   private int adSlot;
   private static AdCanvas instance;
   /** The text of the ad shown, or null while there is none. */
   private String content = null;

   public final int getHeight(Graphics graphics) {
      // Takes no height until content is set.
      return this.content == null?0:super.getHeight(graphics);
   }

   public static AdCanvas getInstance(int slot) {
      if(instance == null) {
         instance = new AdCanvas(slot);
      }

      return instance;
   }

   private AdCanvas(int slot) {
      super("");
      // Background and border use the same color, so the border blends in.
      this.setBackground(14540287);
      this.setBorderColor(14540287);
      this.font = Theme.plainFont;
      this.alignment = 17;
      this.setMargins(0, 1);
      this.autoSize = true;
      this.adView = (Poller)ComponentFactory.create(ComponentFactory.shared, 4);
      // The ad view is sized to the full canvas.
      this.adView.width = Display.getInstance().getWidth();
      this.adView.height = Display.getInstance().getHeight();
      this.adView.listener = new AdViewListener(this);
      this.adSlot = slot;
      // Empty until an ad is in, so it takes no focus yet.
      this.selectable = false;
   }

   public final void startAds() {
      this.adTask = new AdRefreshTask(this);
      // The first refresh runs at once, then every 300000 ms, five minutes.
      Display.getTimer().schedule(this.adTask, 0L, refreshInterval);
   }

   private void cancelAds() {
      if(this.adTask != null) {
         try {
            // Failures are ignored, so restartAds still schedules a new task.
            this.adTask.cancel();
         } catch (Exception e) {
         }
      }

   }

   /**
    * Cancels first; calling startAds again instead would leave two refresh tasks running.
    */
   public final void restartAds() {
      this.cancelAds();
      this.startAds();
   }

   public static Poller getAdView(AdCanvas canvas) {
      return canvas.adView;
   }

   public static int getAdSlot(AdCanvas canvas) {
      return canvas.adSlot;
   }

   public static boolean refreshStateOf(AdCanvas canvas) {
      return canvas.refreshState();
   }

   /**
    * Puts the ad view's current ad on the banner; no ad, or ads off, leaves the banner empty (height
    * 0). True when the banner changed.
    */
   private boolean refreshState() {
      Account account = Account.getInstance();
      String adText = null;
      if(!account.mode.equals("NONE") && account.isEnabled() && this.adView != null) {
         adText = this.adView.text;
      }

      if(adText == null ? this.content == null : adText.equals(this.content)) {
         return false;
      }

      this.content = adText;
      // An empty banner takes no focus.
      this.selectable = adText != null;
      this.setText(adText == null ? "" : adText);
      this.setActive(true);
      return true;
   }
}
