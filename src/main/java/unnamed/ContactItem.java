package unnamed;

import javax.microedition.lcdui.Image;

/**
 * A contact row in a roster group. FIRE (or the left soft key "Chat") opens the chat with the
 * contact; the static fields hold the contact popup state shared by all rows.
 */
public class ContactItem extends LabelItem {
   public static StringTable strings = StringTable.getInstance();
   /** Status icons of contacts. */
   public static ImageCache statusIcons = ImageCache.getInstance();
   public static LabelItem activateItem = new LabelItem(strings.getString(903));
   public static LabelItem openLinkItem = new LabelItem(strings.getString(904));
   /** The contact popup shown by activate(); its data is the contact's jid. */
   public static Form contactPopup = null;
   /** An optional sub-popup whose owner's data holds a jid. */
   public static Form openedMenu = null;
   /** Background of rows whose contact has unread messages. */
   public static int highlightColor = Dialogs.shade(Theme.backgroundColor, 20);
   private static Form activateMenu = null;
   private static Style popupStyle = new Style();
   public Contact contact;
   /** Rows are kept in descending sortKey order: unread first, then online, then offline; A to Z. */
   public String sortKey = "";

   /**
    * Where the contact popup is placed.
    */
   public static final class Style {
      /** Top of the popup, in pixels from the top of the screen. */
      public int top = 30;
   }

   public ContactItem(Contact c) {
      super(c.getName());
      this.contact = c;
      this.selectable = true;
      this.data = c;
      this.updateStatus();
   }

   public final Style getStyle() {
      return popupStyle;
   }

   /**
    * Recomputes text, icon and sortKey; true if any of them changed.
    */
   public boolean updateStatus() {
      String label = this.getLabel();
      Image icon = this.getIcon();
      String key = this.buildSortKey(label);
      int background = this.contact.hasUnread ? highlightColor : -1;
      boolean changed = false;
      if(!label.equals(this.text)) {
         this.setText(label);
         changed = true;
      }

      if(icon != this.image) {
         this.setImage(icon);
         changed = true;
      }

      if(background != this.bgColor) {
         this.setBackground(background);
         changed = true;
      }

      if(!key.equals(this.sortKey)) {
         this.sortKey = key;
         changed = true;
      }

      if(changed) {
         this.setDirty(true);
      }

      return changed;
   }

   private String buildSortKey(String label) {
      StringBuffer key = new StringBuffer();
      if(this.contact.hasUnread) {
         key.append('3');
      } else if(this.contact.isOnline() || this.contact.active) {
         key.append('2');
      } else {
         key.append('1');
      }

      String name = label.toLowerCase();
      // Each char is inverted, so A to Z comes out under descending order; the terminator puts a
      // name before the longer names it begins.
      for(int i = 0; i < name.length(); ++i) {
         key.append((char)(0xFFFF - name.charAt(i)));
      }

      key.append((char)0xFFFF);
      return key.toString();
   }

   public String getLabel() {
      String name = this.contact.getName();
      return name != null ? name : this.contact.jid;
   }

   public Image getIcon() {
      if(this.contact.hasUnread) {
         return ChatScreen.messageIcon;
      } else {
         return statusIcons.getImage(this.contact, null, this.contact.status);
      }
   }

   /**
    * A link entry (of the groups-label group) opens a popup with openLinkItem; a contact opens its
    * chat.
    */
   public void activate() {
      RosterScreen roster = RosterScreen.getInstance();
      if(this.isLink()) {
         contactPopup = Dialogs.create(this.getLabel(), 10, this.getStyle().top, Display.getInstance().getWidth() - 20, null);
         contactPopup.data = this.contact.jid;
         contactPopup.addMenuItem(openLinkItem);
         openedMenu = null;
         roster.addPopup(contactPopup);
      } else {
         roster.openChatWith(null);
      }
   }

   private boolean isLink() {
      String[] groups = this.contact.groups;
      return groups != null && groups.length > 1 && RosterScreen.groupsLabel.equals(groups[0]);
   }

   /**
    * A one-entry menu, so the left soft key shows "Chat" and selects it directly.
    */
   public Form getSubForm() {
      if(activateMenu == null) {
         activateMenu = new Form("");
         activateMenu.addMenuItem(activateItem);
      }

      return activateMenu;
   }
}
