/*
 * Unit tests for the static helpers in Log, for the IntChoice option lists and for the way
 * ToolException builds its messages. The Log checks cover reading numbers after "=" or ":", hex
 * and padded formatting, indenting, and guessing a file's charset. The charset test writes its
 * sample files into a JUnit temporary folder that is removed after each test.
 */
package hal8999.hexedit;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LogTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void numbersAfterEqualsAndColon() {
		// getInt reads the value after "=", either as signed decimal or as 0x hex; parseIndex
		// reads the number after the colon, stopping at "=".
		assertEquals(-2, Log.getInt("Doubler=-2"));
		assertEquals(16, Log.getInt("CMT:1=0x10"));
		assertEquals(1, Log.parseIndex("SYS.slot:1=2"));
		assertEquals(3, Log.parseIndex("DEBUG:3"));
		try {
			// Text that is not a number surfaces as NumberFormatException, not wrapped.
			Log.getInt("Typer=x");
			fail();
		} catch (NumberFormatException expected) {
		}
	}

	@Test
	public void hexAndPaddedFormatting() {
		// The second argument of toHex counts bytes, so 1 gives two zero-padded digits and 2 gives
		// four.
		assertEquals("0A", Log.toHex(10, 1));
		assertEquals("F01F", Log.toHex(0xF01F, 2));
		assertEquals("  5", Log.formatNumber(5, 3));
		assertEquals("0007", Log.padNumber(7, 4));
		// pad fills with spaces on the right, and indent prefixes each line and drops the final
		// newline.
		assertEquals("ab  |", Log.pad("ab", 4) + "|");
		assertEquals("\tA\n\tB", Log.indent("A\nB\n", "\t"));
	}

	@Test
	public void charsetOfShiftJisAndUtf8Files() throws IOException {
		// The same text is encoded both ways, so only the byte content can tell the two files
		// apart.
		assertEquals("Windows-31J", Log.detectEncoding(write("sjis.txt", "// 設定\tR_68".getBytes("Windows-31J"))));
		assertEquals("UTF-8", Log.detectEncoding(write("utf8.txt", "// 設定\tR_68".getBytes("UTF-8"))));
	}

	@Test
	public void choiceFallsBackToItsDefaultAndChecksCommands() {
		IntChoice speed = new IntChoice(new String[] {"x1/4", "x1/2", "x1", "x2"}, -2, 0);
		assertEquals(1, speed.select(1));
		// A selection out of range falls back to 0.
		assertEquals(0, speed.select(7));
		assertFalse(speed.isInvalidText("Doubler=-2"));
		// "Doubler=5" lies outside the four values that begin at -2, and "?" is not a number.
		assertTrue(speed.isInvalidText("Doubler=5"));
		assertTrue(speed.isInvalidText("Doubler=?"));
		// Labels made from int values join the prefix, a space and the value, so 1 becomes "x 1".
		IntChoice rates = new IntChoice(new int[] {1, 10}, "x", "", 10);
		assertEquals("x 1", rates.labels[0]);
		assertTrue(new IntChoice(new String[] {"a", null}, 0).isInvalidValue("LOCK:1"));
		assertFalse(new IntChoice(new String[] {"a", null}, null, 0).isInvalidValue("DEBUG:9"));	// freeform: any value
	}

	@Test
	public void toolExceptionMessageForms() {
		File file = new File("tape.cas").getAbsoluteFile();
		// The message is "tool : text" followed by a "File : path" line.
		ToolException inner = new ToolException("Cas2Cmt", "No Data / File Not Found", file);
		assertEquals("Cas2Cmt : No Data / File Not Found\nFile : " + file.getPath(), inner.getMessage());
		// Wrapping an exception keeps its message and adds one more File line.
		assertEquals(inner.getMessage() + "\nFile : " + file.getPath(), new ToolException(inner, file).getMessage());
		assertEquals("Bas2Cmt : Illegal Parameter\nStart : 0\nFile : " + file.getPath(),
				new ToolException("Bas2Cmt", "Illegal Parameter", "Start : 0", file).getMessage());
		// With an exception as the cause, its toString follows the tool name.
		assertEquals("Asm2Hex : java.io.IOException: x", new ToolException("Asm2Hex", new IOException("x")).getMessage());
		String literal = "Fatal Error";
		// The one-string constructor returns the given String object itself.
		assertSame(literal, new ToolException(literal).getMessage());
	}

	private File write(String name, byte[] data) throws IOException {
		File file = tmp.newFile(name);
		FileOutputStream out = new FileOutputStream(file);
		out.write(data);
		out.close();
		return file;
	}
}
