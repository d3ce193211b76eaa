/*
 * Paints the address gutter beside the hex rows. Each row is a 36 by 17 pixel cell showing a
 * four-digit hex address, starting at baseAddress and stepping 16 per row. setRows resizes the
 * panel and repaints, and paintComponent draws only the rows that the clip touches.
 */
package hal8999.hexedit;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;

import javax.swing.JPanel;

final class HexRowsPanel extends JPanel {
   int baseAddress;
   private int rowCount;
   Color[] colors;

   HexRowsPanel(final int rowCount, final int address, final Color[] colors) {
      super();

      this.colors = colors;
      this.setRows(rowCount, address);
   }

   final void setRows(final int rowCount, final int address) {
      this.rowCount = rowCount;
      this.setPreferredSize(new Dimension(36, rowCount * 17));
      this.setSize(this.getPreferredSize());
      // Keeps the low 16 bits and clears the last hex digit, e.g. 0x12345 becomes 0x2340.
      this.baseAddress = (address & 0xFFF0);
      this.repaint();
   }

   protected final void paintComponent(final Graphics graphics) {
      final Rectangle clipBounds = graphics.getClipBounds();
      // Rows come from the clip at 17 px each, with one extra row below, capped at rowCount - 1;
      // e.g. y=20, height=40 draws rows 1 to 4.
      final int firstRow = clipBounds.y / 17;
      int lastRow;
      if ((lastRow = (clipBounds.y + clipBounds.height) / 17 + 1) >= this.rowCount) {
         lastRow = this.rowCount - 1;
      }

      int rowY;
      final Insets insets = this.getInsets();
      final int left = insets.left;
      int textY = (rowY = insets.top + firstRow * 17) + 12;
      // Each row holds 16 bytes, so the first drawn row's address is base + firstRow * 16.
      int baseAddress = this.baseAddress + (firstRow << 4);

      graphics.setFont(HexEditor.dataFont);
      for (int i = firstRow; i <= lastRow; ++i) {
	 // The background alternates every 256 bytes: bit 8 of the address picks colors[8] or
	 // colors[9].
	 graphics.setColor(this.colors[(baseAddress >>> 8 & 0x1) | 0x8]);
	 graphics.fillRect(left, rowY, 36, 17);
         graphics.setColor(this.colors[12]);
         // Draws the address high digit first, at x = 4, 11, 18 and 25.
         graphics.drawChars(HexEditor.HEX_DIGITS, baseAddress >>> 12, 1, 4, textY);
         graphics.drawChars(HexEditor.HEX_DIGITS, baseAddress >>> 8 & 0xF, 1, 11, textY);
         graphics.drawChars(HexEditor.HEX_DIGITS, baseAddress >>> 4 & 0xF, 1, 18, textY);
         graphics.drawChars(HexEditor.HEX_DIGITS, baseAddress & 0xF, 1, 25, textY);
         textY += 17;
         rowY += 17;
         baseAddress += 16;
      }

   }
}
