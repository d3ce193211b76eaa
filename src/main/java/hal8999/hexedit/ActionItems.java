/*
 * Static helpers for Swing: extension file filters, menu items wired to one ActionListener through
 * action commands, radio groups and check items driven by an IntChoice, look-and-feel switching,
 * file choosers, images loaded synchronously with a MediaTracker, and clipboard text. Radio items
 * carry their value in the action command, and parseChoice and setChoice read it back with
 * Log.getInt to select the matching button.
 */
package hal8999.hexedit;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionListener;
import java.io.File;
import java.net.URL;
import java.util.Enumeration;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.filechooser.FileFilter;

/**
 * メニュー項目・ファイル選択・画像・クリップボードの共通処理。
 */
public final class ActionItems {

	  //////////////////////////
	 //// ファイルフィルタ ////
	//////////////////////////

	public static FileFilter extensionFilter(String description, String extension) {
		return extensionsFilter(description, new String[] {extension});
	}

	/**
	 * 拡張子のいずれかに一致するファイルとフォルダを受け付ける。
	 * 拡張子が {@code null} ならすべてのファイルを受け付ける。
	 */
	public static FileFilter extensionsFilter(final String description, final String[] extensions) {
		return new FileFilter() {
			public boolean accept(File file) {
				// A null extension array accepts every file, and directories are always accepted
				// so the chooser can navigate.
				if (extensions == null || file.isDirectory()) return true;
				String name = file.getName().toLowerCase();
				for (int i = 0; i < extensions.length; i++) {
					// Only the file name is lower-cased, so extensions must be given in lower
					// case; ".TXT" would never match.
					if (name.endsWith(extensions[i])) return true;
				}
				return false;
			}
			public String getDescription() {
				// A null description shows as All Files.
				return description == null ? "All Files" : description;
			}
		};
	}

	  //////////////////
	 //// メニュー ////
	//////////////////

	public static JMenuItem addItem(ActionListener listener, JMenu menu, String label, String command, Color foreground) {
		JMenuItem item = setup(new JMenuItem(label), listener, command);
		// A null color keeps the look and feel's default.
		if (foreground != null) item.setForeground(foreground);
		menu.add(item);
		return item;
	}

	public static JMenuItem addItem(ActionListener listener, JPopupMenu menu, String label, String command) {
		JMenuItem item = setup(new JMenuItem(label), listener, command);
		menu.add(item);
		return item;
	}

	public static JCheckBoxMenuItem addCheckItem(ActionListener listener, JMenu menu, String label, String command, boolean selected) {
		JCheckBoxMenuItem item = setup(new JCheckBoxMenuItem(label, selected), listener, command);
		menu.add(item);
		return item;
	}

	/**
	 * ラベルごとのチェック項目。フラグ語 (choice.current) のビットが 0 の項目をチェックする。
	 * ラベルが {@code null} の位置は {@code null}。
	 */
	public static JCheckBoxMenuItem[] addCheckItems(ActionListener listener, JMenu menu, IntChoice choice, String prefix) {
		JCheckBoxMenuItem[] items = new JCheckBoxMenuItem[choice.labels.length];
		for (int i = 0; i < items.length; i++) {
			if (choice.labels[i] == null) continue;
			// An item is checked when its bit is clear, e.g. current 0b101 leaves items 0 and 2
			// unchecked and checks item 1; the command is prefix plus the index.
			items[i] = addCheckItem(listener, menu, choice.labels[i], prefix + i, (choice.current & (1 << i)) == 0);
		}
		return items;
	}

	/** 選択肢ごとのラジオ項目。コマンドは prefix と値。 */
	public static ButtonGroup addRadioGroup(ActionListener listener, JMenu menu, IntChoice choice, String prefix) {
		ButtonGroup group = new ButtonGroup();
		for (int i = 0; i < choice.labels.length; i++) {
			if (choice.labels[i] == null) continue;
			JRadioButtonMenuItem item = setup(new JRadioButtonMenuItem(choice.labels[i],
					choice.value[i] == choice.current), listener, prefix + choice.value[i]);
			// A null enabled array enables every item.
			item.setEnabled(choice.enabled == null || choice.enabled[i]);
			group.add(item);
			menu.add(item);
		}
		return group;
	}

	/** コマンドの '=' の後ろの値を選び、その値を返す。 */
	public static int parseChoice(ButtonGroup group, String command) {
		// The same Log.getInt parsing is applied to each button's command in setChoice, so both
		// sides agree on the value.
		int value = Log.getInt(command);
		setChoice(group, value);
		return value;
	}

	public static void setChoice(ButtonGroup group, int value) {
		for (Enumeration<AbstractButton> e = group.getElements(); e.hasMoreElements(); ) {
			AbstractButton button = e.nextElement();
			// Every button whose value matches is selected; the ButtonGroup keeps just one
			// selected.
			if (Log.getInt(button.getActionCommand()) == value) button.setSelected(true);
		}
	}

	/**
	 * Generic so callers get the subclass back without a cast.
	 */
	private static <T extends AbstractButton> T setup(T item, ActionListener listener, String command) {
		item.setActionCommand(command);
		item.addActionListener(listener);
		return item;
	}

	  ////////////////
	 //// 外観 ////
	////////////////

	/** 名前 (またはクラス名) で指定されたルック＆フィールにする。 */
	public static void setLookAndFeel(Component root, String name) {
		// Null or empty leaves the current look and feel unchanged.
		if (name == null || name.length() == 0) return;
		try {
			String className = name;
			UIManager.LookAndFeelInfo[] infos = UIManager.getInstalledLookAndFeels();
			for (int i = 0; i < infos.length; i++) {
				// A display name is mapped to its class name; anything that matches no installed
				// name is tried as a class name.
				if (infos[i].getName().equals(name)) className = infos[i].getClassName();
			}
			UIManager.setLookAndFeel(className);
			// Already built components are refreshed to the new look.
			SwingUtilities.updateComponentTreeUI(root);
		} catch (Exception e) {
			// Any failure is logged and the previous look stays.
			Log.warn("LookAndFeel", e);
		}
	}

	public static void copyAppearance(JComponent target, JComponent source) {
		if (source == null) return;
		target.setFont(source.getFont());
		target.setForeground(source.getForeground());
		target.setCursor(source.getCursor());
	}

	  ////////////////////////
	 //// ファイル選択 ////
	////////////////////////

	public static File openFile(Component parent, String title, FileFilter filter, File current) {
		JFileChooser chooser = chooser(title, filter, current);
		// Cancel or close gives null.
		return chooser.showOpenDialog(parent) == JFileChooser.APPROVE_OPTION ? chooser.getSelectedFile() : null;
	}

	/** 拡張子がなければ付けて返す。 */
	public static File saveFile(Component parent, String title, FileFilter filter, File current, String extension) {
		JFileChooser chooser = chooser(title, filter, current);
		if (chooser.showSaveDialog(parent) != JFileChooser.APPROVE_OPTION) return null;
		File file = chooser.getSelectedFile();
		// The check ignores case, e.g. with ".cmt", "game" becomes "game.cmt" and "GAME.CMT" is
		// kept as it is.
		return file.getName().toLowerCase().endsWith(extension) ? file : new File(file.getPath() + extension);
	}

	public static File selectOutputFile(Component parent, String title, File current) {
		JFileChooser chooser = chooser(title, null, current);
		return chooser.showSaveDialog(parent) == JFileChooser.APPROVE_OPTION ? chooser.getSelectedFile() : null;
	}

	public static File openTextFile(Component parent, String title, File current) {
		return openFile(parent, title, extensionFilter("txt - Text File", ".txt"), current);
	}

	private static JFileChooser chooser(String title, FileFilter filter, File current) {
		JFileChooser chooser = new JFileChooser(current);
		// A file preselects itself; a directory or null only sets where the chooser starts.
		if (current != null && current.isFile()) chooser.setSelectedFile(current);
		chooser.setDialogTitle(title);
		if (filter != null) chooser.setFileFilter(filter);
		return chooser;
	}

	  ////////////////
	 //// 画像 ////
	////////////////

	/** リソースの画像からカーソルを作る。 */
	public static Cursor createCursor(Component component, String resource, Point hotSpot, String name) {
		URL url = ActionItems.class.getResource(resource);
		// A missing resource gives the default cursor instead of failing.
		if (url == null) return Cursor.getDefaultCursor();
		// The image is fully loaded before the cursor is built from it.
		Image image = waitForImage(Toolkit.getDefaultToolkit().getImage(url), component);
		return Toolkit.getDefaultToolkit().createCustomCursor(image, hotSpot, name);
	}

	/** 画像ファイルを読み終えるまで待つ。読めなければ {@code null}。 */
	public static Image loadImage(String path, Component observer) {
		return waitForImage(Toolkit.getDefaultToolkit().createImage(path), observer);
	}

	public static Image waitForImage(Image image, Component observer) {
		MediaTracker tracker = new MediaTracker(observer);
		tracker.addImage(image, 0);
		try {
			// Blocks the caller until image 0 has finished loading or failed.
			tracker.waitForID(0);
		} catch (InterruptedException e) {
			// On interrupt the wait ends early and the error check below still decides the result.
			Log.warn("Image", e);
		}
		return tracker.isErrorID(0) ? null : image;
	}

	/** クリップボードの文字列。なければ {@code null}。 */
	public static String getClipboardText() {
		try {
			// Any failure, such as no text on the clipboard or the clipboard being unavailable,
			// gives null.
			return (String)Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Not instantiable; all members are static.
	 */
	private ActionItems() {
	}
}
