package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The group row of an ExpandableList (a roster group, the active chats, the search results or the
 * transports). Every group is kept in the registry groups, keyed by its name; the left soft key on
 * the row opens its menu (Open, Edit).
 */
public class ChatGroup extends LabelItem {
   public static Hashtable groups = new Hashtable();
   public static StringTable strings = StringTable.getInstance();
   /** The group of contacts that have no roster group. */
   public static String defaultGroup = strings.getString(742);
   public static String generalName = defaultGroup;
   /** The group whose menu also gets CachedPanel.noticeItem; none. */
   public static String noticeGroupName = null;
   public static String transportsName = strings.getString(40);
   /** The group row that has the focus, or null. */
   public static ChatGroup selected = null;
   public static LabelItem expandItem = new LabelItem(strings.getString(901));
   public static LabelItem editItem = new LabelItem(strings.getString(902));
   /** Registry key; never changes. */
   public String groupName;
   /** Base text of the row; the same String object as the name the group was made with. */
   public String label;
   /** The list this group is a row of. */
   protected ExpandableList list;
   private Form menu;
   private int tickOffset;
   private int shownCount = -1;

   /**
    * Must not call RosterScreen.getInstance() or layout(): the roster screen's constructor makes a
    * group.
    */
   public ChatGroup(String name, ExpandableList list, int flags) {
      super(name);
      this.groupName = name;
      this.label = name;
      this.list = list;
      this.selectable = true;
      this.applyTheme();
      this.refreshState();
   }

   /**
    * Returns the registered group of this name. A missing one is made in list (with an empty
    * sub-item list) when create is set; otherwise null.
    */
   public static ChatGroup lookup(String name, ExpandableList list, boolean create) {
      ChatGroup group = (ChatGroup)groups.get(name);
      if(group == null && create && name != null) {
         group = new CachedPanel(name, list, 0);
         list.addItemWithSubItems(group, new Vector());
         groups.put(name, group);
      }

      return group;
   }

   /**
    * Builds the group's menu, the form the left soft key opens on the row.
    */
   public Form layout() {
      Form form = new Form(this.label);
      form.x = 10;
      form.y = 30;
      form.addMenuItem(expandItem);
      form.addMenuItem(editItem);
      this.menu = form;
      return form;
   }

   public Form getMenu() {
      if(this.menu == null) {
         this.layout();
      }

      return this.menu;
   }

   public Form getSubForm() {
      return this.getMenu();
   }

   /**
    * Row text: the label and the number of entries.
    */
   public void refreshState() {
      int count = this.list != null ? this.list.getSubItemCount(this) : 0;
      this.tickOffset = 0;
      this.shownCount = count;
      String rowText = new StringBuffer().append(this.label).append(" (").append(count).append(")").toString();
      if(!rowText.equals(this.text)) {
         this.setText(rowText);
         this.setDirty(true);
      }
   }

   /**
    * Brings the entry count in the text up to date before the row is painted.
    */
   public void paintContent(Graphics g, int w, int h) {
      if(this.tickOffset == 0 && this.list != null && this.list.getSubItemCount(this) != this.shownCount) {
         this.refreshState();
      }

      super.paintContent(g, w, h);
   }

   public void applyTheme() {
      this.setTextColor(Theme.textColor);
      this.font = Theme.boldFont;
      if(this.menu != null) {
         this.menu.setBackground(Theme.backgroundColor);
         this.menu.setTextColor(Theme.textColor);
      }

      this.setDirty(true);
   }

   public void setFocused(boolean focused) {
      super.setFocused(focused);
      if(focused) {
         selected = this;
      } else {
         if(selected == this) {
            selected = null;
         }

         if(this.tickOffset != 0) {
            this.refreshState();
         }
      }
   }

   /**
    * One step of the marquee of a focused row whose text is wider than the row.
    */
   public void tick() {
      if(this.tickOffset == 0) {
         this.refreshState();
      }

      String full = this.text;
      Font font = this.getFont();
      if(this.width <= 0 || font == null || font.stringWidth(full) <= this.width - 4 || full.length() < 2) {
         return;
      }

      int count = this.list != null ? this.list.getSubItemCount(this) : 0;
      String base = new StringBuffer().append(this.label).append(" (").append(count).append(")   ").toString();
      this.tickOffset = this.tickOffset % base.length() + 1;
      this.setText(new StringBuffer().append(base.substring(this.tickOffset)).append(base.substring(0, this.tickOffset)).toString());
      this.setDirty(true);
   }

   /**
    * After a language change: re-reads the menu texts and refreshes every group row. The registry
    * keys stay as they are.
    */
   public static void relabel() {
      expandItem.setText(strings.getString(901));
      editItem.setText(strings.getString(902));
      CachedPanel.noticeItem.setText(strings.getString(254));
      Enumeration e = groups.elements();

      while(e.hasMoreElements()) {
         ChatGroup group = (ChatGroup)e.nextElement();
         group.refreshState();
      }

   }
}
