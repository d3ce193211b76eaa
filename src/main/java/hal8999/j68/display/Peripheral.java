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
	default int getLineCount() { return 0; }
	/** ブレーク要求を受け取り、停止したかを返す。 */
	default boolean setPaused(boolean trap) { return false; }
	default boolean isReady() { return false; }
	default void setSpeed(int mode) { }
	default int getPosition() { return 0; }
	default int getCommand() { return 0; }
	default int findSymbol(String symbol, int address) { return -1; }
	default void setPixel(int key, int address, int trigger) { }
	default void clearPoints() { }
	default void setTracing(boolean enabled) { }
	default void setDebug(boolean enabled) { }
	default void setTitles(String[] titles) { }
	default String getTitle() { return null; }
	default int getId() { return 0; }
	/** values[index] からの1命令を逆アセンブルし、次の index を返す。 */
	default int appendLog(StringBuffer buffer, int[] values, int index, int address) { return index; }

	  //////////////////
	 //// メモリ ////
	//////////////////

	default int getPixelAt(int address) { return 0; }
	default int getAttribute(int address) { return 0; }
	default int[] loadTable(String tag, int region, int start, int length) { return null; }
	default int parseSetting(String setting) { return -1; }
	default int[][] getPalettes() { return new int[0][]; }
	default String[] getNames() { return new String[0]; }
	default int copyInto(int[] values, int view) { return 0; }
	default boolean matches(int view, int[] values, int offset, int length) { return false; }
	default String describeRow(int[] values, int index, int address, int count, int format) { return null; }
	default int findIndex(int[] values, String text, int format) { return 0; }
	default int saveSnapshot(String tag, File file, int[] values, int offset, int type) { return 0; }

	  //////////////////////
	 //// デバッガ画面 ////
	//////////////////////

	default void stop() { }
	default void setLimit(int count) { }
	default void step() { }
	default void rewind() { }
	default void setMarker(int marker) { }
	default void finish() { }
	default void setProperty(int name, Object value) { }
	default void setRange(int offset, int size) { }
	default String formatValue(int index, int count, int format) { return null; }

	  ////////////////////
	 //// キーボード ////
	////////////////////

	/** ホストのキーが押された。 */
	default boolean isSet(int key) { return false; }
	/** ホストのキーが離された。 */
	default boolean hasFlag(int key) { return false; }
	default void setFlag(int code) { }
	default void clearFlag(int code) { }
	default boolean isDirty() { return false; }
	default boolean isLocked(int type) { return false; }
	default String nameOf(int x, int y) { return null; }
	default void setRegion(int x, int y) { }

	  ////////////////
	 //// 画面 ////
	////////////////

	default void attach(Peripheral device) { }
	default void setBorder(int color) { }
	default void setRefresh(int color) { }
	default void fillFrame(int[] pixels, int color) { }
	default void flush() { }
	default void drawTile(int x, int y) { }
	default void showFrame(int color) { }
	default void saveImage(File file) { }
	default void exit() { }

	  ////////////////
	 //// 周辺機器 ////
	////////////////

	default void setMuted(boolean muted) { }
	default String describe() { return null; }
}
