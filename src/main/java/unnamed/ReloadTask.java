package unnamed;

import java.util.Enumeration;
import java.util.TimerTask;

/**
 * Rebuilds the roster panels from the roster, shortly after "Reload" cleared them.
 */
public final class ReloadTask extends TimerTask {
   private final RosterScreen screen;

   public ReloadTask(RosterScreen screen) {
      this.screen = screen;
   }

   public final void run() {
      Display.lock();

      try {
         Session session = RosterScreen.getCore(this.screen);
         Enumeration contacts = session.roster.contacts.elements();

         while(contacts.hasMoreElements()) {
            RosterScreen.applyContactOf(this.screen, (Contact)contacts.nextElement(), 2);
         }

         this.screen.requestRepaint();
      } catch (Exception e) {
      } finally {
         Display.unlock();
      }

   }
}
