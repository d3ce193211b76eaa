/*
 * A wiring interface in which every method has a do-nothing default body that returns a neutral
 * value such as 0, false, -1, null or an empty array. Each part of the program therefore
 * implements only the calls it serves, and any other call made on it has no effect. The methods
 * are grouped by role: CPU stepping and break points, memory views and assembly, debugger screen
 * notices, keyboard input, screen output and peripherals. A caller can tell an unserved query from
 * a real answer by these neutral values.
 */
package hal8999.j68.display;

import java.io.File;

/**
 * 部品どうしをつなぐ共通インタフェイス。
 * 各部品は自分の受け持つメソッドだけを実装し、それ以外は既定の何もしない本体を使う。
 */
public interface Peripheral {

	  ////////////////
	 //// CPU ////
	////////////////

	/** デバッグモードで1命令を実行し、そのサイクル数を返す。 */
	default int debugStep() { return 0; }
	/** ブレーク要求を受け取り、停止したかを返す。 */
	default boolean checkStop(boolean trap) { return false; }
	default boolean isTracing() { return false; }
	default void setStepMode(int mode) { }
	default int getStopAddress() { return 0; }
	default int getStopTrigger() { return 0; }
	/**
	 * The default of -1 is kept apart from any kind number an implementation returns, which can be
	 * 0.
	 */
	default int pointKind(String spec, int address) { return -1; }
	default void setPoint(int kind, int address, int trigger) { }
	default void clearPoints() { }
	default void setTracing(boolean enabled) { }
	default void setDebug(boolean enabled) { }
	default void setConsoleAttributes(String[] attributes) { }
	/**
	 * A null result means no implementation supplied the register text.
	 */
	default String getRegisters() { return null; }
	default int getId() { return 0; }
	/** values[index] からの1命令を逆アセンブルし、次の index を返す。 */
	default int disassemble(StringBuffer buffer, int[] values, int index, int address) { return index; }

	  //////////////////
	 //// メモリ ////
	//////////////////

	default int regionAt(int address) { return 0; }
	default int getAttribute(int address) { return 0; }
	default int[] readRegion(String tag, int region, int start, int length) { return null; }
	default int parseSpace(String spec) { return -1; }
	/**
	 * This returns an empty array rather than null, so callers may loop over the views without a
	 * null check; getViewNames follows the same rule.
	 */
	default int[][] getViews() { return new int[0][]; }
	default String[] getViewNames() { return new String[0]; }
	default int readView(int[] values, int view) { return 0; }
	/**
	 * The default false means the write was not taken.
	 */
	default boolean writeView(int view, int[] values, int offset, int length) { return false; }
	default String formatView(int[] values, int index, int address, int count, int format) { return null; }
	default int assembleLine(int[] values, String text, int format) { return 0; }
	default int assembleFile(String tag, File file, int[] values, int offset, int type) { return 0; }

	  //////////////////////
	 //// デバッガ画面 ////
	//////////////////////

	default void showRunning() { }
	default void showBreak(int count) { }
	default void showPause() { }
	default void memoryChanged() { }
	default void setMarker(int marker) { }
	default void textEdited() { }
	default void setProperty(int name, Object value) { }
	default void dataChanged(int offset, int size) { }
	default String formatValue(int index, int count, int format) { return null; }

	  ////////////////////
	 //// キーボード ////
	////////////////////

	/** ホストのキーが押された。 */
	default boolean hostKeyPressed(int key) { return false; }
	/** ホストのキーが離された。 */
	default boolean hostKeyReleased(int key) { return false; }
	default void pressKey(int code) { }
	default void releaseKey(int code) { }
	default boolean toggleRomaji() { return false; }
	default boolean toggleLock(int type) { return false; }
	default String touchText(int x, int y) { return null; }
	default void touch(int x, int y) { }

	  ////////////////
	 //// 画面 ////
	////////////////

	default void attach(Peripheral device) { }
	default void setBorderColor(int color) { }
	default void setOpaqueBorderColor(int color) { }
	default void fillFrame(int[] pixels, int color) { }
	default void clearDirty() { }
	default void markDirty(int x, int y) { }
	default void showFrame(int color) { }
	default void saveImage(File file) { }
	default void exit() { }

	  ////////////////
	 //// 周辺機器 ////
	////////////////

	default void setPaperOut(boolean paperOut) { }
	/**
	 * A null result means there is no description to show.
	 */
	default String describe() { return null; }
}
