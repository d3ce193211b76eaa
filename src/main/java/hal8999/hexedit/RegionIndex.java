/*
 * Finds rectangles by point within a width by height area. Each added region goes into parallel
 * arrays, and its index is listed in every cell it overlaps on a 10 by 5 grid. indexAt maps a
 * point to one cell and scans only that cell's list. clear forgets the regions by resetting counts
 * and keeps the arrays for reuse.
 */
package hal8999.hexedit;

public class RegionIndex {

   /**
    * Holds one list per cell, with cell = column + 10 * row; each list starts with room for 6 and
    * grows by 4.
    */
   private int[][] cellBuckets;
   /**
    * The live length of each cell's list; zeroing these makes the older entries invisible.
    */
   private int[] bucketCounts;
   private int width;
   private int height;
   private String[] texts;
   private long[] tags;
   private int[] lefts;
   private int[] tops;
   /**
    * The right and bottom edges are exclusive, e.g. left 10 with width 5 covers x 10 to 14.
    */
   private int[] rights;
   private int[] bottoms;
   /**
    * The newest region's index, or -1 when empty; length() adds one to it.
    */
   private int lastIndex;

   public RegionIndex(final int width, final int height) {
      super();
      this.width = width;
      this.height = height;
      this.clear();
   }

   public final void clear() {
      this.lastIndex = -1;
      // Before the first add the cell arrays don't exist, so only lastIndex is reset.
      if (this.bucketCounts == null) {
         return;
      }
      for (int i = 0; i < 50; ++i) {
         this.bucketCounts[i] = 0;
      }

   }

   public int add(final int left, final int top, final int width, final int height, final long tag, final String text) {
      // Indices are handed out in order from 0; callers use them with tagOf and rectAt.
      final int lastIndex = ++this.lastIndex;
     
	  if (this.cellBuckets == null) {
         this.cellBuckets = new int[50][];
         this.bucketCounts = new int[50];
         for (int i = 0; i < 50; ++i) {
            this.bucketCounts[i] = 0;
         }
         this.allocate(100);
      } else if (lastIndex == this.texts.length) {
         final String[] texts = this.texts;
         final long[] tags = this.tags;
         final int[] lefts = this.lefts;
         final int[] rights = this.rights;
         final int[] tops = this.tops;
         final int[] bottoms = this.bottoms;
         this.allocate(lastIndex + 10);
         for (int j = 0; j < lastIndex; ++j) {
            this.texts[j] = texts[j];
            this.tags[j] = tags[j];
            this.lefts[j] = lefts[j];
            this.rights[j] = rights[j];
            this.tops[j] = tops[j];
            this.bottoms[j] = bottoms[j];
         }
      }

      this.texts[lastIndex] = text;
      this.tags[lastIndex] = tag;
      this.lefts[lastIndex] = left;
      this.tops[lastIndex] = top;
      int right = this.rights[lastIndex] = left + width;
      int bottom = this.bottoms[lastIndex] = top + height;
      int rowTop = 0;

      int bucket = 0;

      // register the region in every cell of the 10x5 grid it overlaps
      for (int row = 0; row < 5; ++row) {
         // Cell edges round down, e.g. a height of 60 ends the rows at 12, 24, 36, 48 and 60.
         int rowBottom = this.height * (row + 1) / 5;

         int colRight = 0;

         for (int col = 0; col < 10; ++col) {
            final int colLeft = colRight;
            colRight = this.width * (col + 1) / 10;
            // A half-open overlap test, so a region that only touches a cell's edge isn't listed
            // there, and a region outside the area is never listed.
            if (left < colRight && top < rowBottom && right > colLeft && bottom > rowTop) {
               // The old count is this region's slot in the cell list.
               int count = this.bucketCounts[bucket]++;
               if (this.cellBuckets[bucket] == null) {
                  this.cellBuckets[bucket] = new int[6];
               } else if (count == this.cellBuckets[bucket].length) {
                  final int[] array = this.cellBuckets[bucket];
                  this.cellBuckets[bucket] = new int[count + 4];
                  System.arraycopy(array, 0, this.cellBuckets[bucket], 0, count);
               }

               this.cellBuckets[bucket][count] = lastIndex;
            }

            ++bucket;
         }

         rowTop = rowBottom;
      }

      return lastIndex;
   }

   private void allocate(final int n) {
      this.texts = new String[n];
      this.tags = new long[n];
      this.lefts = new int[n];
      this.tops = new int[n];
      this.rights = new int[n];
      this.bottoms = new int[n];
   }

   public final int length() {
      return this.lastIndex + 1;
   }

   public final int indexAt(final int x, final int y) {
      if (this.bucketCounts == null) {
         return -1;
      }
      if (x < 0 || x >= this.width || y < 0 || y >= this.height) {
         return -1;
      }
      // Cell number is column plus ten times the row, e.g. x=50, y=30 on 100x60 gives 5 + 2*10 =
      // 25.
      // Rounded up as the cell edges in add are rounded down, so a point lands in the cell whose
      // edges hold it.
      final int bucket = (x * 10 + 9) / this.width + (y * 5 + 4) / this.height * 10;
   
       final int count;
      if ((count = this.bucketCounts[bucket]) == 0)
      {
	  return -1;
      }
      final int[] array = this.cellBuckets[bucket];

      // The earliest added region that contains the point wins.
      for (int i = 0; i < count; ++i) {
         final int region = array[i];
	 if (x >= this.lefts[region] && y >= this.tops[region] &&
	     x < this.rights[region] && y < this.bottoms[region] )
	 {
         return region;
         }
      }

      return -1;
   }

   public final String textAt(final int x, final int y) {
      final int region;
      if ((region = this.indexAt(x, y)) == -1) {
         return null;
      }
      // This is also null when the region was added with null text.
      return this.texts[region];
   }

   public final long tagOf(final int n) {
      return this.tags[n];
   }
}
