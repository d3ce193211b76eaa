/*
 * Styled editor kit whose views come from DocumentViewFactory, with a new factory on each request.
 */
package hal8999.hexedit;

import javax.swing.text.StyledEditorKit;
import javax.swing.text.ViewFactory;

/**
 * ソースコードエディタ用の EditorKit。
 * カスタムViewFactoryを使用する。
 */
final class SourceEditorKit extends StyledEditorKit {
	/**
	 * カスタムViewFactoryを返す。
	 */
	public final ViewFactory getViewFactory() {
		return new DocumentViewFactory();
	}
}
