package unnamed;

/**
 * Stand-in for the ad SDK's ad view (an outside ad service, not rebuilt here). When asked for an
 * ad it takes a plain text ad from the app property Ad-Text and its click URL from Ad-Click-URL
 * (read through Config), and hands them over through PeriodicFlushTask and the listener.
 */
public class Poller {
   public int width;
   public int height;
   public AdViewListener listener;
   /** The shown ad's text, or null. */
   public String text;
   /** The shown ad's click-through URL, or null. */
   public String clickUrl;
   private String fetchedText;
   private String fetchedUrl;

   /**
    * Fetches an ad for the slot; the flush task delivers it.
    */
   public void request(int slot) {
      Config config = Config.getInstance();
      String adText = config.get("Ad-Text");
      String adUrl = config.get("Ad-Click-URL");
      synchronized(this) {
         this.fetchedText = adText != null && adText.length() > 0 ? adText : null;
         this.fetchedUrl = adUrl;
      }

      Display.getTimer().schedule(new PeriodicFlushTask(this), 0L);
   }

   /**
    * Moves the fetched ad into the public fields.
    */
   public static void flush(Poller poller) {
      synchronized(poller) {
         poller.text = poller.fetchedText;
         poller.clickUrl = poller.fetchedUrl;
      }
   }
}
