/*
 * Builds a scrollable styled-text editor that recolors each line as it is edited and reports edits
 * to a target peripheral. create sets the font and SourceEditorKit, applies tab stops and wraps
 * the editor in a scroll pane. prepare must then be called to apply tab stops and highlighting to
 * the current text and to attach the document and undo listeners. Insert and remove events, except
 * those from input-method composition, are handed to DialogState.post with code 0 or 1.
 * setProperty takes the same code and event, rehighlights the touched lines and calls textEdited
 * on the target.
 */
package hal8999.hexedit;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;
import javax.swing.text.TabSet;
import javax.swing.text.TabStop;
import javax.swing.undo.UndoManager;

import hal8999.j68.display.Peripheral;

/**
 * ソースコードエディタ。<br>
 * 文字列を管理するドキュメントは、行ごとの段落に区切り、
 * 次の規則に基づいてテキストを着色する。
 * <ul><li>先頭行を赤でフォーマットする。
 * <li>{@code ##} で始まる行を紫でフォーマットする。
 * <li>{@code //} より後ろをコメントとみなして緑でフォーマットする。
 * <li>コメント以外の文章はすべて黒でフォーマットする。
 * </ul>
 * また、タブやEOF等の文字も表示できるように View を調整している。
 */
public final class SourceEditor extends JTextPane implements Peripheral,
		ActionListener, MouseListener, DocumentListener, UndoableEditListener {
	
	/**
	 * Shared with EofView and WhitespaceLabelView, which draw the tab arrows, the [EOF] marker and
	 * gray character hints in these colors. commentColor is also compared there to skip hints
	 * inside comment runs.
	 */
	static final Color tabColor = Color.lightGray;
	static final Color eofColor = Color.lightGray;
	static final Color charColor = Color.gray;
	static final Color commentColor = new Color(0, 128, 0);
	
	  ////////////////
	 //// 文字属性 ////
	////////////////
	
	private static final SimpleAttributeSet headerStyle;
	private static final SimpleAttributeSet plainStyle;
	private static final SimpleAttributeSet sectionStyle;
	private static final SimpleAttributeSet commentStyle;
	
	/* スタティク・イニシャライザ */
	static {
		/* ヘッダーは赤、既定値は黒、区画指示子は紫、コメントは緑に着色 */
		StyleConstants.setForeground(headerStyle = new SimpleAttributeSet(), Color.red);
		StyleConstants.setForeground(plainStyle = new SimpleAttributeSet(), Color.black);
		StyleConstants.setForeground(sectionStyle = new SimpleAttributeSet(), Color.magenta);
		StyleConstants.setForeground(commentStyle = new SimpleAttributeSet(), commentColor);
	}
	
	  //////////////
	 //// 構築 ////
	//////////////
	
	/**
	 * 新しいエディタを生成する。
	 */
	public static final JScrollPane create(Peripheral target) {
		// The font must be set before applyTabStops measures it. The kit must be set before the
		// tab stops, because setEditorKit installs a fresh document whose paragraphs would lose
		// them.
		SourceEditor editor = new SourceEditor(target);
		editor.setFont(new Font("Monospaced", Font.PLAIN, 12));
		editor.setEditorKit(new SourceEditorKit());
		Dimension charSize = applyTabStops(editor);
		// 20 tab widths by 20 lines: with 'w' 7 pixels wide and a 15-pixel line height this is 560
		// by 300.
		editor.setPreferredSize(new Dimension(charSize.width * 20, charSize.height * 20));
		return new JScrollPane(editor, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
				JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
	}
	
	/**
	 * 指定されたテキストコンポーネントに、
	 * 既定のタブストップを設定する。
	 */
	private static Dimension applyTabStops(JTextPane pane) {
		FontMetrics fontMetrics = pane.getFontMetrics(pane.getFont());
		// Shifting by 2 multiplies by four, so a tab spans four character widths in a monospaced
		// font.
		int tabWidth = fontMetrics.charWidth('w') << 2;
		TabStop[] stops = new TabStop[20];
		int tabPosition = 0;
		for (int i = 0; i < stops.length; i++) {
			// The pre-increment puts the first stop at one tab width rather than at 0, giving
			// stops at tabWidth through 20 times tabWidth.
			stops[i] = new TabStop(tabPosition += tabWidth);
		}
		SimpleAttributeSet attrs = new SimpleAttributeSet();
		StyleConstants.setTabSet(attrs, new TabSet(stops));
		StyledDocument doc = pane.getStyledDocument();
		// Length plus one reaches the implicit newline at the end of the document, so the last
		// paragraph also gets the tab set. replace is false, so other paragraph attributes remain.
		doc.setParagraphAttributes(0, doc.getLength() + 1, attrs, false);
		return new Dimension(tabWidth, fontMetrics.getHeight());
	}
	
	  ////////////////
	 //// 強調表示 ////
	////////////////
	
	/**
	 * 段落単位のテキスト強調表示を行う。
	 */
	private static final void highlight(StyledDocument doc,
			int elemStart, int elemLength, boolean attatching) {
		// The loop covers every paragraph touched by the range. For an insertion ending in a
		// newline the end moves one further, so the line that now follows is recolored too. For
		// example, inserting "a\n" at 10 raises the end from 12 to 13 and reaches the line
		// starting at 12.
		int elemEnd = elemStart + elemLength;
		try {
			/* 段落末の改行を含める */
			if (attatching) {
				if (doc.getText(elemStart, elemLength).endsWith("\n")) {
					elemEnd ++;
				}
			}
			
			/* 段落ごとに処理する */
			int nextStart = elemStart;
			while (nextStart < elemEnd) {
				/* 段落を取得する */
				Element line = doc.getParagraphElement(nextStart);
				int start = line.getStartOffset();
				// nextStart takes the paragraph end; if it did not advance, no further paragraph
				// exists and the method stops instead of looping.
				if (nextStart == (nextStart = line.getEndOffset())) {
					return; //終了したら抜ける
				}
				int length = nextStart - start;
				/* 0行目は特殊な色なので確認を省く */
				if (start == 0) {
					doc.setCharacterAttributes(start, length, headerStyle, false);
					continue;
				}
				/* 行の文字列を調べる */
				String text = doc.getText(start, length);
				/* 区画文字列なら紫 */
				if (text.startsWith("##")) {
					doc.setCharacterAttributes(start, length, sectionStyle, false);
					continue;
				}
				/* 区画文字列ではなく、コメントもなければ無条件に黒 */
				int commentStart = text.indexOf("//");
				if (commentStart < 0) {
					doc.setCharacterAttributes(start, length, plainStyle, false);
					continue;
				}
				/* 通常文字列と、コメント文字列とで色を分ける */
				doc.setCharacterAttributes(start, commentStart, plainStyle, false);
				doc.setCharacterAttributes(start + commentStart,
						length - commentStart, commentStyle, false);
			}
		} catch (BadLocationException e) {
			Log.error("TxtEditor", e);
		}
	}
	
	  ////////////
	 //// 入力 ////
	////////////
	
	/**
	 * IMEで変換中の文字かどうかを返す。
	 */
	private static boolean isComposing(DocumentEvent evt) {
		StyledDocument doc = (StyledDocument)evt.getDocument();
		// Text still being composed by an input method carries ComposedTextAttribute on its
		// character element.
		AttributeSet attrs = doc.getCharacterElement(evt.getOffset()).getAttributes();
		return attrs.isDefined(StyleConstants.ComposedTextAttribute);
	}
	
	/* インスタンス・フィールド */
	private Peripheral target; //変更を伝えるべき相手
	private JPopupMenu popupMenu;
	private JMenuItem selectAllItem;
	private JMenuItem copyItem;
	private JMenuItem cutItem;
	private JMenuItem pasteItem;
	private JMenuItem undoItem;
	private JMenuItem redoItem;
	/**
	 * Set by composition events. insertUpdate clears it and still posts; removeUpdate clears it
	 * and skips posting that one removal.
	 */
	private boolean composing; //IMEで変換中
	private UndoManager undoManager;
	
	/**
	 * 新しい未編集テキストエディタを構築する。
	 */
	private SourceEditor(Peripheral statusTarget) {
		/* 通知先を設定する */
		target = statusTarget;
		/* 編集を記録する */
		undoManager = new UndoManager();
		/* アクションを登録する */
		getInputMap();
		registerKeyboardAction(this, "undo",
				KeyStroke.getKeyStroke("control Z"), WHEN_FOCUSED);
		registerKeyboardAction(this, "redo",
				KeyStroke.getKeyStroke("control Y"), WHEN_FOCUSED);
		/* ポップアップメニューを構築する */
		popupMenu = new JPopupMenu();
		// Popup items reuse the built-in editing actions, found by their Name value, so they act
		// like the usual key bindings.
		Action[] actions = getActions();
		for (int i = 0; i < actions.length; i++) {
			String name = (String)actions[i].getValue("Name");
			if (name.equals("select-all")) {
				selectAllItem = new JMenuItem(actions[i]);
				selectAllItem.setText("Select All");
			} else if (name.equals("copy-to-clipboard")) {
				copyItem = new JMenuItem(actions[i]);
				copyItem.setText("Copy");
			} else if (name.equals("cut-to-clipboard")) {
				cutItem = new JMenuItem(actions[i]);
				cutItem.setText("Cut");
			} else if (name.equals("paste-from-clipboard")) {
				pasteItem = new JMenuItem(actions[i]);
				pasteItem.setText("Paste");
			}
		}
		popupMenu.add(selectAllItem);
		popupMenu.add(copyItem);
		popupMenu.add(cutItem);
		popupMenu.add(pasteItem);
		popupMenu.addSeparator();
		// These items are given this editor and the same command strings as the keystrokes. The
		// returned items are kept so their enabled state can be set when the menu opens.
		undoItem = ActionItems.addItem(this, popupMenu, "Undo", "undo");
		redoItem = ActionItems.addItem(this, popupMenu, "Redo", "redo");
		addMouseListener(this);
	}
	
	/**
	 * タブストップと強調表示を適用し、ドキュメントのリスナーを登録する。
	 */
	public final void prepare() {
		// Highlighting runs before the listeners are attached, so this first recoloring is neither
		// posted as an edit nor recorded for undo.
		applyTabStops(this);
		StyledDocument doc = getStyledDocument();
		highlight(doc, 0, doc.getLength(), true);
		Document document = getDocument();
		document.addDocumentListener(this);
		document.addUndoableEditListener(this);
	}
	
	/**
	 * 未使用
	 * @param evt ポインタイベント。
	 */
	public final void mouseClicked(MouseEvent evt) {
	}
	
	/**
	 * ボタンを押したときにポップアップのきっかけが来る環境 (X11) のため、離したときと同じに扱う。
	 * @param evt ポインタイベント。
	 */
	public final void mousePressed(MouseEvent evt) {
		mouseReleased(evt);
	}
	
	/**
	 * ポップアップメニューのボタンの有効性を設定して、表示する。
	 * @param evt ポインタイベント。
	 */
	public final void mouseReleased(MouseEvent evt) {
		// A disabled editor shows no menu. Copy and Cut need a non-empty selection, and Undo and
		// Redo follow the manager's state at the moment the menu opens.
		if (!isEnabled()) return;
		if (evt.isPopupTrigger()) {
			boolean selected = getSelectionEnd() - getSelectionStart() > 0 ;
			copyItem.setEnabled(selected);
			cutItem.setEnabled(selected);
			undoItem.setEnabled(undoManager.canUndo());
			redoItem.setEnabled(undoManager.canRedo());
			JComponent c = (JComponent)evt.getSource();
			popupMenu.show(c, evt.getX(), evt.getY());
			evt.consume();
		}
	}
	
	/**
	 * 未使用。
	 * @param evt ポインタイベント。
	 */
	public final void mouseEntered(MouseEvent evt) {
	}
	
	/**
	 * 未使用。
	 * @param evt ポインタイベント。
	 */
	public final void mouseExited(MouseEvent evt) {
	}
	
	/**
	 * アクションを処理する。
	 * <ul><li>{@code undo} アンドゥ。
	 * <li>{@code redo} リドゥ。
	 * </ul>
	 * @param evt アクションイベント。
	 */
	public final void actionPerformed(ActionEvent evt) {
		String command = evt.getActionCommand();
		if (command.equals("undo")) {
			SourceEditor source = this;
			// UndoManager throws when nothing can be undone or redone, so each step is checked
			// first.
			if (source.undoManager.canUndo()) {
				source.undoManager.undo();
			}
			return;
		}
		if (command.equals("redo")) {
			SourceEditor source = this;
			if (undoManager.canRedo()) {
				source.undoManager.redo();
			}
		}
	}
	
	/**
	 * テキストの変更を通知する。
	 * ただし、IMEで変換中の文字は無視する。
	 * @param evt ドキュメント変更イベント。
	 */
	public final void insertUpdate(DocumentEvent evt) {
		// After composition, the committed text arrives as an ordinary insertion and is posted
		// with code 0.
		SourceEditor source = this;
		/* IMEで変換中 */
		if (isComposing(evt)) {
			source.composing = true;
			return; //無視する
		}
		/* 変換が確定した */
		if (source.composing) {
			source.composing = false;
		}
		/* 文字列の挿入 */
		DialogState.post(this, 0, evt);
	}
	
	/**
	 * テキストの変更を通知する。
	 * ただし、IMEで変換中の文字は無視する。
	 * @param evt ドキュメント変更イベント。
	 */
	public final void removeUpdate(DocumentEvent evt) {
		/* IMEで変換中 */
		if (isComposing(evt)) {
			composing = true;
			return; //無視する
		}
		/* 変換中の文字列が削除された */
		if (composing) {
			// The first ordinary removal after composition is taken as the composed text being
			// withdrawn and is not posted; later removals post code 1.
			composing = false;
			return; //無視する
		}
		/* 文字列の削除 */
		DialogState.post(this, 1, evt);
	}
	
	/**
	 * 未使用
	 * @param evt ドキュメント変更イベント。
	 */
	public final void changedUpdate(DocumentEvent evt) {
	}
	
	/**
	 * 編集履歴を記録する。
	 * @param evt 編集イベント。
	 */
	public final void undoableEditHappened(UndoableEditEvent evt) {
		undoManager.addEdit(evt.getEdit());
	}
	
	  ////////////////////////////////
	 //// ペリフェラル・インタフェイス ////
	////////////////////////////////
	
	/**
	 * ドキュメントの変更を受けて強調表示を更新し、通知先に知らせる。
	 * @param name 変更の種類。0 で挿入、それ以外は削除。
	 * @param value ドキュメント変更イベント。
	 */
	public final void setProperty(int name, Object value) {
		// value must be a DocumentEvent. Code 0 marks an insertion, which lets highlight extend
		// past a trailing newline.
		DocumentEvent evt = (DocumentEvent)value;
		boolean attatching = name == 0;
		/* テキストの強調表示を更新する (色の変更は編集履歴に残さない) */
		evt.getDocument().removeUndoableEditListener(this);
		// Recoloring makes its own undoable attribute edits. Removing the listener around it keeps
		// them out of the history, so undo only reverts text.
		highlight((StyledDocument)evt.getDocument(),
				evt.getOffset(), evt.getLength(), attatching);
		evt.getDocument().addUndoableEditListener(this);
		/* 通知する */
		target.textEdited();
	}
}
