/*
 * Places its children side by side from left to right: advance moves the graphics right, each
 * child gets its preferred width and the full height, and the last gets the width left over. Its
 * height is that of its tallest child.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class VerticalLayout extends Layout {
   public VerticalLayout(int count) {
      super(count);
      this.direction = 2;
      this.flags = 5;
   }

   public final void setChild(Item item, int index, int prefWidth, int weight) {
      this.children[index] = item;
      item.prefWidth = prefWidth;
      item.weight = weight;
      item.setStyle(this.style);
      item.setParent(this);
      item.setStretch(true);
   }

   public final int getChildSize(int index) {
      return this.children[index].prefWidth;
   }

   public final int getMainSize(Graphics graphics, int available) {
      return available;
   }

   public final void paintChild(int index, Graphics graphics, int width, int height, int size) {
      this.children[index].paint(graphics, size, height);
   }

   public final void paintRemaining(int index, Graphics graphics, int width, int height, int used) {
      // With a width of 240 and 100 used, the last child is painted 140 wide.
      this.paintChild(index, graphics, width, height, width - used);
   }

   public final void advance(Graphics graphics, int offset) {
      graphics.translate(offset, 0);
   }

   public int getHeight(Graphics graphics) {
      // Reset and recomputed on each call, so it follows children whose heights have changed.
      this.measuredHeight = 0;

      for(int i = 0; i < this.children.length; ++i) {
         int childHeight;
         if((childHeight = this.children[i].getHeight(graphics)) > this.measuredHeight) {
            this.measuredHeight = childHeight;
         }
      }

      return this.measuredHeight;
   }
}
