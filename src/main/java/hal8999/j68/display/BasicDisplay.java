/*
 * Draws the 32x24 text screen into the Display pixel buffer once per frame. drawFrame compares
 * each cell's packed value with the value last drawn and repaints only the 8x8 blocks that
 * changed, unless redrawAll is set. Subclasses add colors and graphics by overriding cellAt and
 * graphicAt. While the display is turned off, every cell becomes BLANK.
 */
package hal8999.j68.display;

import app.stream.BreakPoints;
import hal8999.j68.EmulatorConfig;
import hal8999.j68.machine.PulseLatch;

/**
 * MB-6880、MB-6880L2、MB-6881 の画面。VRAM 0x0100-0x03FF の 32x24 文字を、
 * FONT ファイル (1文字8バイト、上の行から、ビット7が左) の 8x8 ドットで、
 * 黒地に白で描く。0xEE40 への書き込みで表示を入れたり切ったりする。
 */
public class BasicDisplay extends Display {
	public static final int VRAM = 0x0100;
	/** 読み込んだフォント (256文字 x 8行) */
	protected final int[] font = new int[256 * 8];
	/** 画面と共有するメモリ */
	protected final int[] cells;
	/** 最後に描いた文字と色 (-1 は未描画) */
	private final int[] drawn = new int[32 * 24];
	/**
	 * Starts at 0 in every entry. The first frame still draws everything because redrawAll starts
	 * true.
	 */
	private boolean enabled = true;
	/** 表示を切った文字位置 (背景色 0 だけ) */
	private static final int BLANK = 0x1000000;

	public BasicDisplay(EmulatorConfig config, PulseLatch latch, int[] cells) {
		this.cells = cells;
		// The font comes from the third ROM path, skipping the matching number of bytes.
		BreakPoints.readBinary("FONT", font, 0, font.length, config.romPaths[2], config.romSkips[2]);
	}

	/** 表示を入れる (true) か切る。切った画面は背景色だけになる。 */
	public final void setEnabled(boolean enabled) {
		// Only an actual change forces a full redraw.
		if (this.enabled != enabled) redrawAll = true;
		this.enabled = enabled;
	}

	public void refresh(boolean hard) {
		super.refresh(hard);
		if (hard) enabled = true;
	}

	/** 文字位置 (0-767) の 文字コード | 前景色<<8 | 背景色<<12。 */
	protected int cellAt(int position) {
		// Foreground 7 on background 0.
		return cells[VRAM + position] | 7 << 8;
	}

	/** 文字の行 y (0-7) と列 x (0-7) の点が、文字の外 (グラフィック) で立っているか。 */
	protected boolean graphicAt(int position, int y, int x) {
		return false;
	}

	protected final void drawFrame(Peripheral panel) {
		// The flag is read and cleared before the loop, so a cellAt that sets it during the pass
		// affects the next frame.
		boolean all = redrawAll;
		redrawAll = false;
		for (int position = 0; position < drawn.length; position++) {
			int cell = enabled ? cellAt(position) : BLANK;
			if (!all && cell == drawn[position]) continue;
			drawn[position] = cell;
			// Position 40 gives column 8 and row 1, so left is 64 and top is 8.
			int left = (position & 31) * 8;
			int top = (position >> 5) * 8;
			int foreground = color(cell >> 8);
			int background = color(cell >> 12);
			for (int y = 0; y < 8; y++) {
				// Each character has 8 font bytes. While the display is off, no font bits are
				// drawn.
				int bits = enabled ? font[(cell & 0xFF) * 8 + y] : 0;
				int offset = (top + y) * 256 + left;
				for (int x = 0; x < 8; x++) {
					// The point is lit by a font bit, with x 0 as bit 0x80, or by a graphic point
					// while the display is on.
					boolean on = (bits & (0x80 >> x)) != 0 || enabled && graphicAt(position, y, x);
					pixels[offset + x] = on ? foreground : background;
				}
			}
			// Marks the first and last rows of the changed block.
			panel.markDirty(left, top);
			panel.markDirty(left, top + 7);
		}
	}
}
