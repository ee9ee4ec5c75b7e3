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

         // Active chats went with the cleared panels: event 0 puts back the contacts that
         // onLogout keeps there too.
         while(contacts.hasMoreElements()) {
            Contact contact = (Contact)contacts.nextElement();
            RosterScreen.applyContactOf(this.screen, contact, contact.active || contact.hasUnread ? 0 : 2);
         }

         this.screen.requestRepaint();
      } catch (Exception e) {
      } finally {
         Display.unlock();
      }

   }
}
