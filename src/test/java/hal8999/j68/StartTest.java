/*
 * End-to-end tests that start the whole program through j68.main with a config file and drive the
 * visible MainFrame the way a user would: menu clicks, key events dispatched to the frame, and
 * text pasted through the system clipboard. The MemoryBus taken from the debugger's cursor lets
 * the tests read the screen as text from video memory at 0x0100, 32 bytes per row, and poke or
 * peek data. Output shows up some time after each action, so waitFor polls a condition for up to
 * 20 seconds. tearDown quits and disposes the frame after every test.
 */
package hal8999.j68;

import static org.junit.Assert.*;

import app.stream.Machines;
import hal8999.gui.MonitorDialog;
import hal8999.hexedit.HexEditor;
import hal8999.j68.memory.MemoryBus;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.MenuSelectionManager;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The program as a user starts it (j68.main with stubs/j68.cfg, under Xvfb): the stand-in
 * monitor's screen, a key, RESET from the menu, and a block saved to tape and loaded back.
 */
public class StartTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Set by start; it stays null if startup failed first, and tearDown then skips it.
	 */
	private MainFrame frame;
	private MemoryBus bus;

	@After
	public void tearDown() throws Exception {
		if (frame == null) return;
		frame.quit();
		frame.dispose();
	}

	/**
	 * Row 2, for example, is read from 0x0140 to 0x015F, and trailing spaces are trimmed.
	 */
	private String line(int row) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 32; i++) sb.append((char)Machines.peek(bus, 0x0100 + row * 32 + i));
		return sb.toString().trim();
	}

	private static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		// Checks every 50 ms and fails once 20 seconds have passed without the condition holding.
		for (long end = System.currentTimeMillis() + 20000; !condition.call(); Thread.sleep(50)) {
			if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
		}
	}

	/** Clicks the menu item with the command, as a user does (after the frame's 125 msec guard). */
	private void click(final String command) throws Exception {
		Thread.sleep(200);
		// doClick runs on the event dispatch thread, and invokeAndWait waits for it, so the click
		// has happened when this returns.
		EventQueue.invokeAndWait(new Runnable() {
			public void run() {
				for (int m = 0; m < frame.getJMenuBar().getMenuCount(); m++) {
					if (find(frame.getJMenuBar().getMenu(m), command)) return;
				}
				fail("no menu item " + command);
			}
		});
	}

	/**
	 * Searches submenus depth first and clicks the first item with the command. getItem returns
	 * null for separators, hence the null check.
	 */
	private static boolean find(JMenu menu, String command) {
		for (int i = 0; i < menu.getItemCount(); i++) {
			JMenuItem item = menu.getItem(i);
			if (item instanceof JMenu && find((JMenu)item, command)) return true;
			if (item != null && command.equals(item.getActionCommand())) {
				item.doClick();
				return true;
			}
		}
		return false;
	}

	/**
	 * Holds the key down for 150 ms before the release.
	 */
	private void key(int code, char c) throws Exception {
		frame.dispatchEvent(new KeyEvent(frame, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, code, c));
		Thread.sleep(150);
		frame.dispatchEvent(new KeyEvent(frame, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), 0, code, c));
	}

	/**
	 * The TyperCLP menu command types whatever text is on the clipboard into the machine.
	 */
	private void type(String text) throws Exception {
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(text), null);
		click("TyperCLP");
	}

	private void start() throws Exception {
		start("stubs/j68.cfg");
	}

	private void start(String cfg) throws Exception {
		j68.main(new String[] {cfg});
		// Picks the MainFrame that main left visible.
		for (Frame f : Frame.getFrames()) {
			if (f instanceof MainFrame && f.isVisible()) frame = (MainFrame)f;
		}
		bus = (MemoryBus)frame.machine.getDebugger().getCursor().memory;
		waitFor("the banner", () -> line(0).equals("J68 STAND-IN MONITOR") && line(2).equals("*"));
	}

	@Test
	public void startsShowsTheBannerEchoesKeysAndResets() throws Exception {
		start();
		// Screen shots land in target/png. The file counts if it was modified no more than a
		// second before the click, which allows for coarse file times.
		File shots = new File("target/png");
		long before = System.currentTimeMillis();
		click("ScreenShot");
		waitFor("the screen shot", () -> newest(shots) != null && newest(shots).lastModified() >= before - 1000);
		BufferedImage image = ImageIO.read(newest(shots));
		byte[] font = Files.readAllBytes(new File("target/stubs/MB-6880.FON").toPath());
		for (int y = 0; y < 8; y++) {
			for (int x = 0; x < 8; x++) {
				// Eight bytes per character and the top bit is the leftmost pixel. Since >> binds
				// tighter than &, x = 0 tests 0x80 and x = 7 tests 0x01. Set bits must show white
				// and the rest black.
				int on = font['J' * 8 + y] & 0x80 >> x;
				assertEquals("x=" + x + " y=" + y, on != 0 ? 0xFFFFFF : 0x000000, image.getRGB(x, y) & 0xFFFFFF);
			}
		}
		// The typed letter is echoed in upper case after the "*" prompt on row 2.
		key(KeyEvent.VK_A, 'a');
		waitFor("the key", () -> line(2).equals("*A"));
		click("RESET");
		waitFor("the banner again", () -> line(2).equals("*") && line(0).startsWith("J68"));
	}

	@Test
	public void blockSavedToTapeLoadsBack() throws Exception {
		start();
		click("Boost");
		File tape = tmp.newFile("block.cmt");
		// Opening the recorder file returns its canonical form.
		assertEquals(tape.getCanonicalFile(), frame.machine.openRecorderFile(tape));
		int[] data = new int[16];
		// Bytes 3, 20, 37 and so on, so that each one differs from the others.
		for (int i = 0; i < data.length; i++) data[i] = (i * 17 + 3) & 0xFF;
		Machines.poke(bus, 0x1000, data);
		type("S 1000 100F\n");
		waitFor("the save", () -> line(3).equals("OK"));
		byte[] saved = Files.readAllBytes(tape.toPath());
		// The saved file holds the 16 data bytes plus 10 more, and begins with ':' and 0x10.
		assertEquals(4 + 2 + 16 + 1 + 3, saved.length);
		assertEquals(':', saved[0]);
		assertEquals(0x10, saved[1]);
		// Clears the block so that only a successful load can bring the values back.
		Machines.poke(bus, 0x1000, new int[16]);
		frame.machine.openRecorderFile(null);
		assertEquals(tape.getCanonicalFile(), frame.machine.openTapeFile(tape));
		type("L\n");
		waitFor("the load", () -> line(5).equals("OK"));
		for (int i = 0; i < data.length; i++) assertEquals(data[i], Machines.peek(bus, 0x1000 + i));
	}

	@Test
	public void configuredOutputFilesThatDontExistYetOpenAsFiles() throws Exception {
		// Both output files sit in a folder that does not exist yet.
		File paper = new File(tmp.getRoot(), "out/paper.txt"), tape = new File(tmp.getRoot(), "out/rec.cmt");
		File cfg = tmp.newFile("new.cfg");
		// Adds -escape to the OPTION line and appends lines that assign the printer and tape 2
		// outputs.
		Files.write(cfg.toPath(), (new String(Files.readAllBytes(new File("stubs/j68.cfg").toPath()), "UTF-8")
			.replace("OPTION\t-power", "OPTION\t-power\t-escape") + "-PRN\t" + paper + "\n-CMT:2\t" + tape + "\n").getBytes("UTF-8"));
		start(cfg.getPath());
		// Starting must not turn either configured path into a folder.
		assertFalse(paper.isDirectory() || tape.isDirectory());
		for (final String command : new String[] {"PRN", "CMT:2"}) {		// as bound to keys in j68.cmd
			// Waits 200 ms before each command, as click does, then runs it on the event thread.
			Thread.sleep(200);
			EventQueue.invokeAndWait(() -> frame.actionPerformed(new ActionEvent(frame, ActionEvent.ACTION_PERFORMED, command)));
		}
		assertEquals("paper.txt", frame.machine.paperName());
		assertEquals("rec.cmt", frame.machine.tapeFileName(true));
	}

	@Test
	public void startsFromTheRootFolder() throws Exception {
		File cfg = tmp.newFile("root.cfg");
		// Makes the target/ paths absolute, so startup with user.dir set to "/" can still find its
		// files; the old user.dir is put back even if startup fails.
		Files.write(cfg.toPath(), new String(Files.readAllBytes(new File("stubs/j68.cfg").toPath()), "UTF-8")
			.replace("\ttarget/", "\t" + new File("target").getAbsolutePath() + "/").getBytes("UTF-8"));
		String dir = System.getProperty("user.dir");
		System.setProperty("user.dir", "/");
		try {
			start(cfg.getPath());
		} finally {
			System.setProperty("user.dir", dir);
		}
	}

	@Test
	public void memoryViewShowsItsMenuOnAPressTrigger() throws Exception {
		start();
		// This command opens a MonitorDialog, and the loop polls the open windows until one of
		// them holds a HexEditor.
		click("Debug:6");
		final Component[] view = new Component[1];
		waitFor("the monitor", () -> {
			for (Window w : Window.getWindows()) {
				if (w instanceof MonitorDialog && w.isVisible()) view[0] = find(w, HexEditor.class);
			}
			return view[0] != null;
		});
		EventQueue.invokeAndWait(new Runnable() {
			public void run() {
				// A right-button press flagged as a popup trigger, delivered on the event thread.
				view[0].dispatchEvent(new MouseEvent(view[0], MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
					InputEvent.BUTTON3_DOWN_MASK, 20, 20, 1, true, MouseEvent.BUTTON3));
			}
		});
		// The open popup is the first element of the menu selection path.
		JPopupMenu menu = (JPopupMenu)MenuSelectionManager.defaultManager().getSelectedPath()[0];
		assertTrue(menu.isVisible());
		assertSame(view[0], menu.getInvoker());
	}

	/**
	 * Depth-first search that returns the first component of the type, or null.
	 */
	private static Component find(Component c, Class<?> type) {
		if (type.isInstance(c)) return c;
		if (c instanceof Container) {
			for (Component child : ((Container)c).getComponents()) {
				Component found = find(child, type);
				if (found != null) return found;
			}
		}
		return null;
	}

	/**
	 * Returns the most recently modified file, or null when the folder is missing or cannot be
	 * listed.
	 */
	private static File newest(File dir) {
		File newest = null;
		File[] files = dir.listFiles();
		if (files == null) return null;
		for (File f : files) {
			if (newest == null || f.lastModified() > newest.lastModified()) newest = f;
		}
		return newest;
	}
}
