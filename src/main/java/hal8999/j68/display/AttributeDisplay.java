/*
 * Adds per-cell color attributes, a border color, blinking and bitmap graphics to BasicDisplay.
 * writePattern stores the current attribute next to each character. cellAt packs the character
 * code, foreground and background for BasicDisplay.drawFrame. graphicAt supplies the points of the
 * two graphic planes that mode enables.
 */
package hal8999.j68.display;

import hal8999.j68.EmulatorConfig;
import hal8999.j68.machine.PulseLatch;

import java.util.Arrays;

/**
 * MB-6885 のカラー画面。
 * <ul><li>0xE890 に書いた属性 (ビット0-2 前景色、ビット4-6 背景色、ビット7 点滅) が、
 * その後に VRAM へ書く文字に付く。
 * <li>0xE891 は周りの色と既定の背景色の番号。
 * <li>0xE892 のビット0 で点滅を有効にする。
 * <li>0xEFE0 のビット0 で VRAM#1 (0x0900-0x20FF)、ビット1 で VRAM#2 (0x2100-0x38FF) の
 * 256x192 ドットのグラフィックを文字の下に重ね、ビット7 で文字を消す。
 * </ul>
 */
public final class AttributeDisplay extends BasicDisplay {
	public static final int[] GRAPHIC_VRAM = {0x0900, 0x2100};
	private static final int BLINK_FRAMES = 32;
	/**
	 * 0x300 = 768 = 32x24 cells, indexed by address minus VRAM.
	 */
	private final int[] attributes = new int[0x300];
	private int attribute = 0x07;
	private int border;
	private boolean blink;
	private int mode;
	private int blinkCount;

	public AttributeDisplay(EmulatorConfig config, PulseLatch latch, int[] cells) {
		super(config, latch, cells);
		Arrays.fill(attributes, attribute);
	}

	/** VRAM (0x0100-0x03FF) への書き込み。文字と今の属性を置く。 */
	public final void writePattern(int address, int value) {
		cells[address] = value;
		// address must lie in 0x0100-0x03FF, or the attribute index falls outside the array.
		attributes[address - VRAM] = attribute;
	}

	public final void setAttribute(int value) {
		attribute = value;
	}

	public final void setPaletteIndex(int index) {
		border = index;
		redrawAll = true;
	}

	public final void setBlink(boolean on) {
		blink = on;
	}

	public final void setMode(int value) {
		mode = value;
		redrawAll = true;
	}

	public final void refresh(boolean hard) {
		super.refresh(hard);
		if (!hard) return;
		// A hard refresh restores attribute 0x07: foreground 7, with a background field of 0,
		// which means the border color.
		attribute = 0x07;
		Arrays.fill(attributes, attribute);
		border = 0;
		blink = false;
		mode = 0;
	}

	protected final int borderIndex() {
		return border;
	}

	protected final int cellAt(int position) {
		if (position == 0) {
			// Position 0 is the first cell of each pass, so the counter advances once per frame
			// and repeats every 64 frames. Graphic VRAM is not part of the per-cell comparison, so
			// while a plane is on the next frame is fully redrawn.
			blinkCount = (blinkCount + 1) % (BLINK_FRAMES * 2);
			if ((mode & 3) != 0) redrawAll = true;
		}
		int attr = attributes[position];
		// If bits 4-6 are zero the cell uses the border color. Attribute 0x25 gives foreground 5
		// and background 2.
		int background = (attr & 0x70) == 0 ? border : attr >> 4;
		int code = cells[VRAM + position];
		// Bit 7 of mode hides all text. A blinking cell shows a space during frames 32-63 of each
		// 64-frame cycle.
		if ((mode & 0x80) != 0 || blink && (attr & 0x80) != 0 && blinkCount >= BLINK_FRAMES) code = 0x20;
		// Code 0x41 with attribute 0x25 packs to 0x2541: the foreground is in bits 8-10 and the
		// background in bits 12-14.
		return code | (attr & 7) << 8 | (background & 7) << 12;
	}

	protected final boolean graphicAt(int position, int y, int x) {
		// Each plane is 32 bytes per line, and each text row covers 8 lines. Position 33 at y 2
		// gives (1*8+2)*32+1 = 321.
		int offset = ((position >> 5) * 8 + y) * 32 + (position & 31);
		// x 0 is the leftmost point, bit 7.
		int bit = 0x80 >> x;
		return ((mode & 1) != 0 && (cells[GRAPHIC_VRAM[0] + offset] & bit) != 0)
			|| ((mode & 2) != 0 && (cells[GRAPHIC_VRAM[1] + offset] & bit) != 0);
	}
}
