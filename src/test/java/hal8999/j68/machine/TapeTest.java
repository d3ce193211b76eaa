/*
 * Tests for tape handling. BinImporter turns files of several formats into a CassetteTapeCodec
 * whose titles and text listing are checked, and the codec's read position and status bits are
 * checked as it plays. Other tests cover CAS script errors, recording bits through TapeDataPort
 * and TapeRecorder and playing them back, the bit timing of n80 playback, and printer output on
 * the machine bus. The send and bit helpers build a waveform one sample at a time: each half cycle
 * flips the level, writes it with writeBit and advances nextSample a fixed number of times.
 */
package hal8999.j68.machine;

import static org.junit.Assert.*;

import app.stream.Machines;
import app.tape.TapeDataPort;
import hal8999.cassette.CassetteTapeCodec;
import hal8999.hexedit.ToolException;
import hal8999.j68.EmulatorConfig;
import hal8999.j68.memory.MemoryBus;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TapeTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File write(String name, byte[] data) throws IOException {
		File file = new File(tmp.getRoot(), name);
		FileOutputStream out = new FileOutputStream(file);
		out.write(data);
		out.close();
		return file;
	}

	/**
	 * Each int is cut to its low 8 bits.
	 */
	private static byte[] bytes(int... values) {
		byte[] data = new byte[values.length];
		for (int i = 0; i < values.length; i++) data[i] = (byte)values[i];
		return data;
	}

	/**
	 * Loads with no second argument, checks the title list and returns the text listing.
	 */
	private String listing(File file, String... titles) throws ToolException {
		CassetteTapeCodec codec = BinImporter.loadFile(file, null);
		assertArrayEquals(titles, codec.getTitles());
		return codec.toText();
	}

	@Test
	public void eachTapeFormatGivesItsTitlesAndBlocks() throws Exception {
		File bin = write("prog.bin", bytes(0x00, 0x10, 0x04, 0x10, 0x86, 0x41, 0x20, 0xFE));
		assertTrue(listing(bin, "prog.bin").contains("\tMONITOR<*,8N> [1000-1003] [prog.bin]\n"));
		File cmt = write("saved.cmt", bytes(':', 0x10, 0x00, 0xF0, ':', 0x01, 0x55, 0xAA, ':', 0, 0));
		assertTrue(listing(cmt, "saved.cmt").contains("\tMONITOR"));
		File bas = write("game.bas", bytes(0x0A, 0x80, 0x0A, 0x00, 0x41, 0x00, 0x00, 0x00));
		String text = listing(bas, "game.bas");
		assertTrue(text, text.contains("\tBASIC<*,8N> [j80]\n") && text.contains("\tBASIC<*,8N> (18byte)\n"));
		// 32576 bytes is 0x7F40, so a load at 0x8000 ends at 0x8000 + 0x7F40 - 1 = 0xFF3F.
		assertTrue(listing(write("a.n80", new byte[32576]), "a.n80").contains("\tMONITOR<600,8N> [8000-FF3F]\n"));
		ByteArrayOutputStream t88 = new ByteArrayOutputStream();
		t88.write("PC-8801 Tape Image(T88)\0".getBytes("US-ASCII"));
		t88.write(bytes(0x01, 0x01, 15, 0, 0, 0, 0, 0, 0, 0, 0, 0, 3, 0, 0x0C, 0x00, 1, 2, 3, 0, 0, 0, 0));
		assertTrue(listing(write("b.t88", t88.toByteArray()), "b.t88").contains("DataTag#001"));
		// A CAS script: each *TITLE starts a title, and "%%" and "##" lines carry text into the
		// listing. *KEY names a key map, and a file line can override the load address and name,
		// which gives [2000-2007] [ALL] for the 8-byte prog.bin.
		File cas = write("set.cas", ("*TITLE\tFirst\n%%\tby hand\n*KEY\tgame.key\tOTHER\nprog.bin\taddress=0x2000\tname=ALL\n"
			+ "*TITLE\tSecond\n##\tside B\nsaved.cmt\n").getBytes("UTF-8"));
		text = listing(cas, "First", "Second");
		assertTrue(text, text.contains("\tMONITOR<*,8N> [2000-2007] [ALL]\n") && text.contains("side B\n"));
		assertTrue(text, text.contains("\tby hand\n"));
		assertTrue(BinImporter.loadFile(cas, null).getTitleSpec().endsWith("game.key"));	// no CONFIG: the tape's key map
	}

	@Test
	public void skippingABlockTailPlaysOnIntoTheNextTitles() throws ToolException {
		CassetteTapeCodec codec = new CassetteTapeCodec();
		// Three titles, each holding one 8-byte record followed by a timing B mark.
		for (String title : new String[] {"A", "B", "C"}) {
			codec.addTitle(title);
			codec.startRecord(title, null, -1);
			for (int i = 0; i < 8; i++) codec.write(i);
			codec.finishRecord(title);
			codec.addTimingB(-1);
		}
		int[][] tables = CassetteTapeCodec.createTables(40, 20, 10);
		CassetteTapeCodec.fillTables(tables);
		codec.prepareRead(1, 4 * 47, 4, tables, 0);
		codec.getStatus();
		assertEquals(7, codec.skipAhead());								// the motor stops in A, its first byte loaded
		int seen = codec.getStatus();
		assertEquals(0, seen & 0x80);										// no trip round the tape
		// Reads until the codec reaches title 3, with a bound of ten million reads so the test
		// cannot loop forever; the last status must carry the title flag.
		for (int i = 0; i < 10000000 && codec.getTitleNumber() != 3; i++) {
			codec.read();
			seen = codec.getStatus();
		}
		assertEquals(CassetteTapeCodec.STATUS_TITLE, seen & CassetteTapeCodec.STATUS_TITLE);
	}

	@Test
	public void casScriptErrorsNameTheLine() throws IOException {
		try {
			// The error chains the script converter's message with the inner Bin2Cmt one, and
			// names the failing script line.
			BinImporter.loadFile(write("a.cas", "*TITLE\tX\nmissing.bin\n".getBytes("UTF-8")), null);
			fail();
		} catch (ToolException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("Cas2Cmt : Converter Error\nError : Bin2Cmt : No Data / File Not Found"));
			assertTrue(e.getMessage(), e.getMessage().contains("Line(2) : missing.bin"));
		}
		try {
			BinImporter.loadFile(write("b.cas", "*INDEX\tabc\n".getBytes("UTF-8")), null);
			fail();
		} catch (ToolException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("NumberFormatException") && e.getMessage().contains("Line(1) : *INDEX"));
		}
	}

	/** The KCS waveform of bytes after a mark leader: 16 half cycles of 10 samples a 1, 8 of 20 a 0. */
	private static void send(TapeDataPort port, int... values) {
		// A 300-bit mark leader, then each byte as a 0 start bit, eight data bits with the lowest
		// first, and two 1 stop bits.
		int[] level = {0};
		for (int i = 0; i < 300; i++) bit(port, level, 1);
		for (int value : values) {
			bit(port, level, 0);
			for (int b = 0; b < 8; b++) bit(port, level, value >> b & 1);
			bit(port, level, 1);
			bit(port, level, 1);
		}
	}

	private static void bit(TapeDataPort port, int[] level, int bit) {
		// Either kind of bit lasts 160 samples: 16 × 10 for a 1 and 8 × 20 for a 0.
		for (int half = 0; half < (bit == 1 ? 16 : 8); half++) {
			level[0] ^= 1;
			port.writeBit(0x3E | level[0]);
			for (int i = 0; i < (bit == 1 ? 10 : 20); i++) port.nextSample();
		}
	}

	@Test
	public void recordedBitsPlayBackTheSame() throws IOException, ToolException {
		// An empty config file is enough here.
		File cfg = write("t.cfg", new byte[0]);
		EmulatorConfig config = new EmulatorConfig(cfg, "/res/relay");
		TapeRecorder recorder = new TapeRecorder(config);
		TapeDataPort port = new TapeDataPort(config, new BinImporter(), null, recorder);
		File cmt = new File(tmp.getRoot(), "out.cmt");
		recorder.openRecordFile(cmt);
		port.setRunning(true);
		// While the port runs with a record file open, the waveform is decoded and written as
		// bytes; the file must hold exactly the bytes sent.
		send(port, ':', 0x12, 0x00, 0xEE, ':', 0x02, 0x41, 0x00, 0xBD, ':', 0, 0);
		port.setRunning(false);
		byte[] recorded = Files.readAllBytes(cmt.toPath());
		assertArrayEquals(bytes(':', 0x12, 0x00, 0xEE, ':', 0x02, 0x41, 0x00, 0xBD, ':', 0, 0), recorded);

		TapeRecorder again = new TapeRecorder(config);
		File copy = new File(tmp.getRoot(), "copy.cmt");
		again.openRecordFile(copy);
		// The first recording plays into the port while a second recorder captures the top bit of
		// readValue at every sample for 384000 samples; the copy must match byte for byte.
		assertEquals(cmt.getCanonicalFile(), recorder.openTape(cmt, 1));
		port.setRunning(true);
		for (int i = 0; i < 48000 * 8; i++) {
			port.readBit();
			port.nextSample();
			again.write(port.readValue >> 7);
		}
		port.setRunning(false);
		again.close();
		assertArrayEquals(recorded, Files.readAllBytes(copy.toPath()));
	}

	@Test
	public void n80LoaderPlaysBackWithEightDataBits() throws IOException {
		EmulatorConfig config = new EmulatorConfig(write("t.cfg", new byte[0]), "/res/relay");
		TapeRecorder player = new TapeRecorder(config);
		TapeDataPort port = new TapeDataPort(config, new BinImporter(), null, player);
		File n80 = write("a.n80", new byte[32576]);
		assertEquals(n80.getCanonicalFile(), player.openTape(n80, 1));
		port.setRunning(true);
		// 600 baud: a bit is 80 samples; half cycles under 15 samples (2400Hz) make a 1
		int[] tone = new int[48000 * 8];
		// Measures each half cycle as a run of samples. When the level flips, or a run grows past
		// 30, the finished run is marked 1 if it was shorter than 15 samples and 0 otherwise; a
		// 10-sample half cycle, for example, gives 1.
		for (int i = 0, level = 0, half = 0; i < tone.length; i++) {
			port.readBit();
			port.nextSample();
			if ((port.readValue >> 7) != level || half > 30) {
				Arrays.fill(tone, i - half, i, half < 15 ? 1 : 0);
				level = port.readValue >> 7;
				half = 0;
			}
			half++;
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// After a 1-to-0 edge, the start bit takes 80 samples, so data bit b is sampled at its
		// middle, t + 120 + b × 80. The stop bit is sampled at t + 760, and the search then skips
		// past it; decoding ends after four bytes.
		for (int t = 1; t < tone.length - 800 && bytes.size() < 4; t++) {
			if (tone[t - 1] != 1 || tone[t] != 0) continue;					// start bit after a mark
			int value = 0;
			for (int b = 0; b < 8; b++) value |= tone[t + 120 + b * 80] << b;
			assertEquals(1, tone[t + 760]);									// stop bit
			bytes.write(value);
			t += 760;
		}
		assertArrayEquals(bytes(':', 0xEA, 'h', 0xAE), bytes.toByteArray());
	}

	@Test
	public void printedBytesLandInThePaperFile() throws IOException {
		Mb6880Machine machine = Machines.build(tmp.getRoot());
		MemoryBus bus = Machines.bus(machine);
		// 0xE803 reads 0 with no paper file and 0xFF once one is open.
		assertEquals(0, Machines.peek(bus, 0xE803));					// no paper
		// Writes to /dev/full fail, and the test expects that failure to raise no exception.
		machine.openPaperFile(new File("/dev/full"));						// a full disk: the line can't be written
		for (int c : new int[] {'X', 0x0D, 0x0A}) Machines.poke(bus, 0xE802, c);
		File paper = new File(tmp.getRoot(), "paper.txt");
		assertEquals(paper.getCanonicalFile(), machine.openPaperFile(paper));
		assertEquals(0xFF, Machines.peek(bus, 0xE803));
		// The file must hold the bytes exactly as poked to 0xE802, with no line-end conversion.
		for (int c : new int[] {'H', 'I', 0x0A, 0x0D}) Machines.poke(bus, 0xE802, c);
		assertEquals("HI\n\r", new String(Files.readAllBytes(paper.toPath()), "US-ASCII"));
	}
}
