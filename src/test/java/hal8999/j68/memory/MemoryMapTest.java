/*
 * Tests of the memory map of each machine model as set by the config, and of the devices behind
 * it. The ROM lines and ENHANCE decide what is mapped, and writes to 0xEFC0 switch banks to RAM.
 * Other tests cover the debugger's read and write views, the key matrix (virtual keys, host keys,
 * romaji, touch panels), the I/O registers, loading hex and S-record files, the assembler, and the
 * printed map. build hands config lines to Machines.build in the temp folder. image writes a ROM
 * file whose first byte is a marker and whose other bytes are 0x5A.
 */
package hal8999.j68.memory;

import static org.junit.Assert.*;

import app.stream.Machines;
import hal8999.gui.MemoryEditorPanel;
import hal8999.j68.machine.KeyMatrix;
import hal8999.j68.machine.Mb6880Machine;
import hal8999.j68.machine.PulseLatch;

import java.awt.event.KeyEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MemoryMapTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private MemoryBus build(String... lines) throws IOException {
		return Machines.bus(Machines.build(tmp.getRoot(), lines));
	}

	/**
	 * The marker in the first byte lets assertRom tell this image from the others.
	 */
	private String image(String name, int length, int first) throws IOException {
		File file = new File(tmp.getRoot(), name);
		FileOutputStream out = new FileOutputStream(file);
		for (int i = 0; i < length; i++) out.write(i == 0 ? first : 0x5A);
		out.close();
		return file.getPath();
	}

	/** The value stays as written below limit and is dropped from limit up. */
	private void assertRam(MemoryBus bus, int limit) {
		Machines.poke(bus, limit - 1, 0x42);
		Machines.poke(bus, limit, 0x42);
		assertEquals(0x42, Machines.peek(bus, limit - 1));
		// A write the map drops leaves an address that reads 0xFF.
		assertEquals(0xFF, Machines.peek(bus, limit));
	}

	/**
	 * A ROM keeps its marker byte after a write of 0.
	 */
	private void assertRom(MemoryBus bus, int address, int first) {
		assertEquals(first, Machines.peek(bus, address));
		Machines.poke(bus, address, 0x00);
		assertEquals(first, Machines.peek(bus, address));
	}

	@Test
	public void eachModelMapsItsRomsAndRam() throws IOException {
		String monitor = image("mon.rom", 0x1000, 0x8E);
		MemoryBus mb6880 = build("R_68\t" + monitor, "R_80\t" + image("bas.rom", 0x1000, 0x11));
		// The monitor ROM sits at 0xF000, the R_80 BASIC at 0xD000, and RAM stops at 0x2000;
		// ENHANCE alone moves the RAM limit to 0x8000.
		assertRom(mb6880, 0xF000, 0x8E);
		assertRom(mb6880, 0xD000, 0x11);
		assertRam(mb6880, 0x2000);
		assertEquals("R_80:L1 BASIC", mb6880.getRegionName(mb6880.regionAt(0xD123)));
		assertRam(build("ENHANCE\t1"), 0x8000);
		// A 0x3000-byte ROM at 0xB000 covers 0xB000 to 0xDFFF.
		MemoryBus level2 = build("R_L2\t" + image("l2.rom", 0x3000, 0x22), "ENHANCE\t1");
		assertRom(level2, 0xB000, 0x22);
		assertRam(level2, 0x8000);
		MemoryBus mb6881 = build("R_81\t" + image("81.rom", 0x3000, 0x33));
		assertRom(mb6881, 0xB000, 0x33);
		assertRam(mb6881, 0x4000);
		MemoryBus mb6885 = build("R_85\t" + image("85.rom", 0x3000, 0x44), "R_68\t" + monitor);
		assertRom(mb6885, 0xB000, 0x44);
		assertRam(mb6885, 0x4000);
		Machines.poke(mb6885, 0xEFC0, 0x01);							// bank J to RAM: empty without ENHANCE
		assertEquals("< blank >", mb6885.getRegionName(mb6885.regionAt(0xF000)));
		MemoryBus extended = build("R_85\t" + image("85.rom", 0x3000, 0x44), "R_68\t" + monitor, "ENHANCE\t1");
		// While the ROM is mapped, a write at 0xC000 leaves the ROM byte at 0xB000 unchanged.
		// Switching bank H to RAM exposes writable memory there, and writing 0 maps the ROM back.
		Machines.poke(extended, 0xC000, 0x77);
		assertEquals(0x44, Machines.peek(extended, 0xB000));
		Machines.poke(extended, 0xEFC0, 0x04);							// bank H to RAM
		Machines.poke(extended, 0xB000, 0x77);
		assertEquals(0x77, Machines.peek(extended, 0xB000));
		Machines.poke(extended, 0xEFC0, 0x00);
		assertEquals(0x44, Machines.peek(extended, 0xB000));
	}

	@Test
	public void debuggerViewsShowWhatTheCpuReads() throws IOException {
		String monitor = "R_68\t" + image("mon.rom", 0x1000, 0x8E);
		MemoryBus[] buses = {build(monitor), build(monitor, "R_L2\t" + image("l2.rom", 0x3000, 0x22)),
			build(monitor, "R_81\t" + image("81.rom", 0x3000, 0x33)), build(monitor, "R_85\tmissing.rom", "ENHANCE\t1")};
		for (MemoryBus bus : buses) {
			int[] map = new int[0x10000];
			bus.readView(map, 0);										// the memory editor's read map
			assertEquals(Machines.peek(bus, 0xE800), map[0xE800]);
			// Buses that are a MemoryMap are checked only through readView.
			if (bus instanceof MemoryMap) continue;
			assertEquals(0x8E, bus.readRegion("MAIN", 16, 0xF000, 16)[0]);	// a tracer dump with MAIN=
			assertEquals(Machines.peek(bus, 0xE800), bus.readRegion("MAIN", 16, 0xE800, 16)[0]);
		}
		MemoryBus mb6885 = buses[3];
		// A 0x20-byte read from 0xFFF0 is cut at the top of the 64K space: 0x10000 - 0xFFF0 = 16
		// bytes.
		assertEquals(16, mb6885.readRegion("t", 8, 0xFFF0, 0x20).length);
		Machines.poke(mb6885, 0xEFC0, 0x02);							// bank I to RAM
		int[] map = new int[0x10000];
		mb6885.readView(map, 0);
		map[0xE900] = 0x5A;
		mb6885.writeView(0, map, 0xE900, 1);								// an edit saved from the full map
		assertEquals(0x5A, Machines.peek(mb6885, 0xE900));
	}

	@Test
	public void releaseKeysLetsGoOfHeldKeys() throws IOException {
		Mb6880Machine machine = Machines.build(tmp.getRoot());
		KeyMatrix keys = (KeyMatrix)machine.getKeyboard();
		keys.pressKey(0x12);												// virtual keyboard holds A
		keys.hostKeyPressed(KeyEvent.VK_1);										// host holds 1
		machine.releaseKeys();											// Keyboard > Release Keys
		// Matrix rows read active low, so 0xFF means no key. Both the virtual and the host key are
		// let go, while a later host key still registers (row 2, bit 2).
		assertEquals(0xFF, keys.scanRow(0));
		assertEquals(0xFF, keys.scanRow(2));
		keys.hostKeyPressed(KeyEvent.VK_B);
		assertEquals(0xFB, keys.scanRow(2));
	}

	@Test
	public void romajiInputTakesOnlyAVowelAsTheThirdKey() throws IOException {
		KeyMatrix keys = (KeyMatrix)Machines.build(tmp.getRoot()).getKeyboard();
		keys.toggleRomaji();													// romaji kana input on
		for (int host : new int[] {KeyEvent.VK_L, KeyEvent.VK_Y, KeyEvent.VK_Y, KeyEvent.VK_A}) keys.hostKeyPressed(host);
		// One tick turns the queued host keys into matrix presses.
		keys.tick();
		assertEquals(0xFE, keys.scanRow(2));							// KANA + key 0x11: the A kana
	}

	@Test
	public void touchRegionsTypeExactlyTheirText() throws IOException {
		Mb6880Machine machine = Machines.build(tmp.getRoot());
		KeyMatrix keys = (KeyMatrix)machine.getKeyboard();
		keys.loadKeymap(1, write("a.pnl", "0\t0\t50\t30\tHI\n50\t0\t50\t30\t10\n"));
		// Each region types its text one character at a time as successive matrix keys.
		assertEquals("18 19 ", typed(keys, 10));
		assertEquals("1 0 ", typed(keys, 60));
	}

	/** Touches the panel at x and lists the matrix keys (row*8+column, hex) pressed in turn. */
	private static String typed(KeyMatrix keys, int x) {
		keys.touch(x, 10);
		StringBuilder pressed = new StringBuilder();
		// Over 800 ticks, each scan takes the highest row with a key down and that row's lowest
		// column, coded as row × 8 + column. Row 3, column 0, for example, gives 24, written "18".
		// A code is added only when it differs from the previous tick, so a held key counts once.
		for (int t = 0, last = -1; t < 800; t++) {
			keys.tick();
			int down = -1;
			for (int row = 0; row < 16; row++) {
				int bits = ~keys.scanRow(row) & 0xFF;
				if (bits != 0) down = row * 8 + Integer.numberOfTrailingZeros(bits);
			}
			if (down >= 0 && down != last) pressed.append(Integer.toHexString(down)).append(' ');
			last = down;
		}
		return pressed.toString();
	}

	@Test
	public void inputOutputRegisters() throws IOException {
		Mb6880Machine machine = Machines.build(tmp.getRoot());
		MemoryBus bus = Machines.bus(machine);
		KeyMatrix keys = (KeyMatrix)machine.getKeyboard();
		keys.pressKey(0x12);												// A: row 2, column 1
		// Writing a row number to 0xEEC0 selects the row, and reading gives its keys active low:
		// row 2, column 1 reads 0xFD, and row 3 with no keys reads 0xFF.
		Machines.poke(bus, 0xEEC0, 0x02);
		assertEquals(0xFD, Machines.peek(bus, 0xEEC0));
		Machines.poke(bus, 0xEEC0, 0x03);
		assertEquals(0xFF, Machines.peek(bus, 0xEEC0));
		keys.releaseKey(0x12);
		keys.hostKeyPressed(KeyEvent.VK_SHIFT);									// host keys
		keys.hostKeyPressed(KeyEvent.VK_1);
		Machines.poke(bus, 0xEEC0, 0x00);
		assertEquals(0xFD, Machines.peek(bus, 0xEEC0));
		Machines.poke(bus, 0xEEC0, 0x06);
		assertEquals(0xFB, Machines.peek(bus, 0xEEC0));
		keys.hostKeyReleased(KeyEvent.VK_SHIFT);
		// The row selected last stays in force, so releasing the host key changes what the same
		// register reads.
		assertEquals(0xFF, Machines.peek(bus, 0xEEC0));
		// A key map line binds host key code 65 (VK_A) to a matrix key.
		keys.loadKeymap(0, write("a.key", "// host A presses Q\n65\t34\t0\t-1\n"));
		keys.hostKeyPressed(KeyEvent.VK_A);
		Machines.poke(bus, 0xEEC0, 0x04);
		assertEquals(0xFD, Machines.peek(bus, 0xEEC0));
		keys.hostKeyReleased(KeyEvent.VK_A);

		assertEquals(0x80, Machines.peek(bus, 0xEE80));				// tape in with the motor off
		assertFalse(bus.tape.running);
		// A read alone of 0xEE20 or 0xEE00 switches the motor on or off.
		Machines.peek(bus, 0xEE20);
		assertTrue(bus.tape.running);
		Machines.poke(bus, 0xEE80, 0x00);
		assertEquals(1, bus.tape.mode);								// tape out
		Machines.peek(bus, 0xEE00);
		assertFalse(bus.tape.running);

		// Setting bit 7 of 0xEEC0 raises no NMI. Clearing it again does, so the pulse is taken on
		// the falling edge. A read of 0xEF40 then sets a 3-tick delay.
		bus.setCpuMode(true);											// the BREAK pulse
		Machines.poke(bus, 0xEEC0, 0x80);
		assertEquals(0, bus.interrupts.getStatus() & PulseLatch.NMI);
		Machines.poke(bus, 0xEEC0, 0x00);
		assertEquals(PulseLatch.NMI, bus.interrupts.getStatus() & PulseLatch.NMI);
		Machines.peek(bus, 0xEF40);
		assertEquals(3, bus.interrupts.delayTicks);
	}

	@Test
	public void typedTextPressesAndReleasesKeys() throws IOException {
		Mb6880Machine machine = Machines.build(tmp.getRoot());
		MemoryBus bus = Machines.bus(machine);
		KeyMatrix keys = (KeyMatrix)machine.getKeyboard();
		// One tick holds B down (row 2, bit 2), and within 40 further ticks it is released.
		keys.typeString("B");
		keys.tick();
		Machines.poke(bus, 0xEEC0, 0x02);
		assertEquals(0xFB, Machines.peek(bus, 0xEEC0));
		for (int i = 0; i < 40; i++) keys.tick();
		assertEquals(0xFF, Machines.peek(bus, 0xEEC0));
	}

	@Test
	public void loadsIntelHexAndMotorolaFiles() throws IOException {
		Mb6880Machine machine = Machines.build(tmp.getRoot());
		MemoryBus bus = Machines.bus(machine);
		// Intel HEX records: type 04 sets the upper address to 0, type 00 writes 12 34 56 at
		// 0x1000, type 03 gives a start address, and type 01 ends the file. The S1 record writes
		// AB CD at 0x1800, and S9 ends it.
		File hex = write("a.hex", ":020000040000FA\n:0310000012345651\n:0400000300001000E9\n:00000001FF\n");
		Machines.poke(bus, 0x0000, 0x77);
		File mot = write("a.mot", "S1051800ABCD6A\nS9030000FC\n");
		assertEquals(hex, machine.loadHex(hex));
		machine.loadSrec(mot);
		assertEquals(0x12, Machines.peek(bus, 0x1000));
		assertEquals(0x56, Machines.peek(bus, 0x1002));
		assertEquals(0x77, Machines.peek(bus, 0x0000));					// address records hold no data
		assertEquals(0xAB, Machines.peek(bus, 0x1800));
		assertEquals(0xCD, Machines.peek(bus, 0x1801));
	}

	@Test
	public void assemblesSourceThroughTheMemoryEditor() throws IOException {
		Mb6880Machine machine = Machines.build(tmp.getRoot());
		MemoryBus bus = Machines.bus(machine);
		MemoryEditorPanel editor = new MemoryEditorPanel(machine.getDebugger().getCursor(), null, null);
		// LDAA #$41 assembles to 86 41 at 0x1200, STAA $1300 to B7 13 00 at 0x1202, and BRA START
		// to 20 F9 at 0x1205. The branch offset is 0x1200 - 0x1207 = -7 = 0xF9.
		editor.loadFile(write("p.asm", "\tORG\t$1200\nSTART\tLDAA\t#$41\n\tSTAA\t$1300\n\tBRA\tSTART\n"), 3);
		assertEquals(0x86, Machines.peek(bus, 0x1200));
		assertEquals(0x13, Machines.peek(bus, 0x1203));
		assertEquals(0xF9, Machines.peek(bus, 0x1206));
		Machines.poke(bus, 0x1400, 0x00);
		PrintStream out = System.out;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		System.setOut(new PrintStream(log, true));
		try {
			editor.loadFile(write("bad.asm", "\tORG\t$1400\n\tLDAA\t#1\n\tFOO\t2\n"), 3);
		} finally {
			System.setOut(out);
		}
		assertTrue(log.toString(), log.toString().contains("Line(3)"));
		assertEquals(0x00, Machines.peek(bus, 0x1400));
	}

	@Test
	public void assemblerEncodesEachForm() throws IOException {
		java.nio.file.Files.write(new File(tmp.getRoot(), "b.bin").toPath(), new byte[] {1, 2, 3, 4});
		File asm = new File(tmp.getRoot(), "forms.asm");
		// The source is written as Windows-31J so the DW string holds double-byte characters.
		java.io.Writer out = new java.io.OutputStreamWriter(new FileOutputStream(asm), "Windows-31J");
		// Defines ADD as a function and TEN twice with the same value. It then checks direct and
		// extended forms of SUBB and SBCB, the DW string, DB ADD(ADD(1,2),TEN) = 13, and BINCLUDE
		// of b.bin skipping its first two bytes, which leaves 3 and 4.
		out.write("ADD\tFUNCTION\ta,b,a+b\nTEN:\tEQU\t10\nTEN:\tEQU\t10\n\tORG\t$1000\n"
			+ "\tSUBB\t$10\n\tSUBB\t$1234\n\tSBCB\t$10\n\tSBCB\t$1234\n"
			+ "\tDW\t\"\u30A2\u30A4\"\n\tDB\tADD(ADD(1,2),TEN)\n\tBINCLUDE\t\"" + tmp.getRoot() + "/b.bin\",2\n");
		out.close();
		int[] image = new int[0x10000];
		int[] code = {0xD0, 0x10, 0xF0, 0x12, 0x34, 0xD2, 0x10, 0xF2, 0x12, 0x34, 0x41, 0x83, 0x43, 0x83, 13, 3, 4};
		// The result packs the length above the start address: 17 << 16 | 0x1000.
		assertEquals(code.length << 16 | 0x1000, new hal8999.assembler.Mc6800Assembler().assembleFile("forms", asm, image, 0));
		for (int i = 0; i < code.length; i++) assertEquals("at " + i, code[i], image[0x1000 + i]);
	}

	@Test
	public void showsTheMemoryMap() throws IOException {
		// The R_81 region is listed by its label even though its ROM file is missing.
		Mb6880Machine machine = Machines.build(tmp.getRoot(), "R_81\tmissing.rom");
		PrintStream out = System.out;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		// The dump prints to System.out, so it is captured and System.out is put back in finally.
		System.setOut(new PrintStream(log, true));
		try {
			machine.dumpMemoryMap();
		} finally {
			System.setOut(out);
		}
		String map = log.toString();
		assertTrue(map, map.contains(" 0x0100-0x03FF : VRAM            VRAM"));
		assertTrue(map, map.contains(" 0x0400-0x3FFF : WORK + USER"));
		assertTrue(map, map.contains(" 0xB000-0xDFFF : R_81:L2 BASIC"));
	}

	private File write(String name, String text) throws IOException {
		File file = new File(tmp.getRoot(), name);
		// FileWriter uses the platform charset; the test texts are plain ASCII.
		FileWriter out = new FileWriter(file);
		out.write(text);
		out.close();
		return file;
	}
}
