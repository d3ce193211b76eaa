/*
 * Extends RegionIndex to keep each region's bounds as a Rectangle, stored at the index the base
 * add returns, so rectAt(n) lines up with tagOf(n).
 */
package hal8999.hexedit;

import java.awt.Rectangle;

public final class RectRegionIndex extends RegionIndex {
   private Rectangle[] rects;

   public RectRegionIndex(final int width, final int height) {
      super(width, height);
   }

   public final int add(final int left, final int top, final int width, final int height, final long tag, final String text) {
      final int index = super.add(left, top, width, height, tag, text);
      if (this.rects == null) {
         this.rects = new Rectangle[100];
      }
      // The next index is one past the end, so the array grows by 10 and the old entries are
      // copied.
      if (index == this.rects.length) {
         final Rectangle[] rects = this.rects;
         this.rects = new Rectangle[this.rects.length + 10];
         for (int i = 0; i < rects.length; ++i) {
            this.rects[i] = rects[i];
         }
      }
      // After clear the base index starts again at 0, so old rectangles are overwritten in place.
      this.rects[index] = new Rectangle(left, top, width, height);
      return index;
   }

   public final Rectangle rectAt(final int n) {
      return this.rects[n];
   }
}
