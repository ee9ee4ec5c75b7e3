package unnamed;

import java.util.Vector;

/**
 * Told when a child takes focus; containsItem and getItems expose the current list.
 */
public interface ItemListener {
   void onChildFocused(Item item);

   boolean containsItem(Item item);

   Vector getItems();
}
