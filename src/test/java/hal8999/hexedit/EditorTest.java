/*
 * Unit tests for three editing widgets: a rectangle lookup index, a HexEditor working on an int
 * array, and a SourceEditor that colours debugger script text. Each editor comes from its static
 * create factory, and the test takes the editor out of the returned component's viewport. The hex
 * tests hand in a Peripheral that records the offset and size of the last dataChanged call. The
 * source test's Peripheral sets a flag on textEdited. That test edits on the event dispatch thread
 * and then waits for the thread to go idle before it reads the flag.
 */
package hal8999.hexedit;

import static org.junit.Assert.*;

import hal8999.j68.display.Peripheral;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import javax.swing.JFrame;
import javax.swing.MenuSelectionManager;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import org.junit.Test;

public class EditorTest {

	@Test
	public void regionLookupsPreferTheEarliestAndGrow() {
		RectRegionIndex index = new RectRegionIndex(100, 60);
		assertEquals(-1, index.indexAt(5, 5));
		index.add(0, 0, 50, 30, 7L, "A");
		index.add(40, 20, 30, 30, 8L, "B");
		// Point (45,25) lies inside both A (x 0..49, y 0..29) and B (x 40..69, y 20..49), and the
		// region added first, index 0, wins.
		assertEquals(0, index.indexAt(45, 25));
		assertEquals("B", index.textAt(60, 40));
		assertNull(index.textAt(90, 5));
		assertEquals(-1, index.indexAt(100, 10));
		// Adds regions 2 to 119, so the index must grow well past its first two entries; the last,
		// i = 119, sits at x = 119 % 90 = 29, as rectAt shows.
		for (int i = 2; i < 120; i++) index.add(i % 90, 55, 1, 1, i, null);
		assertEquals(new Rectangle(29, 55, 1, 1), index.rectAt(119));
		assertEquals(119L, index.tagOf(119));
		// After clear, the point that hit region 0 finds nothing.
		index.clear();
		assertEquals(-1, index.indexAt(45, 25));
	}

	@Test
	public void hexEditorFindsAndReplaces() {
		int[] data = {0x41, 0x42, 0x00, 0x41, 0x42, 0x43, 0xFF, 0x41};
		final int[] changed = new int[2];
		// The editor writes into data itself, as the array check below shows.
		HexEditor editor = (HexEditor)HexEditor.create(data, data.clone(), 0x1000, null, new Peripheral() {
			public void dataChanged(int offset, int size) {
				changed[0] = offset;
				changed[1] = size;
			}
		}).getViewport().getView();
		int[] pattern = new int[4];
		// In hex mode "41 4" yields only one byte, because the lone trailing digit is not counted;
		// with the flag set, "AB" is read as the characters 0x41 0x42.
		assertEquals(1, editor.parse(pattern, "41 4", false));
		assertEquals(2, editor.parse(pattern, "AB", true));
		assertEquals(0x42, pattern[1]);
		int[] ab = {0x41, 0x42};
		// Each findForward starts after the previous match, so the same pattern is found at 0 and
		// then at 3; from the match at 3, findBackward goes back to 0.
		assertEquals(0, editor.findForward(ab));
		assertEquals(3, editor.findForward(ab));
		assertEquals(-1, editor.findForward(new int[] {0x43, 0x41}));
		assertEquals(0, editor.findBackward(ab));
		// The match of 41 42 43 at offset 3 becomes the selection. Filling it writes offsets 3 to
		// 5, reports dataChanged(3, 3), and getValue then shows the byte under the cursor as two
		// hex digits.
		editor.findForward(new int[] {0x41, 0x42, 0x43});
		editor.fillSelection(0xEE);
		assertArrayEquals(new int[] {0x41, 0x42, 0x00, 0xEE, 0xEE, 0xEE, 0xFF, 0x41}, data);
		assertArrayEquals(new int[] {3, 3}, changed);
		assertEquals("EE", editor.getValue());
	}

	@Test
	public void hexEditorKeepsTheCursorOnTheData() {
		int[] data = new int[20];
		for (int i = 0; i < data.length; i++) data[i] = i;
		HexEditor editor = (HexEditor)HexEditor.create(data, data.clone(), 0x1000, null, new Peripheral() {
		}).getViewport().getView();
		// A click past the data puts the cursor on the last byte, 19 (0x13), not beyond it.
		press(editor, 100, 40);											// below the last byte
		assertEquals("13", editor.getValue());
		press(editor, 185, 5);											// byte 10, then Down into the short row
		editor.keyPressed(new KeyEvent(editor, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_DOWN, KeyEvent.CHAR_UNDEFINED));
		assertEquals("13", editor.getValue());
		press(editor, 340, 5);											// byte 5 in the text columns
		// Shift-Down from byte 5 extends the selection and is clamped at the end, so the fill
		// covers bytes 5 to 19 and leaves byte 4 alone.
		editor.keyPressed(new KeyEvent(editor, KeyEvent.KEY_PRESSED, 0, InputEvent.SHIFT_MASK, KeyEvent.VK_DOWN, KeyEvent.CHAR_UNDEFINED));
		editor.fillSelection(0xEE);
		assertEquals(4, data[4]);
		for (int i = 5; i < data.length; i++) assertEquals(0xEE, data[i]);
	}

	/**
	 * Calls the listener method directly with a left-button press, without going through the event
	 * queue.
	 */
	private static void press(HexEditor editor, int x, int y) {
		editor.mousePressed(new MouseEvent(editor, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_MASK, x, y, 1, false));
	}

	@Test
	public void sourceEditorColoursDebuggerText() throws Exception {
		final boolean[] finished = new boolean[1];
		final SourceEditor editor = (SourceEditor)SourceEditor.create(new Peripheral() {
			public void textEdited() {
				finished[0] = true;
			}
		}).getViewport().getView();
		editor.setText("j68 tracer\n#1\t0xF000\t// start\n##\t#1\t0xF010\nCMD:0\tdump\n");
		// prepare applies the colours. Offset 2 is in the first line, 12 is the "1" of "#1", 23 is
		// in "// start", 32 is the tab of the "##" line and 45 is in "CMD".
		editor.prepare();
		StyledDocument doc = editor.getStyledDocument();
		assertEquals(Color.red, colourAt(doc, 2));
		assertEquals(Color.black, colourAt(doc, 12));
		assertEquals(SourceEditor.commentColor, colourAt(doc, 23));
		assertEquals(Color.magenta, colourAt(doc, 32));
		assertEquals(Color.black, colourAt(doc, 45));
		EventQueue.invokeAndWait(() -> {										// typed at the end, on the EDT
			editor.setCaretPosition(doc.getLength());
			editor.replaceSelection("// end\n");
		});
		// An empty task run with invokeAndWait returns only after everything queued ahead of it on
		// the event thread has run, so the edit's textEdited call has happened before the flag is
		// read.
		EventQueue.invokeAndWait(new Runnable() {
			public void run() {
			}
		});
		assertTrue(finished[0]);
		// Three characters before the end is the "n" of the typed "// end", which now has the
		// comment colour.
		assertEquals(SourceEditor.commentColor, colourAt(doc, doc.getLength() - 3));
		editor.actionPerformed(new ActionEvent(editor, ActionEvent.ACTION_PERFORMED, "undo"));	// one undo takes the typing back
		assertFalse(editor.getText(), editor.getText().contains("// end"));
		// The window is shown because a popup can only be shown from an invoker that is on screen.
		JFrame window = new JFrame();
		window.add(editor);
		window.pack();
		window.setVisible(true);
		try {
			editor.dispatchEvent(new MouseEvent(editor, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON3_DOWN_MASK, 5, 5, 1, true, MouseEvent.BUTTON3));
			assertTrue(MenuSelectionManager.defaultManager().getSelectedPath().length > 0);	// the menu opens on a press trigger
		} finally {
			// Closes the popup and the window even when the assertion fails, so no open menu is
			// left behind.
			MenuSelectionManager.defaultManager().clearSelectedPath();
			window.dispose();
		}
	}

	/**
	 * Reads the foreground colour of the character element that holds the offset.
	 */
	private static Color colourAt(StyledDocument doc, int offset) {
		return StyleConstants.getForeground(doc.getCharacterElement(offset).getAttributes());
	}
}
