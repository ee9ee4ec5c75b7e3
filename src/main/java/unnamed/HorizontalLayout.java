/*
 * Stacks its children from top to bottom: advance moves the graphics down, each child gets the
 * full width and its preferred height, and the last child gets the height that is left. The
 * layout's own height is fixed at construction, or taken from the clip area when given -1.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class HorizontalLayout extends Layout {
   public HorizontalLayout(int count, int height) {
      super(count);
      this.direction = 1;
      this.flags = 6;
      this.measuredHeight = height;
   }

   public final void setChild(Item item, int index, int prefHeight, int weight) {
      this.children[index] = item;
      item.prefHeight = prefHeight;
      item.weight = weight;
      item.setStyle(this.style);
      item.setParent(this);
   }

   public final int getChildSize(int index) {
      return this.children[index].prefHeight;
   }

   public final int getMainSize(Graphics graphics, int available) {
      return this.getHeight(graphics);
   }

   public final void paintChild(int index, Graphics graphics, int width, int height, int size) {
      this.children[index].paint(graphics, width, size);
   }

   /**
    * With a height of 320 and 250 already used, the last child is painted 70 high.
    */
   public final void paintRemaining(int index, Graphics graphics, int width, int height, int used) {
      this.paintChild(index, graphics, width, height, this.getHeight(graphics) - used);
   }

   public final void advance(Graphics graphics, int offset) {
      graphics.translate(0, offset);
   }

   // without a fixed height the layout reaches to the bottom of the clip area
   public final int getHeight(Graphics graphics) {
      // Without graphics nothing can be measured, so -1 is returned.
      if(graphics == null) {
         return -1;
      }

      // Computed once and then kept: a clip at y 20 that is 300 high gives 320.
      if(this.measuredHeight == -1) {
         this.measuredHeight = graphics.getClipHeight() + graphics.getClipY();
      }

      return this.measuredHeight;
   }
}
