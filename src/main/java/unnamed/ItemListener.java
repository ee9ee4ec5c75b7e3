package unnamed;

import java.util.Vector;

/**
 * Notified as items are added or removed; getItems exposes the current list.
 */
public interface ItemListener {
   void onItemAdded(Item item);

   boolean onItemRemoved(Item item);

   Vector getItems();
}
