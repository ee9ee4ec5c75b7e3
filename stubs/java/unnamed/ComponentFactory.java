package unnamed;

/**
 * Stand-in for the ad SDK's component factory (an outside ad service, not rebuilt here). Type 4
 * is a banner ad view, a Poller.
 */
public final class ComponentFactory {
   public static ComponentFactory shared = new ComponentFactory();

   public static Object create(ComponentFactory factory, int type) {
      if(type == 4) {
         return new Poller();
      }

      return null;
   }
}
