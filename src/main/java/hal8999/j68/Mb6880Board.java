/*
 * Keyboard panel for the model family. Static helpers map a model to its key resource path, its
 * default board color, and a choice list holding only that model's label. Keys with a non-negative
 * flag are passed to keyHandler on press and release. Keys with a negative flag go to
 * frame.setLock and latch through keyStates: the first release leaves the lock set, and a later
 * release clears it.
 */
package hal8999.j68;

import hal8999.hexedit.IntChoice;
import hal8999.gui.EmulatorFrame;
import hal8999.gui.KeyboardPanel;
import hal8999.j68.display.Peripheral;

import java.awt.Color;

/**
 * MB-6880／6881／6885 共通のキーボード。
 */
public final class Mb6880Board extends KeyboardPanel {
	private static final String[] keyboardPaths = {
		"/res/keyboard/mb6880", "/res/keyboard/mb6881",
		"/res/keyboard/mb6885"
	};
	private static final Color[] boardColors = {
		new Color(0xffffe0),
		new Color(0xffffe0),
		new Color(0x303030)
	};
	
	  //////////////////
	 //// 選択 //////
	//////////////////
	
	/**
	 * 指定の機種に応じたエントリを用意する。
	 * 該当しない機種向けのエントリは {@code null} となる。
	 * @param model 機種を決めるキー。
	 * @return 用意したエントリ。範囲外なら {@code null}。
	 */
	public static final IntChoice createBoard(int model) {
		IntChoice range = null;
		// Models 0 and 1 share the first label, and the other positions stay null so one entry is
		// offered; any other model yields null.
		switch (model) {
			case 0:
			case 1:
				range = new IntChoice(new String[] {
					"MB-6880", null, null
				}, 0);
				break;
			case 2:
				range = new IntChoice(new String[] {
					null, "MB-6881", null
				}, 1);
				break;
			case 3:
				range = new IntChoice(new String[] {
					null, null, "MB-6885"
				}, 2);
				break;
		}
		return range;
	}
	
	/**
	 * モデルごとのキーリソーステキストファイルのパスを返す。
	 * @param model 型指定値。
	 */
	public static final String keyboardPath(int model) {
		return keyboardPaths[model];
	}
	
	public static final Color colorOf(int model, int optionsColor) {
		// -1 selects the model's default color; any other value is used as RGB.
		if (optionsColor == -1) {
			return boardColors[model];
		}
		return new Color(optionsColor);
	}
	
	public Mb6880Board(EmulatorFrame frame, Peripheral keyHandler,
			String defaultPrefix, String imagePath, Color backgroundColor) {
		super(frame, keyHandler, defaultPrefix, imagePath, backgroundColor);
	}
	
	protected final boolean onKeyPress(int code, long flag, boolean exButton) {
		/* フラグが存在する */
		if (flag >= 0) {
			/* フラグを立てる */
			keyHandler.pressKey((int)flag);
			keyStates[code] = 1;
			if (exButton) pressedKey = code;
			return false;
		}
		/* フラグが存在しない */
		frame.setLock((int)flag, true); //押されたことを通知する
		// State 2 marks a latched lock key; pressing it again keeps state 2 so its next release
		// can unlatch.
		if (keyStates[code] == 2)
			return true;
		keyStates[code] = 1;
		pressedKey = code;
		return false;
	}
	
	protected final boolean onKeyRelease(int code, long flag, boolean exButton) {
		pressedKey = -1;
		/* フラグが存在する */
		if (flag >= 0) {
			if (!exButton) return true;
			if (isGroupReleased(code)) {
				/* フラグを解除する */
				keyHandler.releaseKey((int)flag);
			}
		} else {
			/* フラグが存在しない */
			if (keyStates[code] != 2) {
				// The first release of an unlatched lock key only moves it to state 2, leaving the
				// lock set.
				keyStates[code] = 2;
				return true;
			}
			if (!exButton) return true;
			// The lock is cleared only when isGroupReleased(code) holds; otherwise only the key's
			// state returns to 0.
			if (isGroupReleased(code)) {
				/* リリースを通知する */
				frame.setLock((int)flag, false);
			}
		}
		keyStates[code] = 0;
		return false;
	}
}
