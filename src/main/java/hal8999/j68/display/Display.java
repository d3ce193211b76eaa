/*
 * Counts CPU cycles into frames, and when a frame is complete asks the subclass to draw into the
 * pixel buffer it shares with the attached panel. advance clears the panel's dirty marks, calls
 * drawFrame, then shows the frame with the border color. Drawing uses one of two 8-color palettes.
 * Both start as copies of a shared default, and loadPalette and selectPalette change them.
 * Subclasses must implement drawFrame and may override borderIndex and refresh.
 */
package hal8999.j68.display;

import hal8999.hexedit.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringTokenizer;

/**
 * 画面の基本部分。フレームの時間を数え、1フレームごとに VRAM から描き直して
 * 表示パネルへ送る。CRT パレットを2組持ち、選んだ方で描く。
 * <p>
 * パレットファイル (.rgb) は1行に「番号 TAB 0xRRGGBB」で、// で始まる行は注釈。
 * 番号は 0 黒, 1 青, 2 赤, 3 紫, 4 緑, 5 水色, 6 黄, 7 白 の順。
 */
public abstract class Display {
	/** 1フレーム (1/60秒) の長さ。CPU のサイクル数の単位 (1/64) で、80486 の10倍 */
	public static final int FRAME_CYCLES = 804860;
	/**
	 * Shared by all displays and built on first use.
	 */
	private static int[] defaultPalette;

	/** 既定のパレットを用意する。 */
	public static final void initialize() {
		if (defaultPalette != null) return;
		defaultPalette = new int[8];
		for (int i = 0; i < 8; i++) {
			// Bit 1 is red, bit 2 green and bit 0 blue. So 3 gives 0xFF00FF, 6 gives 0xFFFF00 and
			// 7 gives white, in the order the class comment lists.
			defaultPalette[i] = ((i & 2) != 0 ? 0xFF0000 : 0) | ((i & 4) != 0 ? 0x00FF00 : 0) | ((i & 1) != 0 ? 0x0000FF : 0);
		}
	}

	/** 256x192 の画素 (0xAARRGGBB) */
	protected final int[] pixels = new int[256 * 192];
	protected Peripheral lcd;
	private final int[][] palettes = new int[2][];
	private int selected;
	private int frameCount;
	/** 次のフレームで画面全体を描き直す */
	protected boolean redrawAll = true;

	protected Display() {
		initialize();
		// Each palette is its own copy, so loading one leaves the default and the other palette
		// unchanged.
		palettes[0] = defaultPalette.clone();
		palettes[1] = defaultPalette.clone();
	}

	/** 選ばれているパレットの色 (不透明の 0xFFRRGGBB)。 */
	protected final int color(int index) {
		// & 7 lets callers pass shifted packed values such as cell >> 8.
		return 0xFF000000 | palettes[selected][index & 7];
	}

	/** 画面の周りの色。止まっている間は暗い灰色。 */
	public final int getColor(boolean running) {
		// Removes the alpha byte.
		return running ? color(borderIndex()) & 0xFFFFFF : 0x202020;
	}

	/** 周りの色のパレット番号。 */
	protected int borderIndex() {
		return 0;
	}

	/** 次のフレームで全体を描き直す。hard では表示の状態も初めに戻す。 */
	public void refresh(boolean hard) {
		redrawAll = true;
	}

	/** 表示パネルをつなぐ。新しいパネルには画素の領域を渡す。 */
	public final void attach(Peripheral lcd) {
		// Attaching the panel already attached does nothing, and null only detaches.
		if (lcd == this.lcd) return;
		this.lcd = lcd;
		if (lcd == null) return;
		// A new panel receives the pixel array and palette color 0, and the next frame is fully
		// redrawn.
		lcd.fillFrame(pixels, color(0));
		redrawAll = true;
	}

	/** サイクルを数え、フレームの区切りで描く。サイクル数はそのまま返す。 */
	public final int advance(int cycles) {
		// The remainder carries over: 800000 + 10000 gives 810000, which draws one frame and
		// leaves 5140. Only one frame is drawn per call.
		if ((frameCount += cycles) >= FRAME_CYCLES) {
			frameCount -= FRAME_CYCLES;
			// lcd is read once, so the whole frame uses the same panel.
			Peripheral panel = lcd;
			if (panel != null) {
				panel.clearDirty();
				drawFrame(panel);
				panel.showFrame(color(borderIndex()));
			}
		}
		return cycles;
	}

	/** 変わった所を pixels に描き、panel.markDirty で知らせる。 */
	protected abstract void drawFrame(Peripheral panel);

	public final void exit() {
		if (lcd != null) lcd.exit();
	}

	  //////////////////////
	 //// パレット ////
	//////////////////////

	/** n 番 (0 か 1) のパレットをファイルから読む。読めない色は今のまま。 */
	public final File loadPalette(int n, File file) {
		// Resolved first, so the logged and returned file is the canonical one.
		file = Log.resolve("CRT", file);
		BufferedReader in = null;
		try {
			in = new BufferedReader(new InputStreamReader(new FileInputStream(file), Log.detectEncoding(file)));
			String line;
			while ((line = in.readLine()) != null) {
				StringTokenizer st = new StringTokenizer(line, "\t");
				if (!st.hasMoreTokens()) continue;
				String index = st.nextToken();
				// Lines without a tab-separated second field, and lines starting with //, are
				// skipped.
				if (index.startsWith("//") || !st.hasMoreTokens()) continue;
				// "3\t0xFF00FF" sets entry 3, and index 11 also lands on 3. A bad number stops
				// reading, but lines already read stay applied.
				palettes[n][Integer.parseInt(index) & 7] = Integer.decode(st.nextToken()).intValue() & 0xFFFFFF;
			}
			// Reached only when the whole file was read without error.
			Log.showFile("CRT:" + (n + 1), file);
		} catch (IOException e) {
			Log.error("CRT", e);
		} catch (NumberFormatException e) {
			Log.error("CRT", e);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					Log.warn("CRT", e);
				}
			}
		}
		// Runs even when loading failed. The resolved file is returned either way.
		redrawAll = true;
		return file;
	}

	public final void selectPalette(int n) {
		// Any int selects palette 0 or 1.
		selected = n & 1;
		redrawAll = true;
	}

	/** 今の画面を dir に PNG で保存する。 */
	public final void saveScreenshot(File dir) {
		if (lcd == null) return;
		// Does nothing without a panel. The name is built from the current time down to
		// milliseconds, in the form j68_yyyyMMdd_HHmmss_SSS.png.
		lcd.saveImage(new File(dir, new SimpleDateFormat("'j68_'yyyyMMdd_HHmmss_SSS'.png'").format(new Date())));
	}
}
