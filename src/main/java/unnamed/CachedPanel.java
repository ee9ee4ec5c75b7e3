/*
 * Keeps one roster panel of contacts, with a map from each contact to its list item, in a list
 * sorted by descending sort key. updateContact is the main path: it refreshes an item's status,
 * takes the item out when its key no longer fits between its neighbours, reinserts it by binary
 * search, and drops it when the contact should not be shown. Both updateContact and removeEntry
 * take the panel off the list and out of ChatGroup.groups once it has no items.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public class CachedPanel extends ChatGroup {
   /**
    * Maps each Contact to the ContactItem shown for it.
    */
   public Hashtable entries = new Hashtable();
   /**
    * One label shared by every notice panel; layout adds it to the form.
    */
   public static LabelItem noticeItem = new LabelItem(ChatGroup.strings.getString(254));

   public CachedPanel(String name, ExpandableList list, int flags) {
      super(name, list, flags);
   }

   public final void removeEntry(Contact contact) {
      Item item;
      if((item = (Item)this.entries.remove(contact)) != null) {
         this.list.removeSubItem(this, item);
      }

      if(this.list.getSubItemCount(this) == 0) {
         this.list.removeItem(this);
         ChatGroup.groups.remove(this.groupName);
      }

   }

   /**
    * Returns true when items, their order or their status changed, or when a panel that had items
    * became empty.
    */
   public boolean updateContact(Contact contact, int flags) {
      boolean changed = false;
      ContactItem item = (ContactItem)this.entries.get(contact);
      RosterScreen roster = RosterScreen.getInstance();
      int countBefore = this.list.getSubItemCount(this);
      boolean reposition;
      if(item == null) {
         reposition = true;
      } else {
         // The sort key must reflect the contact as it is now before the order is checked.
         changed = item.updateStatus();
         reposition = this.isOutOfOrder(item);
      }

      if(item != null && reposition) {
         changed = true;
         this.list.removeSubItem(this, item);
      }

      // A new item is made only for a contact that is online, shown while offline, or kept as an
      // active chat.
      if(item != null || contact.isOnline() || roster.showOffline || this.keeps(contact)) {
         if(this.isVisible(contact)) {
            if(reposition) {
               if(item == null) {
                  item = createItem(contact);
                  this.entries.put(contact, item);
               }

               changed = true;
               // binary search for the sorted insert position
               int low = 0;
               int high = this.list.getSubItemCount(this);

               do {
                  if(low == high) {
                     this.list.insertSubItem(this, item, low);
                     break;
                  }

                  int mid = (low + high) / 2;
                  if(compare(item, (ContactItem)this.list.getSubItem(this, mid)) < 0) {
                     low = mid + 1;
                  } else {
                     high = mid;
                  }
               } while(true);
            }

            changed |= item.updateStatus();
         }
      }

      // A hidden contact loses both its list item and its map entry.
      if(!this.isVisible(contact)) {
         if(item != null) {
            this.list.removeSubItem(this, item);
            changed = true;
         }

         this.entries.remove(contact);
      }

      // The search results are rebuilt to reflect this change while that list is active, except
      // during a bulk roster update.
      if(!roster.updating && roster.getActiveList() == roster.searchResults) {
         changed |= roster.rebuildSearchResults();
      }

      if(this.list.getSubItemCount(this) == 0) {
         this.list.removeItem(this);
         ChatGroup.groups.remove(this.groupName);
         if(countBefore != 0) {
            changed = true;
         }
      }

      return changed;
   }

   private static int compare(ContactItem first, ContactItem second) {
      return first.sortKey.compareTo(second.sortKey);
   }

   /**
    * The active-chats panel keeps a contact with messages while it is offline, so onLogout's
    * rebuild of that panel holds the unread chats.
    */
   private boolean keeps(Contact contact) {
      return this.groupName.equals(RosterScreen.getInstance().activeChatsName) && (contact.active || contact.hasUnread);
   }

   /**
    * A kept active chat always shows; otherwise a contact shows when online, when offline contacts
    * are shown, or when a chat window is open for its jid.
    */
   public boolean isVisible(Contact contact) {
      RosterScreen roster = RosterScreen.getInstance();
      if(this.keeps(contact)) {
         return true;
      }
      return !contact.isOnline() && !roster.showOffline && !RosterScreen.chatWindows.containsKey(contact.jid)?false:true;
   }

   /**
    * True when the item's key is greater than the one before it or smaller than the one after it.
    */
   private boolean isOutOfOrder(ContactItem item) {
      Vector items;
      if((items = this.list.getSubItems(this)) == null) {
         return false;
      } else {
         int index;
         ContactItem neighbour;
         if((index = items.indexOf(item)) > 0) {
            neighbour = (ContactItem)items.elementAt(index - 1);
            if(item.sortKey.compareTo(neighbour.sortKey) > 0) {
               return true;
            }
         }

         if(index < items.size() - 1) {
            neighbour = (ContactItem)items.elementAt(index + 1);
            if(item.sortKey.compareTo(neighbour.sortKey) < 0) {
               return true;
            }
         }

         return false;
      }
   }

   public final ContactItem getEntry(Contact contact) {
      return (ContactItem)this.entries.get(contact);
   }

   public static CachedPanel open(String name, ExpandableList list, boolean create) {
      return (CachedPanel)ChatGroup.lookup(name, list, create);
   }

   /**
    * The transports panel (gateway contacts) of list.
    */
   public static CachedPanel open(ExpandableList list, boolean create) {
      return open(ChatGroup.transportsName, list, create);
   }

   public Form layout() {
      MenuScreen screen = RosterScreen.getInstance();
      // The old flag is restored rather than cleared, so a caller that had already suppressed
      // relayout keeps it suppressed.
      boolean suppressed = screen.suppressRelayout;
      screen.suppressRelayout = true;
      Form form = super.layout();
      if(this.groupName.equals(ChatGroup.noticeGroupName)) {
         form.addMenuItem(noticeItem);
      } else if(this.groupName.equals(ChatGroup.generalName) || this.groupName.equals(ChatGroup.defaultGroup)) {
         ;
      }

      screen.suppressRelayout = suppressed;
      this.refreshState();
      return form;
   }

   /**
    * A contact found in the roster's gateways table, whose value is an array with a name first,
    * gets a TransportIcon with that name; any other gets a plain ContactItem.
    */
   public static ContactItem createItem(Contact contact) {
      Object gateway = Session.getInstance().roster.gateways.get(contact.jid);
      ContactItem item;
      if(gateway != null) {
         String gatewayName = (String)((Object[])gateway)[0];
         item = new TransportIcon(contact, gatewayName);
      } else {
         item = new ContactItem(contact);
      }

      return item;
   }
}
