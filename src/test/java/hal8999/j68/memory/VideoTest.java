/*
 * Checks the emulated display end to end. build writes a font holding only 'A', configures a
 * machine with it and attaches a panel that captures the frame array and border colour. Each test
 * pokes characters, attributes and display registers through the bus, advances the display by
 * frames and reads pixels laid out 256 per row.
 */
package hal8999.j68.memory;

import static org.junit.Assert.*;

import app.stream.Machines;
import hal8999.j68.display.BasicDisplay;
import hal8999.j68.display.Display;
import hal8999.j68.display.Peripheral;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The machine's display, reached through the memory map that writes its VRAM. */
public class VideoTest {
	private static final int BLACK = 0xFF000000, WHITE = 0xFFFFFFFF, RED = 0xFFFF0000, BLUE = 0xFF0000FF, GREEN = 0xFF00FF00;
	/** The font's 'A': rows 0x18, 0x24, 0x42, 0x7E, 0x42, 0x42, 0x42, 0x00. */
	private static final int[] GLYPH = {0x18, 0x24, 0x42, 0x7E, 0x42, 0x42, 0x42, 0x00};

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private int[] pixels;
	private int border;

	/**
	 * fillFrame keeps the array itself, not a copy, so assertions see whatever the display later
	 * writes into it.
	 */
	private final Peripheral panel = new Peripheral() {
		public void fillFrame(int[] frame, int color) {
			pixels = frame;
		}
		public void showFrame(int color) {
			border = color;
		}
	};

	private MemoryBus build(String... lines) throws IOException {
		File font = new File(tmp.getRoot(), "font.bin");
		FileOutputStream out = new FileOutputStream(font);
		byte[] data = new byte[2048];
		// 256 characters of 8 rows fill 2048 bytes; only code 0x41 is set, at offset 0x41 * 8 =
		// 520.
		for (int i = 0; i < 8; i++) data[0x41 * 8 + i] = (byte)GLYPH[i];
		out.write(data);
		out.close();
		String[] all = new String[lines.length + 1];
		all[0] = "FONT\t" + font.getPath();
		System.arraycopy(lines, 0, all, 1, lines.length);
		MemoryBus bus = Machines.bus(Machines.build(tmp.getRoot(), all));
		bus.display.attach(panel);
		return bus;
	}

	/** The glyph of the first character cell, in the given colours. */
	private void assertGlyph(int foreground, int background) {
		for (int y = 0; y < 8; y++) {
			for (int x = 0; x < 8; x++) {
				// The shift binds tighter than &, so bit 7 is the leftmost pixel: for row 0x18 at
				// x = 3, 0x80 >> 3 = 0x10 is set, so the foreground is expected.
				assertEquals("x=" + x + " y=" + y, (GLYPH[y] & 0x80 >> x) != 0 ? foreground : background, pixels[y * 256 + x]);
			}
		}
	}

	@Test
	public void vramCharactersAppearAfterAFrame() throws IOException {
		MemoryBus bus = build();
		BasicDisplay display = bus.display;
		Machines.poke(bus, 0x0100, 0x41);
		display.advance(Display.FRAME_CYCLES - 1);
		// Pixel (3, 3) is foreground in the glyph, because row 3 is 0x7E.
		assertEquals(0, pixels[3 * 256 + 3]);								// not drawn yet
		assertEquals(7, display.advance(7));
		assertGlyph(WHITE, BLACK);
		Machines.poke(bus, 0xEE40, 0x00);								// display off
		display.advance(Display.FRAME_CYCLES);
		assertGlyph(BLACK, BLACK);
		Machines.poke(bus, 0xEE40, 0xFF);
		display.advance(Display.FRAME_CYCLES);
		assertGlyph(WHITE, BLACK);
	}

	@Test
	public void paletteFileChangesTheColours() throws IOException {
		MemoryBus bus = build();
		BasicDisplay display = bus.display;
		Machines.poke(bus, 0x0100, 0x41);
		File rgb = new File(tmp.getRoot(), "green.rgb");
		FileWriter out = new FileWriter(rgb);
		out.write("// green screen\n7\t0x00FF00\n0\t0x0000FF\n");
		out.close();
		assertEquals(rgb.getCanonicalFile(), display.loadPalette(1, rgb));
		display.advance(Display.FRAME_CYCLES);
		assertGlyph(WHITE, BLACK);
		display.selectPalette(1);
		display.advance(Display.FRAME_CYCLES);
		// Palette 1 gives entry 7 to the glyph and entry 0 to the background and border; the
		// file's 0x00FF00 comes back with full alpha as GREEN.
		assertGlyph(GREEN, BLUE);
		assertEquals(BLUE, border);
	}

	@Test
	public void mb6885AttributesColourTheCharacters() throws IOException {
		MemoryBus bus = build("R_85\tmissing.rom");
		Machines.poke(bus, 0xE890, 0x12);								// red on blue
		Machines.poke(bus, 0x0100, 0x41);
		Machines.poke(bus, 0xE890, 0x07);
		Machines.poke(bus, 0x0101, 0x41);
		Machines.poke(bus, 0xE891, 0x04);								// green around
		bus.display.advance(Display.FRAME_CYCLES);
		assertGlyph(RED, BLUE);
		assertEquals(WHITE, pixels[3 * 256 + 8 + 3]);
		// Index 9 is row 0, column 1 of the second cell, which is background because 0x18 has bit
		// 0x40 clear.
		assertEquals(GREEN, pixels[8 + 1]);							// no background: the border colour
		assertEquals(GREEN, border);
		Machines.poke(bus, 0x0900, 0x01);								// graphic page #1
		Machines.poke(bus, 0xEFE0, 0x01);
		bus.display.advance(Display.FRAME_CYCLES);
		// Pixel 7 of row 0 is background in the glyph (0x18 & 0x01 is 0), so RED there comes from
		// the 0x01 written at 0x0900.
		assertEquals(RED, pixels[7]);
	}
}
