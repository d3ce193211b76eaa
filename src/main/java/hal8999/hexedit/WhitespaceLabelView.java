/*
 * Label view that paints whitespace hints beneath the normal text and then lets LabelView paint on
 * top. Each tab gets a small right-pointing arrow. Other characters outside comment-colored runs
 * are drawn again in gray, one pixel to the right.
 */
package hal8999.hexedit;

import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Shape;

import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.LabelView;
import javax.swing.text.Position;

/**
 * 空白文字を表示できる LabelView。
 * タブは、 {@code ▷︎} に似せて表示する。
 * 描画タスクは {@link LabelView} に委ねる。
 */
final class WhitespaceLabelView extends LabelView {
	/**
	 * 新しい View を構築する。
	 */
	WhitespaceLabelView(Element elem) {
		super(elem);
	}
	
	/**
	 * 指定された矩形にタブマーカーを表示させる。
	 * {@link LabelView} の描画タスクはこのメソッドの処理後に呼び出される。
	 */
	public final void paint(Graphics g, Shape shape) {
		try {
			int p0 = getStartOffset();
			char[] buf = getText(p0, getEndOffset()).toString().toCharArray();
			for (int i = 0; i < buf.length; i++) {
				switch (buf[i]) {
					case '\t':
					{
						Rectangle rect = modelToView(p0 + i, shape,
								Position.Bias.Forward).getBounds();
						g.setColor(SourceEditor.tabColor);
						// The arrow starts 2 pixels inside the tab and is centered vertically. For
						// a rectangle at x 10, y 0, height 16, the lines run (12,6) to (14,8) to
						// (12,10).
						int left = rect.x + 2;
						int y = rect.y + (rect.height >>> 1);
						g.drawLine(left, y - 2, left + 2, y);
						g.drawLine(left + 2, y, left, y + 2);
						break;
					}
					default:
						// Runs whose foreground equals commentColor get no gray hints.
						if (getForeground().equals(SourceEditor.commentColor)) {
							break;
						}
						FontMetrics fm = getFontMetrics();
						Rectangle rect = modelToView(p0 + i, shape,
								Position.Bias.Backward).getBounds();
						g.setColor(SourceEditor.charColor);
						g.drawChars(buf, i, 1, rect.x + 1,
								rect.y + fm.getAscent());
						break;
				}
			}
		} catch (BadLocationException e) {
			Log.error("TxtEditor", e);
		}
		super.paint(g, shape);
	}
}
