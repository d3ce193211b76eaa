/*
 * Builds the j68 main window on top of EmulatorFrame. createMachine creates the Mb6880Machine, the
 * 256x192 DisplayPanel and its layout, loads CRT palettes and the key map, and returns the
 * machine. createKeyboardChoice, initMenus and the keyboard hooks then use the config and machine
 * it stored. Each menu item carries an action command string with this frame as its listener.
 * handleExtraCommand, handleDebugCommand and processWindowEvent take the few cases this class
 * handles itself and pass the rest to the superclass.
 */
package hal8999.j68;

import app.stream.Sequencer;
import app.tape.AudioChannel;
import app.tape.MachineThread;
import hal8999.gui.EmulatorFrame;
import hal8999.gui.ForwardingMenuBar;
import hal8999.gui.KeyboardPanel;
import hal8999.gui.OptionsParser;
import hal8999.gui.StatusPanel;
import hal8999.hexedit.ActionItems;
import hal8999.hexedit.IntChoice;
import hal8999.j68.display.Peripheral;
import hal8999.j68.machine.Mb6880Machine;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;

/**
 * j68 のメインウィンドウ。機械と画面、メニューを組み立てる。
 * <p>
 * EmulatorFrame のコンストラクタから呼ばれるフックで部品を作るため、
 * このクラスのフィールドには初期値を書かない。
 */
public final class MainFrame extends EmulatorFrame {
	/**
	 * Java runs field initializers only after super(config) returns. An initializer here would
	 * overwrite whatever a hook called from the superclass constructor had stored.
	 */
	private EmulatorConfig config;
	private Mb6880Machine mb6880;
	private DisplayPanel panel;
	private JCheckBoxMenuItem relayItem;

	/**
	 * All setup happens in the hooks, so the constructor only passes config on.
	 */
	public MainFrame(EmulatorConfig config) {
		super(config);
	}

	  //////////////////////
	 //// 部品の作成 ////
	//////////////////////

	protected final MachineThread createMachine(OptionsParser options) {
		// options must be an EmulatorConfig. The later hooks read it through this field.
		config = (EmulatorConfig)options;
		mb6880 = new Mb6880Machine(config, new AudioChannel(config, Sequencer.CLOCK));
		// keyHandler comes from the machine. releaseModifiers and the keyboard panels use it.
		keyHandler = mb6880.getKeyboard();
		/* 倍率と余白 (WINDOW 行: 倍率 上 左 下 右) */
		scaleSettings = config.windowBounds.clone();
		// The scale is rounded down to a multiple of 25, with a floor of 100. For example, 130
		// gives 125, -60 gives 50 and so 100, and 0 gives 100.
		scaleSettings[0] = Math.max(100, Math.abs(scaleSettings[0]) / 25 * 25);
		// 256x192 matches the size of the Display pixel buffer.
		displayWidth = extraWidth = 256;
		displayHeight = extraHeight = 192;
		resizable = true;
		/* 画面 */
		panel = new DisplayPanel(this, config);
		panel.setScale(scaleSettings[0]);
		displayPanel = panel;
		layout = new GridBagLayout();
		constraints = new GridBagConstraints();
		constraints.insets = getMargins();
		getContentPane().setLayout(layout);
		getContentPane().add(panel, constraints);
		// The same panel is passed as both of the first two arguments.
		mb6880.attach(panel, panel, true);
		/* CRT パレット */
		for (int i = 0; i < config.crtFiles.length; i++) {
			// Only entries that exist as regular files are loaded. Each is replaced by the
			// resolved file that loadPalette returns.
			if (config.crtFiles[i] != null && config.crtFiles[i].isFile()) {
				config.crtFiles[i] = mb6880.loadPalette(i, config.crtFiles[i]);
			}
		}
		/* キーボード */
		keyLocks = new boolean[6];
		keyboardImages = config.keyboardImages;
		keyboardColors = config.keyboardColors;
		// Only the first key map is opened here. The entry is replaced by the file the machine
		// returns.
		if (config.keyFiles[0].isFile()) config.keyFiles[0] = mb6880.openKeymap(0, config.keyFiles[0]);
		return mb6880;
	}

	protected final boolean isFixedSize(OptionsParser options) {
		// Returns false once createMachine has set resizable to true.
		return !resizable;
	}

	/** 仮想キーボードの選択肢。機種のキーボードが選ばれている。 */
	protected final IntChoice createKeyboardChoice(OptionsParser options) {
		IntChoice boards = Mb6880Board.createBoard(config.model);
		// Starts the virtual keyboard on the board currently selected in the choice returned by
		// createBoard.
		keyboardIndex = boards.current;
		return boards;
	}

	protected final StatusPanel createStatusPanel(Peripheral device) {
		return new StatusPanel(device);
	}

	  //////////////////
	 //// メニュー ////
	//////////////////

	protected final void initMenus(ForwardingMenuBar bar, OptionsParser options, IntChoice keyboardChoice) {
		// These indices match the "DEBUG.step=" commands 0-3 built below and the stepChoice passed
		// to bindKeyMap.
		String[] steps = {"Step", "Step Over", "Step Out", "Step Out x2"};
		IntChoice stepChoice = new IntChoice(steps, 0);

		JMenu menu = new JMenu("System");
		menu.setMnemonic('S');
		addResetItems(menu, config.clearRam);
		menu.addSeparator();
		addBoostItems(menu, config, true);
		menu.addSeparator();
		JMenu sub = new JMenu("Sound");
		addSystemSlotMenus(sub, sysSlotPrefix, config.slotSettings, config.levelSetting);
		menu.add(sub);
		// Kept so that handleExtraCommand can set the check mark from the machine's state.
		relayItem = ActionItems.addCheckItem(this, menu, "Relay Sound", "Relay", config.relaySound);
		menu.addSeparator();
		/* 閉じるボックスと同じく、終わりの処理の後で JVM を止める */
		ActionItems.addItem(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				// Posting WINDOW_CLOSING sends Exit through processWindowEvent, the same path as
				// the close box, which ends in System.exit(0).
				dispatchEvent(new WindowEvent(MainFrame.this, WindowEvent.WINDOW_CLOSING));
			}
		}, menu, "Exit", "Exit", null);
		bar.add(menu);

		menu = new JMenu("Display");
		menu.setMnemonic('D');
		// Two palette items, one for each CRT slot. selectCrtFile gets slot 0 or 1.
		addCrtItems(menu, new String[] {"CRT-1...", "CRT-2..."});
		menu.addSeparator();
		// Each item's second string is the action command sent to this frame, which is the
		// listener.
		ActionItems.addItem(this, menu, "Screen Shot", "ScreenShot", null);
		ActionItems.addItem(this, menu, "Scale +25%", "Scale+=25", null);
		ActionItems.addItem(this, menu, "Scale -25%", "Scale-=25", null);
		ActionItems.addItem(this, menu, "Full Screen", "FullScreen", null);
		ActionItems.addItem(this, menu, "Menu Bar", "Menu", null);
		bar.add(menu);

		menu = new JMenu("Tape");
		menu.setMnemonic('T');
		addPlayerMenu(menu);
		ActionItems.addItem(this, menu, "Next Block", "CMT:1+", null);
		ActionItems.addItem(this, menu, "Previous Title", "CMT:1-", null);
		ActionItems.addItem(this, menu, "Play / Pause", "CMT:1>", null);
		menu.addSeparator();
		recorderItem = addCheckMenuItem(menu, "Recorder...", "+CMT:2", machine.tapeFileName(true), "CMT:2");
		bar.add(menu);

		menu = new JMenu("Device");
		menu.setMnemonic('V');
		printerItem = addCheckMenuItem(menu, "Printer...", "+PRN", machine.paperName(), "PRN");
		menu.addSeparator();
		sub = new JMenu(busKey);
		// Board groups 1 and 2 serve the bus and the printer. Each submenu also gets its slot
		// menus.
		addBoardGroup(sub, 1, busKey, config.busSetting);
		addSlotMenus(sub, 1, busSlotPrefix, 0, config.slotSettings, config.levelSetting);
		menu.add(sub);
		sub = new JMenu(config.printerPrefix + "=");
		addBoardGroup(sub, 2, config.printerPrefix + "=", config.printerSetting);
		addSlotMenus(sub, 2, printerSlotPrefix, 0, config.slotSettings, config.levelSetting);
		menu.add(sub);
		bar.add(menu);

		menu = new JMenu("Keyboard");
		menu.setMnemonic('K');
		// The label shows the name of the current key map file.
		keyMapItem = addMenuItem(menu, "Key Map...", "+KEY", keyFiles[0].getName());
		ActionItems.addItem(this, menu, "Key Map of the Tape", "SetMap", null);
		touchPanelItem = addCheckMenuItem(menu, "Touch Panel...", "+TyperPNL", machine.touchPanelName(), "TyperPNL");
		menu.addSeparator();
		ActionItems.addItem(this, menu, "Type Text File...", "+TyperINP", null);
		ActionItems.addItem(this, menu, "Type Clipboard", "TyperCLP", null);
		sub = new JMenu("Typer");
		typerGroup = ActionItems.addRadioGroup(this, sub, config.typerSetting, "Typer=");
		menu.add(sub);
		menu.addSeparator();
		vkeyItem = ActionItems.addCheckItem(this, menu, "Virtual Keyboard", "VKEY", false);
		sub = new JMenu("Keyboard Layout");
		vkeyGroup = ActionItems.addRadioGroup(this, sub, keyboardChoice, "VKEY=");
		menu.add(sub);
		// Only non-null labels get an item, so lockItems can hold null entries. The command
		// carries the index, for example "LOCK:2".
		lockItems = new JCheckBoxMenuItem[5];
		for (int i = 0; i < config.lockSetting.labels.length; i++) {
			if (config.lockSetting.labels[i] == null) continue;
			lockItems[i] = ActionItems.addCheckItem(this, menu, config.lockSetting.labels[i] + " Lock", "LOCK:" + i, false);
		}
		r2kItem = ActionItems.addCheckItem(this, menu, "Romaji-Kana", "TyperR2K", false);
		// Starts checked when the selected blaster rate is above 0.
		blasterItem = ActionItems.addCheckItem(this, menu, "Auto Blaster", "Blaster", config.blasterSetting.current > 0);
		sub = new JMenu("Blaster Rate");
		blasterGroup = ActionItems.addRadioGroup(this, sub, config.blasterSetting, "Blaster=");
		menu.add(sub);
		ActionItems.addItem(this, menu, "Release Keys", "ResetKEY", null);
		bar.add(menu);

		menu = new JMenu("Debug");
		menu.setMnemonic('B');
		addDebugMenu(menu, config);
		menu.addSeparator();
		ActionItems.addItem(this, menu, "Run / Break", "Pause", null);
		sub = new JMenu("Step");
		for (int i = 0; i < steps.length; i++) ActionItems.addItem(this, sub, steps[i], "DEBUG.step=" + i, null);
		menu.add(sub);
		sub = new JMenu("Command Block");
		// Sixteen command blocks, sent as "DEBUG.cmd=0" through "DEBUG.cmd=15".
		for (int i = 0; i < 16; i++) ActionItems.addItem(this, sub, "CMD:" + i, "DEBUG.cmd=" + i, null);
		menu.add(sub);
		bar.add(menu);

		// Runs after every menu exists. bindKeyMap also gets the step choice built above.
		initCursors(true);
		bindKeyMap(getRootPane(), config, keyboardChoice, stepChoice);
	}

	/** 閉じるボックスでは、EmulatorFrame の終わりの処理 (シャットダウンフックの解除) の後で止める。 */
	protected final void processWindowEvent(WindowEvent evt) {
		// The superclass handles the event first. Only WINDOW_CLOSING then stops the JVM.
		super.processWindowEvent(evt);
		if (evt.getID() == WindowEvent.WINDOW_CLOSING) System.exit(0);
	}

	/** j68.cmd のうち EmulatorFrame が調べないコマンドは、すべて割り当てる。 */
	protected final boolean handleConfigCommand(OptionsParser options, String command) {
		// Returns false for every command without looking at it.
		return false;
	}

	protected final boolean handleExtraCommand(String command) {
		// Returns false for the two commands handled here and true for any other.
		if (command.equals("PRN")) {
			checkPrinter();
			return false;
		}
		if (command.equals("Relay")) {
			// toggleRelaySound returns the new state, so the check box always shows what the
			// machine now has.
			relayItem.setSelected(mb6880.toggleRelaySound());
			return false;
		}
		return true;
	}

	/** Debug:1 (Dump RAM) と Debug:2 (Show Memory Map) は機械が受け持つ。 */
	public final boolean handleDebugCommand(int sequence) {
		// Sequences 1 and 2 go to the machine, and every other sequence goes to the superclass.
		switch (sequence) {
		case 1:
			mb6880.showDebugNotice();
			return false;
		case 2:
			mb6880.dumpMemoryMap();
			return false;
		default:
			return super.handleDebugCommand(sequence);
		}
	}

	protected final File selectCrtFile(int slot) {
		// The chooser starts at the slot's current file and filters on .rgb. Slot 0 gets the title
		// "CRT-1".
		return ActionItems.openFile(this, "CRT-" + (slot + 1), ActionItems.extensionFilter("rgb - CRT Palette", ".rgb"), crtFiles[slot]);
	}

	  //////////////////
	 //// 画面 ////
	//////////////////

	protected final void setScale(int ratio) {
		panel.setScale(ratio);
		// revalidate makes the layout pick up the panel's new size.
		panel.revalidate();
	}

	protected final void updateDisplay() {
		// Produces, for example, "j68 - NAME [Boost]" while boost is on.
		setTitle("j68 - " + config.systemName + (boost ? " [Boost]" : ""));
	}

	protected final void showImage(Image image) {
		panel.setOverlay(image);
	}

	  //////////////////////
	 //// キーボード ////
	//////////////////////

	protected final KeyboardPanel createKeyboard(int index, String imagePath, int color) {
		// The index selects both the layout path and the color through Mb6880Board.
		// setKeyboardLayout applies the same pair to an existing panel.
		return new Mb6880Board(this, keyHandler, Mb6880Board.keyboardPath(index), imagePath, Mb6880Board.colorOf(index, color));
	}

	protected final void setKeyboardLayout(KeyboardPanel keyboard, int index, String imagePath, int color) {
		keyboard.loadLayout(Mb6880Board.keyboardPath(index), imagePath, Mb6880Board.colorOf(index, color));
	}

	/** 左右の SHIFT と CTRL を離す。 */
	protected final void releaseModifiers() {
		keyHandler.hostKeyReleased(KeyEvent.VK_SHIFT);
		keyHandler.hostKeyReleased(KeyEvent.VK_CONTROL);
		keyHandler.hostKeyReleased(1021);
		keyHandler.hostKeyReleased(1023);
	}
}
