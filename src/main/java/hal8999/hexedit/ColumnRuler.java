/*
 * Paints a fixed-size ruler strip with one label over each of 16 byte columns and 16 character
 * columns, using the shared colors and the HexEditor column positions and font.
 */
package hal8999.hexedit;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.JPanel;

final class ColumnRuler extends JPanel {
   private Color[] colors;

   ColumnRuler(final Color[] colors) {
      super();
      this.colors = colors;
      // The size is fixed at 434 by 15 pixels and does not follow the font or the panel width.
      this.setPreferredSize(new Dimension(434, 15));
      this.setSize(this.getPreferredSize());
      // The colors array needs at least 13 entries, since index 8 is the background and index 12
      // is the text color.
      this.setBackground(colors[8]);
   }

   @Override
   protected final void paintComponent(final Graphics graphics) {
	super.paintComponent(graphics);
	final Insets insets;
	final int left = (insets = this.getInsets()).left;
	// The baseline sits 12 px below the top inset, inside the 15 px height.
	final int baseline = insets.top + 12;
	graphics.setColor(this.colors[12]);
	graphics.setFont(HexEditor.dataFont);
	for (int i = 0; i < 16; ++i) {
	    // Each pass draws two glyphs for byte column i: HEX_DIGITS[16] at x, then digit i 7 px to
	    // its right.
	    final int x = left + HexEditor.COLUMN_X[i] + 2;
	    graphics.drawChars(HexEditor.HEX_DIGITS, 16, 1, x, baseline);
	    graphics.drawChars(HexEditor.HEX_DIGITS, i, 1, x + 7, baseline);
	    // i | 0x10 reaches entries 16 to 31, so COLUMN_X needs 32 entries and the character
	    // columns each get digit i alone.
	    graphics.drawChars(HexEditor.HEX_DIGITS, i, 1, left + HexEditor.COLUMN_X[i | 0x10] + 1, baseline);
	}
	return;
   }
}
