/*
 * Holds a single editor-wide color constant, ACCENT, with RGB 0xFFD8B0.
 */
package hal8999.hexedit;

import java.awt.Color;

/**
 * エディタ共通の色。
 */
public final class Shared {
	/** 変更されたバイトの背景色 */
	public static final Color ACCENT = new Color(0xFFD8B0);

	private Shared() {
	}
}
