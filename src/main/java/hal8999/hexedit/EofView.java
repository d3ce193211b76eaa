/*
 * Draws the end-of-document marker: after the box view paints its children, the string [EOF] is
 * drawn in the editor's EOF color at the screen position of the element's end offset. Its baseline
 * sits one font descent above the bottom of that position's rectangle.
 */
package hal8999.hexedit;

import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Shape;

import javax.swing.text.BadLocationException;
import javax.swing.text.BoxView;
import javax.swing.text.Element;
import javax.swing.text.Position;
import javax.swing.text.View;

/**
 * EOFを表示するView。
 */
final class EofView extends BoxView {
	/**
	 * 新しいEOFViewを構築する。
	 */
	EofView(Element elem) {
		super(elem, View.Y_AXIS);
	}
	
	/**
	 * EOFマーカー [EOF] を描画する。
	 */
	public final void paint(Graphics g, Shape a) {
		super.paint(g, a);
		try {
			/* EOFの位置に文字列を描画する */
			Rectangle r = modelToView(getEndOffset(), a,
					Position.Bias.Backward).getBounds();
			FontMetrics fontMetrics = g.getFontMetrics();
			g.setColor(SourceEditor.eofColor);
			g.drawString("[EOF]", r.x, r.y + r.height - fontMetrics.getDescent());
		} catch (BadLocationException e) {
			Log.error("TxtEditor", e);
		}
	}
}
