/*
 * Hosts an emulated machine in a Swing frame and connects it to menus, host keys, dropped files
 * and full-screen display. The constructor reads the parsed options, opens the configured tape,
 * key map, printer and tracer files through the MachineThread, and has subclass hooks create the
 * machine, menus and display. It then sizes, places and shows the frame. After that,
 * actionPerformed receives every menu, key-binding and button command and forwards it to the
 * machine. It idles the machine where a command needs that and resumes it afterwards unless a
 * debug window is left open. Window scale, margins, cursor flags and the file arrays are shared by
 * the sizing, cursor and command code, so each handler relabels or re-checks the matching menu
 * item after the machine answers.
 */
package hal8999.gui;

import app.tape.MachineThread;
import hal8999.hexedit.ActionItems;
import hal8999.hexedit.IntChoice;
import hal8999.hexedit.Log;
import hal8999.hexedit.ShutdownHook;
import hal8999.j68.display.Peripheral;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.DisplayMode;
import java.awt.Font;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.ButtonGroup;
import javax.swing.FocusManager;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.RepaintManager;
import javax.swing.ToolTipManager;
import javax.swing.filechooser.FileFilter;

/**
 *
 * <p>●JFrame screen and menu implementation
 */
public abstract class EmulatorFrame
  extends JFrame
  implements Peripheral, DropTargetListener, ActionListener, KeyListener
{
  /**
   * カーソルフラグ
   */
  private static final int CF_SHOW = 0x01;

  /**
   * カーソルフラグ タッチパネルイメージ
   */
  private static final int CF_IMAGE = 0x02;

  /**
   * Extensions shared by memoryImageFilter; a dropped file that matches either one is sent to the
   * machine's loadSrec.
   */
  private static final String memoryImageExtensions[] = { ".mot", ".s" };

  /**
   * Filters for the file dialogs in handleMenuCommand; textFilter, hexFilter, memoryImageFilter
   * and debuggerFilter also decide how drop handles a dropped file.
   */
  private static final FileFilter cmtFilter = ActionItems.extensionFilter("cmt - CassetteTape Image", ".cmt");

  private static final FileFilter keyMapFilter = ActionItems.extensionFilter("key - Key Map", ".key");

  private static final FileFilter touchPanelFilter = ActionItems.extensionFilter("pnl - Touch Panel Map", ".pnl");

  private static final FileFilter debuggerFilter = ActionItems.extensionFilter("dbg - Tracer Configuration File", ".dbg");

  private static final FileFilter textFilter = ActionItems.extensionFilter("txt - Text File", ".txt");

  private static final FileFilter hexFilter = ActionItems.extensionFilter("hex - Memory Image", ".hex");

  private static final FileFilter memoryImageFilter = ActionItems.extensionsFilter("mot,s - Memory Image", memoryImageExtensions);

  /**
   * Built with no description and no extensions; both the tape player dialog and the last test in
   * drop use it.
   */
  protected static final FileFilter allFilesFilter = ActionItems.extensionsFilter(null, null);

  // Family
  private MonitorFrame session;
  /**
   * Only ever -1 in this code; the constructor's window placement and its start in full screen
   * both branch on that value.
   */
  private int id;

  /**
   * Set from the maximum window bounds; the constructor centres the frame against these and
   * fitWindow lowers the scale until the window fits inside them.
   */
  private int screenWidth;
  private int screenHeight;

  // コンポーネント

  public MachineThread machine;

  /**
   * Receives folded host key codes from keyPressed and keyReleased and performs the lock and
   * romaji toggles; setLock and the LOCK: and TyperR2K commands copy its returned state into the
   * menu checks.
   */
  protected Peripheral keyHandler;

  // 状態

  protected boolean powerOn;
  /**
   * Holds the last value returned by reset, runOrBreak or singleStep; while it is set,
   * updateCursor shows the default cursor.
   */
  protected boolean paused;
  protected boolean boost;
  /**
   * Current over-drive choice, first from the options and then from the value that setSpeed
   * returns.
   */
  protected int doubler;
  /**
   * True while debug item 0 or 1 is checked; when both are turned off, paused is cleared as well.
   */
  protected boolean tracing;

  // カートリッジイメージファイル
  protected File crtFiles[];
  // スクリーンショット ディレクトリ
  private File screenShotDir;
  /**
   * Index use: 0 key map, 1 touch panel map, 2 type-in text, 3 key map supplied by the tape
   * through SetMap, 4 panel map supplied by the tape. While 3 or 4 is set it replaces 0 or 1, and
   * its menu label gets a leading "* ".
   */
  public File[] keyFiles;
  /**
   * Parallel to lockItems and indexed by the number in a "LOCK:" command; the virtual keyboard
   * receives it through setKeyStates.
   */
  protected boolean keyLocks[];
  protected boolean r2kLocked;
  // 仮想キーボード
  private KeyboardPanel virtualKeyboard;
  // 仮想キーボードダイアログ
  private KeyboardDialog keyboardWindow;

  /**
   * Index into the parallel keyboardImages and keyboardColors arrays; "VKEY=" commands change it.
   */
  public int keyboardIndex;
  public String keyboardImages[];
  public int keyboardColors[];

  // テープファイル(0は読み込み用/1は書き込み用)
  private File tapeFiles[];

  private File printerFile;

  /**
   * Command prefixes for slot settings on channels 0, 1 and 2; busKey and printerKey pick the
   * board itself. With a bus prefix of "BUS", the constructor produces "BUS=" and "BUS.slot:".
   */
  protected String sysSlotPrefix;
  protected String busKey;
  protected String busSlotPrefix;
  private String printerKey;
  protected String printerSlotPrefix;

  protected File dumpDir;

  /**
   * Tracer configuration last opened; the DBG command reopens it when no tracer file is active.
   */
  private File tracerConfigFile;
  // モニターダイアログ
  private MonitorDialog monitorWindow;
  // デバッガダイアログ
  private TracerDialog tracerWindow;

  // ▼ 属性フラグ
  private boolean attributeConsole;
  // ▼ デバッグ用フラグ
  private String cpu1Attributes[];
  private String cpu2Attributes[];
  /**
   * Set from debug item 3; while true, every key press and release is logged.
   */
  private boolean debug;
  // メニュー色設定 Foreground / Background
  private Color foregroundColor;
  /**
   * Optional menu colors; a null color leaves the look-and-feel default. Both must be set before
   * initMenus, because addMenuItem and addCheckMenuItem read them.
   */
  private Color backgroundColor;
  // ▼ メインメニューアイテム
  private JMenuItem resetItem;
  private JCheckBoxMenuItem clearRamItem;
  private JCheckBoxMenuItem boostItem;
  private ButtonGroup doublerGroup;
  private ButtonGroup smoothGroup;
  protected JCheckBoxMenuItem spareItems[];
  private JMenuItem crtSingleItem;
  private JCheckBoxMenuItem crtItems[]; // 0:CRT-1 1:CRT-2

  private JCheckBoxMenuItem cursorItem;

  public JMenuItem keyMapItem;
  public JCheckBoxMenuItem lockItems[];
  public JCheckBoxMenuItem r2kItem;
  public JCheckBoxMenuItem vkeyItem;
  public JCheckBoxMenuItem touchPanelItem;
  public ButtonGroup vkeyGroup;
  public ButtonGroup typerGroup;
  public JCheckBoxMenuItem blasterItem;
  public ButtonGroup blasterGroup;
  private JCheckBoxMenuItem playerItem;
  private JMenu searchMenu;
  private JMenuItem[] searchItems;
  private JCheckBoxMenuItem pauseItem;
  public JCheckBoxMenuItem recorderItem;
  public JCheckBoxMenuItem printerItem;
  // ▼ スロットメニューアイテム
  private ButtonGroup[] boardGroups;
  /**
   * Indexed first by channel (0 system, 1 bus, 2 printer) and then by slot; selectBoard refreshes
   * labels and choices from these after a board change.
   */
  private JMenu[][] slotMenus;
  private ButtonGroup[][] slotGroups;
  // ▼ デバッグメニューアイテム
  private JCheckBoxMenuItem[] debugItems;
  private JCheckBoxMenuItem tracerItem;
  private JCheckBoxMenuItem tracerGuiItem;
  private JCheckBoxMenuItem monitorItem;
  private JCheckBoxMenuItem attributeItem;

  // ▼ ディスプレイパネル

  protected JPanel displayPanel;

  // ▼ フルスクリーン
  private GraphicsDevice fullScreenDevice;
  private DisplayMode windowedMode;
  private DisplayMode fullScreenMode;
  /**
   * Scale used in full screen: the base scale from the options, rounded down to a multiple of 25.
   */
  private int fullScreenScale;
  private Insets fullScreenInsets;
  private boolean fullScreen;
  /**
   * While true, toggleFullScreen does nothing; it is set whenever no usable full-screen mode was
   * found.
   */
  private boolean modeUnsupported;
  // ▼ その他
  private boolean layoutLocked;
  public boolean resizable;
  /**
   * Element 0 is the current scale in percent; elements 1 to 4 are the top, left, bottom and right
   * margins at 100 percent, which getMargins scales.
   */
  public int[] scaleSettings;
  private Insets margins;
  // GridBag パラメータ

  public GridBagLayout layout;
  public GridBagConstraints constraints;
  /**
   * コンテンツペインの付属コンポーネント幅
   */
  public int extraWidth;
  /**
   * コンテンツペインの付属コンポーネント高さ
   */
  public int extraHeight;
  /**
   * Unscaled display size in pixels; validate divides by it and fitWindow multiplies it by the
   * scale percentage.
   */
  public int displayWidth;
  public int displayHeight;

  // タッチパネルイメージ表示用カーソル

  private Cursor[] cursors;
  /**
   * cursorFlags holds CF_SHOW and CF_IMAGE; cursorMask decides which flags make the pointer
   * visible, and cursorDefault is the mask restored when the Cursor command hides it.
   */
  private int cursorFlags;
  private int cursorMask;
  private int cursorDefault;

  // 【メインメニューキーイベント用】
  private KeyStroke[] menuKeyStrokes;

  // タッチパネルイメージファイル
  private File imageFile;
  /**
   * imageFile remembers where cachedImage came from, so loadTouchImage reloads the picture only
   * when the path changes.
   */
  private Image cachedImage;

  // 【旧Java用】
  private boolean legacyKeys;

  private ForwardingMenuBar menuBar;

  // メインアプリのメニュー有効・無効フラグ
  private boolean menuVisible = true;

  // アクションイベント処理前の最終処理時刻
  private long lastActionTime = System.currentTimeMillis();
  // アクションイベント直後の処理時間

  private long currentTime;
  // ▼ シャットダウンフック

  private ShutdownHook shutdownHook;

  /**
   * @param opts オプション
   */
  public EmulatorFrame(OptionsParser opts)    {
    // The byte argument only selects the private constructor, which does all the work.
    this(opts, (byte) 0);    }

  private EmulatorFrame(OptionsParser opts, byte flag)  {
    // Binds the frame to the default screen, which is also the device later used for full screen.
    super(GraphicsEnvironment.getLocalGraphicsEnvironment().
          getDefaultScreenDevice().getDefaultConfiguration());

    // Usable screen area, kept for centring the frame and for fitting scaled windows.
    Rectangle bounds = GraphicsEnvironment.getLocalGraphicsEnvironment(). getMaximumWindowBounds();

    this.screenWidth = bounds.width;
    this.screenHeight = bounds.height;

    // Family

    this.session = null;

    // No shown code changes id, so the placement and full-screen branches below always take their
    // -1 path.
    this.id = -1;


    ActionItems.setLookAndFeel(this, opts.lookAndFeel);

    // Debug Flag

    this.cpu1Attributes = opts.cpu1Attributes;
    this.cpu2Attributes = opts.cpu2Attributes;

    // System Prefix

    this.sysSlotPrefix = "SYS.slot:";

    this.busKey = (opts.busPrefix + "=");
    this.busSlotPrefix = (opts.busPrefix + ".slot:");

    this.printerKey = (opts.printerPrefix + "=");
    this.printerSlotPrefix = (opts.printerPrefix + ".slot:");

    // Emulator Status

    this.powerOn = opts.powerOn;

    this.paused = false;
    this.boost = false;
    this.doubler = opts.doublerSetting.current;

    // Components

    this.machine = createMachine(opts);
    // The machine has to exist from this point on: every later step, starting with the console
    // attributes here, goes through it.
    if (opts.escapeEnabled) { setConsoleAttribute(opts.escapeEnabled);      }
    IntChoice keyboardChoice = createKeyboardChoice(opts);

    // A fixed-size machine gets a frame that cannot be resized further down.
    boolean mountMonitorMenu = isFixedSize(opts);

        // File Status

        crtFiles = opts.crtFiles;

        keyFiles = opts.keyFiles;
        tapeFiles = opts.cmtFiles;

        printerFile = opts.printFile;

        screenShotDir = opts.pngDir;
        dumpDir = opts.dumpDir;
        tracerConfigFile = opts.debugFile;

        // ▼ テープファイル処理

        if (tapeFiles != null && !tapeFiles[1].isFile()) { Log.fallbackFile(tapeFiles[1]).mkdirs();        }
        // プリンタファイル処理

        if (printerFile != null && !printerFile.isFile()) { Log.fallbackFile(printerFile).mkdirs();        }
        // スクリーンショットファイル処理

        if (displayPanel != null) { screenShotDir.mkdirs();        }

        // If the recorder or paper target is not an existing file, the directories for its
        // Log.fallbackFile are created first. Recorder, typer, panel and paper files are each
        // replaced by the File the machine returns when opening them.
        if (tapeFiles != null && tapeFiles[1].isFile()) { tapeFiles[1] = machine.openRecorderFile(tapeFiles[1]);        }

        // タイプイン文字列ファイル設定

        if (opts.typerSetting != null && keyFiles[2].isFile()) { keyFiles[2] = machine.openTyperFile(keyFiles[2]);        }

        // The panel map is opened before updateTouchImage runs, because both the picture and
        // CF_IMAGE depend on touchPanelName.
        if (keyFiles[1].isFile()) { keyFiles[1] = machine.openKeymap(1, keyFiles[1]);        }
        // Printer

        if (printerFile != null && printerFile.isFile()) { printerFile = machine.openPaperFile(printerFile);        }
        // Debugger Configuration

        if (tracerConfigFile.isFile()) { machine.openTracerFile(tracerConfigFile);        }

        // Works only when a display panel exists; it shows or removes the panel picture and sets
        // CF_IMAGE to match.
        updateTouchImage();

        // Others

        if (opts.mountMenuFg >= 0) { foregroundColor = new Color(opts.mountMenuFg);        }
        // A negative color option leaves that color null.
        if (opts.mountMenuBg >= 0) { backgroundColor = new Color(opts.mountMenuBg);        }
        // ▼ メインメニューバー ▼

        this.menuBar = new ForwardingMenuBar(this);

        // initMenus builds the menu items; loadTape just below fills in the playerItem and
        // searchMenu created there.
        initMenus(this.menuBar, opts, keyboardChoice);

        // ▼ ポスト メインメニューバー処理

        if (tapeFiles != null && tapeFiles[0].isFile()) { loadTape(tapeFiles[0]);        }

        // ▼ フルスクリーン処理

        initFullScreen(opts);

        // 画面サイズを更新

        updateDisplay();

        // KEYBOARD INPUT

        enableInputMethods(false);

        // Key events reach this frame's keyPressed and keyReleased.
        addKeyListener(this);

        // legacyKeys was set just above by initFullScreen.
        if (legacyKeys) {
          FocusManager.disableSwingFocusManager();
        }
        else { setFocusTraversalKeysEnabled(false);        }
        // ▼ メニューとイベントリスナの設定

        setJMenuBar(this.menuBar);

        // ▼ バッファリング設定

        updateBuffering();
        // フレーム・サイズ設定

        setResizable(!mountMonitorMenu);

        // pack gives the frame its preferred size, and the location below is computed from that
        // size.
        pack();

        Dimension frameSize = getPreferredSize();

        // Example with a usable area of 1920x1040 and a 800x600 frame: x = 560 and y = 146, so the
        // frame sits a third of the way down.
        if (this.id == -1) {
            setLocation((this.screenWidth - frameSize.width) / 2, (this.screenHeight - frameSize.height) / 3);        }
        else {

            setLocation((this.screenWidth - frameSize.width) / 2, this.screenHeight / 2 + frameSize.height * (this.id - 1));        }

        // Lets the content pane accept file drops, which drop handles.
        new DropTarget(getContentPane(), this);

        // ▼ ツールチップ設定

        ToolTipManager toolTips = ToolTipManager.sharedInstance();

        // Delays in milliseconds, set on the shared tooltip manager, so they apply to every
        // tooltip in the application.
        toolTips.setInitialDelay(250);
        toolTips.setReshowDelay(2500);
        toolTips.setDismissDelay(5000);

        // Full screen starts only after the frame is packed and placed; toggleFullScreen returns
        // at once if initFullScreen marked the mode unsupported.
        if (opts.fullScreen && this.id == -1) {
          toggleFullScreen();
        }

        // ▼ 終了フック設定

        this.shutdownHook = new ShutdownHook(this);

        // The hook is registered last; exitProgram removes it on a normal exit.
        Runtime.getRuntime().addShutdownHook(this.shutdownHook);    }

  protected abstract MachineThread createMachine(OptionsParser options);

  protected abstract boolean isFixedSize(OptionsParser options);

  protected abstract IntChoice createKeyboardChoice(OptionsParser options);

  /**
   * Scales each base margin by scaleSettings[0]; at 150 percent a top margin of 8 becomes 12.
   * After the first call the same Insets object is updated in place, so constraints that hold it
   * see the new values.
   */
  public final Insets getMargins()
  {
    int ratio = this.scaleSettings[0];
    if (margins == null)    {
      margins = new Insets(scaleSettings[1] * ratio / 100,
          scaleSettings[2] * ratio / 100,
          scaleSettings[3] * ratio / 100,
          scaleSettings[4] * ratio / 100);
    }  else {
      margins.top = (scaleSettings[1] * ratio / 100);
      margins.left = (scaleSettings[2] * ratio / 100);
      margins.bottom = (scaleSettings[3] * ratio / 100);
      margins.right = (scaleSettings[4] * ratio / 100);
    }
    return margins;
  }

  /**
   * The menu bar is shown only outside full screen and while the Menu command has not hidden it.
   * Full screen turns Swing double buffering off; window mode turns it on globally but off on the
   * root pane and the content pane.
   */
  private void updateBuffering()  {
    this.menuBar.setVisible(!this.fullScreen && this.menuVisible);
    // ▼ フルスクリーンの場合

    if (this.fullScreen)    {
      RepaintManager.currentManager(this).setDoubleBufferingEnabled(false);    }
    // ▼ Non Full Screen

    else {
      RepaintManager.currentManager(this).setDoubleBufferingEnabled(true);

      this.getRootPane().setDoubleBuffered(false);
      ((JComponent) this.getContentPane()).setDoubleBuffered(false);
    }
  }

  /**
   * Does nothing in full screen, where the display mode fixes the window size.
   */
  public final void repack()
  {
    if (this.fullScreen)    {
      return;

    }    pack();
  }

  /**
   * Resizes the window for a requested scale percentage; the scale itself comes later from
   * validate, which derives it from the new size. Does nothing in full screen or when the frame is
   * not resizable.
   */
  private void fitWindow(int ratio)
  {
    if (this.fullScreen || !this.resizable)
    {
      return;
    }

    // Idles the machine before the size changes; actionPerformed resumes it afterwards.
    this.machine.awaitIdle();

    Dimension predefined = getPreferredSize();


    Dimension actual = getSize();

    // A request to shrink a window that was resized away from its preferred size starts from the
    // current scale instead of going lower.
    if (ratio < this.scaleSettings[0] && !actual.equals(predefined)) {
      ratio = this.scaleSettings[0];    }

    // Space outside the display: the preferred size minus the scaled attached components and the
    // margins.
    int extraWidth = predefined.width - this.extraWidth * this.scaleSettings[0] / 100 - this.margins.left - this.margins.right;

    int extraHeight = predefined.height - this.extraHeight * this.scaleSettings[0] / 100 - this.margins.top - this.margins.bottom;

    int windowWidth, windowHeight;
    // Example: a display 640 wide with 40 pixels of other width on a 1920-pixel screen. At 300 the
    // width is 1960, too wide, so 275 gives 1800 and the loop stops. Heights are checked the same
    // way, and the loop also stops once the ratio reaches 100.
    if (ratio > 100)    {
      // 画面に収まるまで 25% ずつ縮小
      do    {
        windowWidth = this.displayWidth * ratio / 100 + extraWidth;
        windowHeight = this.displayHeight * ratio / 100 + extraHeight;
        if (ratio <= 100 || windowWidth <= this.screenWidth && windowHeight <= this.screenHeight) {
          break;
        }
        ratio -= 25;
      }      while (true);
    }    else {

      // Any request at or below 100 becomes exactly 100 percent.
      ratio = 100;
      windowWidth = this.displayWidth + extraWidth;
      windowHeight = this.displayHeight + extraHeight;    }

    // Nothing to do when the scale is unchanged and the window already has its preferred size.
    if (ratio == this.scaleSettings[0] && actual.equals(predefined)) {
      return;    }

    setSize(new Dimension(windowWidth, windowHeight));
  }

  /**
   * Without a display panel, full screen stays unsupported, but legacyKeys is still probed.
   */
  private void initFullScreen(OptionsParser opts)
  {
    if (this.displayPanel == null)
    {
      this.modeUnsupported = true;
      this.legacyKeys = false;
      try {
        // Calls a method that older runtimes lack; a NoSuchMethodError here switches key handling
        // to raw key codes.
        MouseEvent.getMouseModifiersText(8);      }
      catch (NoSuchMethodError err) {
        this.legacyKeys = true;      }
      return;
    }

    int baseScale = opts.screenBounds[0];

    int width = opts.screenBounds[1];
    int height = opts.screenBounds[2];
    if (baseScale > 0)
    {
      // Example: a base scale of 130 becomes 125, which gives a default mode of 800x500; any scale
      // under 100 becomes 100, which gives 640x400.
      baseScale = baseScale < 100 ? 100 : baseScale / 25 * 25;
      if (width == 0) {
        width = 640 * baseScale / 100;      }
      if (height == 0) {
        height = 400 * baseScale / 100;      }
    }

    this.modeUnsupported = true;
    this.legacyKeys = false;
    try
    {
      this.fullScreenDevice = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();

      // The current depth is used unless bounds element 3 gives one; element 4 is the refresh
      // rate.
      int depth = this.fullScreenDevice.getDisplayMode().getBitDepth();
      if (opts.screenBounds[3] != 0) { depth = opts.screenBounds[3];      }
      this.fullScreenMode = new DisplayMode(width, height, depth, opts.screenBounds[4]);

      // The mode counts as supported only when the device lists a mode equal to it in size, depth
      // and refresh rate.
      if (this.fullScreenDevice.isFullScreenSupported())    {
        DisplayMode[] dms = this.fullScreenDevice.getDisplayModes();
        int idx;
        // ▼ 対応ディスプレイモードを検索
        for (idx = 0; idx < dms.length; idx++) {
          if (dms[idx].equals(this.fullScreenMode)) {
            this.modeUnsupported = false;
            break;
          }
        }

        // For an unsupported mode, logs a warning and then every mode the device offers;
        // fullScreenScale and fullScreenInsets stay unset.
        if (this.modeUnsupported)    {
          Log.warn("FullScreen", "Not Supported Mode (" +

              describeMode(this.fullScreenMode, baseScale) + ")");
                    // ▼ ターミナルへ一覧表示
          for (idx = 0; idx < dms.length; idx++) {
            Log.println(describeMode(dms[idx], -1));
          }
          return;
        }

        this.fullScreenScale = baseScale;
        this.fullScreenInsets = new Insets(0, 0, 0, 0);

        Log.info("FullScreen", describeMode(this.fullScreenMode, baseScale));      }
      else {
        Log.warn("FullScreen", "Not Supported");

      }    }
    catch (NoSuchMethodError err)
    {
      // A NoSuchMethodError from the full-screen calls also switches key handling to raw key
      // codes.
      Log.warn("FullScreen", "Not Supported (Java : " + System.getProperty("java.vm.version") + ")");

      this.legacyKeys = true;
    }  }

  /**
   * Example: 800x500 at 125 percent, 32 bits and 60 Hz gives "800x500<125%>", a tab, "32bit", a
   * tab and "60Hz". A magnify below 100, such as the -1 used for the listing, leaves out the
   * percent part.
   */
  private static String describeMode(DisplayMode dm, int magnify) {
    return dm.getWidth() + "x" + dm.getHeight() + (magnify < 100 ? "\t" : ("<" + magnify + "%>\t")) + dm.getBitDepth() + "bit\t" + dm.getRefreshRate() + "Hz";  }

  /**
   * Switches between window and full screen. It refuses while the virtual keyboard, monitor or
   * tracer window is visible; hidden ones are disposed and nulled, so they are created again when
   * next used.
   */
  private void toggleFullScreen()  {
    if (this.modeUnsupported) {
      return;    }

    this.machine.awaitIdle();

    if (this.keyboardWindow != null) {
      if (this.keyboardWindow.isVisible()) {
        Log.warn(null, "reject");
        return;      }

      hideKeyboard();
      this.keyboardWindow.dispose();
      this.keyboardWindow = null;    }

    if (this.monitorWindow != null) {
      if (this.monitorWindow.isVisible()) {
        Log.warn(null, "reject");
        return;      }

      this.monitorWindow.setVisible(false);

      this.monitorWindow.dispose();
      this.monitorWindow = null;    }

    if (this.tracerWindow != null) {
      if (this.tracerWindow.isVisible()) {
        Log.warn(null, "reject");
        return;      }

      this.tracerWindow.setVisible(false);

      this.tracerWindow.dispose();
      this.tracerWindow = null;    }

    // The frame is hidden and, below, removeNotify is called, because setUndecorated may be called
    // only on a frame that is not displayable.
    setVisible(false);

    this.menuBar.setVisible(false);

    if (this.fullScreen)    {
      leaveFullScreen(true);    }

    else {
      // Sets layoutLocked so validate does not turn the full-screen scale and zero insets into a
      // new window scale; leaveFullScreen clears it.
      this.layoutLocked = true;

      setScale(this.fullScreenScale);
      this.constraints.insets = this.fullScreenInsets;
      this.layout.setConstraints(this.displayPanel, this.constraints);

      // Saved so that leaveFullScreen can restore it.
      this.windowedMode = this.fullScreenDevice.getDisplayMode();

      if (isDisplayable()) {
        removeNotify();      }
      // ▼ フルスクリーン表示

      setUndecorated(true);
      this.fullScreenDevice.setFullScreenWindow(this);

      // If the display mode cannot be changed, the switch is undone without restoring a mode, and
      // full screen is marked unsupported for later toggles.
      if (this.fullScreenDevice.isDisplayChangeSupported())      {
        this.fullScreenDevice.setDisplayMode(this.fullScreenMode);

        this.fullScreen = true;
      }
      else {
        Log.warn(null, "setDisplayMode() Not Supported");

        leaveFullScreen(false);

        this.modeUnsupported = true;
      }
    }
           // Applies menu bar visibility and double buffering for the new state before the frame
           // is shown again.
           this.updateBuffering();

    setVisible(true);  }

  protected abstract void setScale(int ratio);

  /**
   * Restores the window scale, the margins and the window decorations, plus the saved display mode
   * when changeMode is true. The caller hides the frame first.
   */
  private void leaveFullScreen(boolean changeMode)
  {
    setScale(this.scaleSettings[0]);
    this.constraints.insets = this.margins;
    this.layout.setConstraints(this.displayPanel, this.constraints);

    if (changeMode) {
      this.fullScreenDevice.setDisplayMode(this.windowedMode);    }

    this.fullScreenDevice.setFullScreenWindow(null);

    if (isDisplayable()) {
      removeNotify();    }

    setUndecorated(false);

    this.fullScreen = false;

    this.layoutLocked = false;  }

  protected abstract void updateDisplay();

  protected abstract void initMenus(ForwardingMenuBar bar, OptionsParser options, IntChoice keyboardChoice);

  /**
   * @param label menu label          メニュー項目ラベル
   * @param command ActionCommand     アクションコマンド文字列
   * @param text initial text of the added item
   * @return the generated menu item
   */
  public JMenuItem addMenuItem(JMenu menu, String label, String command, String text)  {
    // Each call adds two entries: an ActionItems item with the label and command, then a plain
    // item that also sends command to this frame and shows text, such as a file name. Both get the
    // background color; only the second gets the foreground color.
    JMenuItem mi = ActionItems.addItem(this, menu, label, command, null);
    JMenuItem item = new JMenuItem();
    item.setActionCommand(command);
    item.addActionListener(this);

    if (this.foregroundColor != null) {
      item.setForeground(this.foregroundColor);    }

    if (this.backgroundColor != null) {
      mi.setBackground(this.backgroundColor);
      item.setBackground(this.backgroundColor);    }

    menu.add(item);

    item.setText(text);
    return item;  }

  /**
   * The label item uses accel as its command and the check item uses key, so they do different
   * things: in addCrtItems, "+CRT:2" opens a file while "CRT=2" selects the palette. A null text
   * leaves the check item disabled.
   */
  public JCheckBoxMenuItem addCheckMenuItem(JMenu menu, String label, String accel, String text, String key)  {
    JMenuItem mi = ActionItems.addItem(this, menu, label, accel, null);
    JCheckBoxMenuItem item = new JCheckBoxMenuItem();
    item.setActionCommand(key);
    item.addActionListener(this);

    if (this.foregroundColor != null) {
      item.setForeground(this.foregroundColor);    }

    if (this.backgroundColor != null) {
      mi.setBackground(this.backgroundColor);
      item.setBackground(this.backgroundColor);    }

    menu.add(item);

    setItemLabel(item, text);

    return item;  }

  /**
   * boardGroups holds one radio group for each channel from 0 to 2; selectBoard ignores a channel
   * that has none.
   */
  protected final void addBoardGroup(JMenu menu, int slot, String prefix, IntChoice choice)  {
    if (this.boardGroups == null) {
      this.boardGroups = new ButtonGroup[3];    }

    this.boardGroups[slot] = ActionItems.addRadioGroup(this, menu, choice, prefix);  }

  /**
   * Builds one submenu per labelled system slot from slotSettings[0][0]; an unlabelled slot gets
   * no menu and a null group. choice is moved to each slot's setting first so its radio group
   * starts there. Slot index 1 with prefix "SYS.slot:" gives commands that start with
   * "SYS.slot:2=".
   */
  protected final void addSystemSlotMenus(JMenu target, String prefix, int[][][] slotSettings, IntChoice choice)  {
    if (this.slotMenus == null)    {
      this.slotMenus = new JMenu[3][];

      this.slotGroups = new ButtonGroup[3][];    }

    int[] settings = slotSettings[0][0];
    ButtonGroup[] groups = this.slotGroups[0] = new ButtonGroup[settings.length];
                // ▼ グループ内のボタンを追加してメニューに取り付け

    for (int i = 0; i < settings.length; i++) {
      String slotName = this.machine.slotLabel(0, i);      if (slotName != null)      {
        JMenu item = new JMenu(slotName);

        choice.select(settings[i]);

        groups[i] = ActionItems.addRadioGroup(this, item, choice, prefix + (i + 1) + "=");
        target.add(item);      }
    }  }

  /**
   * Like addSystemSlotMenus, but for any channel, and every slot gets a submenu. Unlabelled slots
   * are disabled and, except slot 0, hidden; selectBoard applies the same rule when it refreshes
   * them.
   */
  protected final void addSlotMenus(JMenu parent, int channel, String prefix, int slot, int[][][] slotSettings, IntChoice choice)  {
    if (this.slotMenus == null)    {
      this.slotMenus = new JMenu[3][];

      this.slotGroups = new ButtonGroup[3][];    }

    int[] settings = slotSettings[channel][slot];

    JMenu[] items = this.slotMenus[channel] = new JMenu[settings.length];

    ButtonGroup[] groups = this.slotGroups[channel] = new ButtonGroup[settings.length];
        // ▼ グループ内のボタンを追加してメニューに取り付け
    for (int i = 0; i < settings.length; i++) {
      String name = this.machine.slotLabel(channel, i);

      items[i] = new JMenu(machine.channelText(channel, name));

      items[i].setEnabled(name != null);
      items[i].setVisible((i == 0) || (name != null));
      choice.select(settings[i]);
      groups[i] = ActionItems.addRadioGroup(this, items[i], choice, prefix + (i + 1) + "=");

      parent.add(items[i]);    }  }

  /**
   * The item reads "POWER ON" until the machine is powered, and reset then changes it to "RESET".
   */
  protected final void addResetItems(JMenu menu, boolean autoClear)  {
    this.resetItem = ActionItems.addItem(this, menu, this.powerOn ? "RESET" : "POWER ON", "RESET", Color.red);

    this.clearRamItem = ActionItems.addCheckItem(this, menu, "Clear RAM", "RESET.clear", autoClear);  }

  /**
   * The smooth submenu is optional; when addSmooth is false, smoothGroup stays null.
   */
  protected final void addBoostItems(JMenu menu, OptionsParser opts, boolean addSmooth)
  {
    this.boostItem = ActionItems.addCheckItem(this, menu, "Boost", "Boost", this.boost);

    JMenu subMenu = new JMenu("Over Drive");
    this.doublerGroup = ActionItems.addRadioGroup(this, subMenu, opts.doublerSetting, "Doubler=");
    menu.add(subMenu);

    if (addSmooth) {
      subMenu = new JMenu("Smooth Patch");
      this.smoothGroup = ActionItems.addRadioGroup(this, subMenu, opts.smoothSetting, "Smooth=");
      menu.add(subMenu);    }
  }

  protected final void addCrtSingleItem(JMenu menu, String text)  {
    this.crtSingleItem = addMenuItem(menu, text, "+CRT:1", this.crtFiles[0].getName());  }

  /**
   * crtItems[1] is added first, so CRT-2 appears above the separator.
   */
  protected final void addCrtItems(JMenu menu, String labels[])  {
    this.crtItems = new JCheckBoxMenuItem[2];

    this.crtItems[1] = addCheckMenuItem(menu, labels[1], "+CRT:2", this.crtFiles[1].getName(), "CRT=2");

    menu.addSeparator();

    this.crtItems[0] = addCheckMenuItem(menu, labels[0], "+CRT:1", this.crtFiles[0].getName(), "CRT=1");

    // setItemLabel checked CRT-1 when it got a file name; it starts unchecked, and
    // updateCrtSelection sets the checks later.
    this.crtItems[0].setSelected(false);  }

  /**
   * Returns false and adds nothing when no tape files were configured. playerItem then stays null,
   * which turns off the CMT and SetMap commands and the tape case in drop.
   */
  protected final boolean addPlayerMenu(JMenu menu)  {
    if (this.tapeFiles == null) {
      return false;    }
    this.playerItem = addCheckMenuItem(menu, "Player...", "+CMT:1", this.machine.tapeFileName(false), "CMT:1");

    this.searchMenu = new JMenu("Search");
    // Creates eight hidden search items with commands "CMT:1=1" to "CMT:1=8"; loadTape adds more
    // when a tape has more titles.
    this.searchItems = new JMenuItem[8];
    Font font;
        for (int i = 0; i < this.searchItems.length; i++){
          this.searchItems[i] = ActionItems.addItem(this, this.searchMenu, "", "CMT:1=" + (i + 1), null);
          font = this.searchItems[i].getFont();
          Font searchFont = new Font("Monospaced", Font.PLAIN, font.getSize());

          this.searchItems[i].setFont(searchFont);
          this.searchItems[i].setVisible(false);
        }

    this.searchMenu.setVisible(false);

    menu.add(this.searchMenu);

    this.pauseItem = ActionItems.addCheckItem(this, menu, "Pause Mode", "CMT:1.pause", false);
    return true;
  }

  /**
   * The cursor item exists only when there is a display panel. The Debug:5, 6 and 7 commands added
   * below are handled by handleDebugCommand.
   */
  protected final void addDebugMenu(JMenu menu, OptionsParser opts)
  {
    if (this.displayPanel != null)    {
      this.cursorItem = ActionItems.addCheckItem(this, menu, "Show Cursor", "Cursor", opts.showCursor);

      menu.addSeparator();
    }
    this.debugItems = ActionItems.addCheckItems(this, menu, opts.debugSetting, "DEBUG:");

    menu.addSeparator();

    this.tracerItem = addCheckMenuItem(menu, "Tracer Config...", "+DBG", this.machine.tracerFileName(), "DBG");

    menu.addSeparator();

    ActionItems.addItem(this, menu, "Dump RAM", "Debug:1", null);
    ActionItems.addItem(this, menu, "Show Memory Map", "Debug:2", null);

    this.attributeItem = ActionItems.addCheckItem(this, menu, "Attribute (console)", "Debug:5", opts.escapeEnabled);

    this.monitorItem = ActionItems.addCheckItem(this, menu, "Monitor GUI", "Debug:6", false);
    this.tracerGuiItem = ActionItems.addCheckItem(this, menu, "Tracer GUI", "Debug:7", false);
  }

  /**
   * Reads options.commandFile, one tab-separated line per binding: a command, a key code and a
   * modifier mask, with "//" starting a comment. A complete line registers the command on target
   * for that key stroke, so pressing the key sends the command to actionPerformed. Afterwards it
   * collects every bound stroke into menuKeyStrokes.
   */
  protected final void bindKeyMap(JComponent target, OptionsParser options, IntChoice vkeyChoice, IntChoice debugStepChoice) {
    BufferedReader reader = null;
    String token1, token2;
    int keyCode;
    try  {
      String charset = Log.detectEncoding(options.commandFile);
      reader = new BufferedReader(new InputStreamReader(new FileInputStream(options.commandFile), charset));
      String line;
      StringTokenizer tokenizer;      String command;
      while ((line = reader.readLine()) != null)      {
        if (line.length() == 0) {          continue;
        }        tokenizer = new StringTokenizer(line, "\t");        if (!tokenizer.hasMoreTokens())
        {
          continue;
        }        command = tokenizer.nextToken();        if (command.startsWith("//"))        {
          continue;
        }
        // 設定として処理された行はキー割り当てしない
        boolean isSetting = (command
          .startsWith("Doubler=") ? options.doublerSetting
          .isInvalidText(command) : command.startsWith("LOCK:") ?
          (options.lockSetting == null) || options.lockSetting.isInvalidValue(command) : command.startsWith("Typer=") ?
          (options.typerSetting == null) || options.typerSetting.isInvalidText(command) : command.startsWith("Blaster=") ?
          (options.blasterSetting == null) || options.blasterSetting.isInvalidText(command) : command.startsWith("VKEY=") ?
          vkeyChoice.isInvalidText(command) : command
          .startsWith(sysSlotPrefix) ? isSlotOutOfRange(0, command) : command
          .startsWith(busSlotPrefix) ? isSlotOutOfRange(1, command) : command
          .startsWith(printerSlotPrefix) ? isSlotOutOfRange(2, command) : command
          .startsWith(busKey) ? options.busSetting.isInvalidText(command) : command
          .startsWith(printerKey) ? options.printerSetting.isInvalidText(command) : command.startsWith("DEBUG:") ?
          options.debugSetting.isInvalidValue(command) : command
          .startsWith("DEBUG.step=") ? debugStepChoice
          .isInvalidText(command) : handleConfigCommand(options, command));
        // For each known prefix its own check decides, and a true result skips the line without
        // binding it; for example, a "SYS.slot:" command whose slot is out of range is skipped.
        // Commands with no known prefix go to handleConfigCommand, whose true result skips them
        // too.
        if (isSetting)
        {
          continue;
        }        token1 = command;        if ((tokenizer.hasMoreTokens()) &&
          (!(token2 = tokenizer.nextToken()).startsWith("//"))) {
          // Example: "Boost", tab, "114", tab, "0" binds key code 114 with no modifiers to the
          // Boost command. A line with a key code but no modifier field binds nothing. A field
          // that is not a number stops reading the rest of the file through the
          // NumberFormatException handler.
          keyCode = Integer.parseInt(token2);
          if ((tokenizer.hasMoreTokens()) &&
            (!(token2 = tokenizer.nextToken()).startsWith("//"))) {
            target
              .registerKeyboardAction(this, token1, KeyStroke.getKeyStroke(keyCode,
                Integer.parseInt(token2)), JComponent.WHEN_IN_FOCUSED_WINDOW);
          }

        }      }
    }    catch (IOException err) {
      Log.error(null, err);    }    catch (NumberFormatException err)
    {
      Log.error(null, err);
    }
    finally    {
      if (reader != null)      {
        try {
          reader.close();
        }        catch (IOException err)        {
          Log.error(null, err);
        }
      }    }

    // Gathers the strokes registered on target and on the menu bar, plus Alt with each menu's
    // mnemonic. Menu-bar entries that are not JMenus, for which getMenu returns null, are counted
    // in optionIndex and left out. Example: 3 plus 2 strokes and 5 entries, one of them not a
    // menu, make an array of 9.
    KeyStroke[] keyStrokes1 = target.getRegisteredKeyStrokes();
    int count1 = keyStrokes1 == null ? 0 : keyStrokes1.length;

    KeyStroke[] keyStrokes2 = this.menuBar.getRegisteredKeyStrokes();
    int count2 = keyStrokes2 == null ? 0 : keyStrokes2.length;

    int mCount = this.menuBar.getMenuCount();    int optionIndex = 0;

    for (int i = 0;      i < mCount; i++)
    {
      if (this.menuBar.getMenu(i) == null)
      {
        optionIndex++;
      }    }    KeyStroke[] keyStrokes = new KeyStroke[count1 + count2 + mCount - optionIndex];

    if (keyStrokes1 != null)
    {
      for (int i = 0;            i < count1; i++) { keyStrokes[i] = keyStrokes1[i];
      }
    }    if (keyStrokes2 != null)
    {
      for (int i = 0;            i < count2; i++) { keyStrokes[(i + count1)] = keyStrokes2[i];
      }
    }    int i = 0;
    // i counts only real menus, so the mnemonic strokes fill the end of the array without gaps.
    for (int j = 0;          j < mCount; j++)   {
      if (this.menuBar.getMenu(j) != null) {
        keyStrokes[(count1 + count2 + i)] = KeyStroke.getKeyStroke(this.menuBar
          .getMenu(j).getMnemonic(), InputEvent.ALT_MASK);

        i++;      }
    }
    this.menuKeyStrokes = keyStrokes;
  }

  protected abstract boolean handleConfigCommand(OptionsParser options, String command);

  /**
   * スロット番号が範囲外なら true を返す。
   */
  private boolean isSlotOutOfRange(int device, String command) {    int n = Log.parseIndex(command);
    // Slot numbers are 1-based. Any n from 1 to the number of groups for that device is in range,
    // and everything is out of range until the slot groups exist.
    if ((this.slotGroups != null) && (n > 0) && (n <= this.slotGroups[device].length)) {
      return false;
    }    return true;
  }

  protected abstract boolean handleExtraCommand(String command);

  /**
   * Handles the file selection commands starting with '+'.
   * Returns {@code true} if the command was not handled.
   */
  public boolean handleMenuCommand(String cmd)  {    int n;
    File file = null;
    // Every branch opens a file dialog. Cancelling returns null and changes nothing, but the
    // command still counts as handled.
    if (cmd.equals("+CMT:1"))    {
      if ((file = ActionItems.openFile(this, "DataRecorder [PLAYER]", allFilesFilter, this.tapeFiles[0])) != null) {
        loadTape(file);
      }
      return false;
    }
    if (cmd.equals("+CMT:2"))    {
      if ((file = ActionItems.saveFile(this, "DataRecorder [RECORDER]", cmtFilter, this.tapeFiles[1], ".cmt")) != null) {
        // The recorder target becomes whatever openRecorderFile returns; the item shows the
        // machine's file name, or "== empty ==" when there is none.
        this.tapeFiles[1] = this.machine.openRecorderFile(file);

        setItemLabel(this.recorderItem, this.machine.tapeFileName(true));      }
      return false;
    }
    if (cmd.equals("+PRN"))    {
      if ((file = ActionItems.selectOutputFile(this, "Printer[PAPER]", this.printerFile)) != null) {
        this.printerFile = this.machine.openPaperFile(file);

        setItemLabel(this.printerItem, this.machine.paperName());

        // When a printer board is present, asks selectBoard to switch channel 2 using the "PRN=0"
        // choice.
        if (this.machine.hasPrinterBoard()) {
          selectBoard(2, "PRN=0");        }      }
      return false;
    }
    if (cmd.equals("+TyperINP"))    {
      if ((file = ActionItems.openTextFile(this, "TyperINP", this.keyFiles[2])) != null) {
        this.keyFiles[2] = loadTyperInput(file);      }
      return false;
    }
    if (cmd.startsWith("+CRT:"))    {
      // Reports the command as unhandled when the subclass created no CRT items.
      if ((this.crtSingleItem == null) && (this.crtItems == null)) {
        return true;      }
      // With a single CRT item the slot is always 0. Otherwise the command's 1-based number
      // is converted to a 0-based index.
      n = this.crtItems == null ? 0 : Log.parseIndex(cmd) - 1;

      if ((file = selectCrtFile(n)) != null)
      {
        // The file returned for the palette replaces the slot's entry; with two items, the new
        // slot becomes the checked one.
        this.crtFiles[n] = this.machine.loadPalette(
          n, file);

        if (this.crtItems == null) {
          this.crtSingleItem.setText(this.crtFiles[n].getName());        }

        else {
          setItemLabel(this.crtItems[n], this.crtFiles[n].getName());

          updateCrtSelection(n);        }
      }      return false;
    }
    if (cmd.equals("+KEY"))    {
      if ((file = ActionItems.openFile(this, "Key Map", keyMapFilter, this.keyFiles[0])) != null)
      {
        this.keyFiles[0] = loadKeyMap(0, file);

        // Picking a key map by hand clears the tape-supplied override in keyFiles[3]; the touch
        // panel does the same with keyFiles[4].
        this.keyFiles[3] = null;
        this.keyMapItem.setText(this.keyFiles[0].getName());      }
      return false;
    }
    if (cmd.equals("+TyperPNL"))    {
      if ((file = ActionItems.openFile(this, "Touch Panel", touchPanelFilter, this.keyFiles[1])) != null)
      {
        this.keyFiles[1] = loadKeyMap(1, file);

        this.keyFiles[4] = null;

        setItemLabel(this.touchPanelItem, this.keyFiles[1].getName());

        // The panel picture depends on the panel map, so it is loaded again.
        updateTouchImage();      }
      return false;
    }
    if (cmd.equals("+DBG"))    {
      if ((file = ActionItems.openFile(this, "Debugger", debuggerFilter, this.tracerConfigFile)) != null) {
        openDebugFile(file);      }
      return false;
    }
    // Unknown '+' commands end here, and actionPerformed then logs them as not found.
    return true;  }

  protected abstract File selectCrtFile(int slot);

  /**
   * Checks the item for slot and unchecks the other one; slot 0 is CRT-1.
   */
  private void updateCrtSelection(int slot) {
    this.crtItems[0].setSelected(slot == 0);
    this.crtItems[1].setSelected(slot == 1);  }

  /**
   * A null label shows "== empty ==" and disables the item; any other label is shown, and the item
   * is checked and enabled.
   */
  private static void setItemLabel(JCheckBoxMenuItem item, String label) {
    if (label == null)    {
      item.setText("== empty ==");
      item.setSelected(false);
      item.setEnabled(false);
      return;
    }    item.setText(label);
    item.setSelected(true);
    item.setEnabled(true);  }

  /**
   * Starts the machine thread only when power is on; it runs when the window opens and when power
   * is first turned on.
   */
  private void start() {
    if (!this.powerOn) {
      return;    }
    this.machine.start();  }

  /**
   * When power is off, turns it on, relabels the item and starts the machine, returning false
   * without a machine reset. When power is on, returns machine.reset(); callers store the result
   * in paused.
   */
  private boolean reset()  {
    int n;
    if (this.powerOn)    {
      n = 0;    }
    else {
      this.powerOn = true;

      this.resetItem.setText("RESET");

      start();

      n = 1;    }
    if (n != 0) {
      return false;    }
    return this.machine.reset();  }

  public final void setMachineIdle(boolean idle)  {
    if (idle)    {
      this.machine.awaitIdle();    }
    else {
      this.machine.resume();  }
  }

  /**
   * Resumes the machine, which toggleMonitorWindow had idled, and unchecks the monitor item.
   */
  public final void stopMonitor()
  {
    setMachineIdle(false);
    this.monitorItem.setSelected(false);
  }

  public final void stopTracer()
  {
    this.tracerGuiItem.setSelected(false);
  }

  /**
   * removeShutdownHook throws IllegalStateException once the JVM is already shutting down; in that
   * case quit runs without the closing message.
   */
  private void exitProgram()
  {
    try
    {
      Runtime.getRuntime().removeShutdownHook(this.shutdownHook);    }    catch (IllegalStateException err)
    {
      quit();

      return;
    }    quit();

    Log.print("*** bye ***\n");
  }

        /**
         * dispose all resources, prepare for exit.
         */
  public final void quit() {
    // Stops the machine, frees the cached panel picture and leaves full screen, which restores the
    // saved display mode.
    this.machine.exit();

    if (this.cachedImage != null) {
      this.cachedImage.flush();    }

    if (this.fullScreen) {
      toggleFullScreen();
    }  }

  /**
   * Resets a visible virtual keyboard before the machine opens the map; callers store the File
   * that comes back. SetMap and TyperPNL pass null for slot 1 when they turn the panel map off.
   */
  private File loadKeyMap(int slot, File mapFile)
  {
    initKeyboard();
    return this.machine.openKeymap(slot, mapFile);
  }

  private File loadTyperInput(File typeInFile)
  {
    initKeyboard();
    return this.machine.openTyperFile(typeInFile);
  }

  /**
   * On first use, creates the keyboard dialog with the current layout; then shows or hides it and
   * returns the new visibility.
   */
  private boolean toggleKeyboard()
  {
    if (this.keyboardWindow == null)
    {
      this.virtualKeyboard = createKeyboard(this.keyboardIndex, this.keyboardImages[this.keyboardIndex], this.keyboardColors[this.keyboardIndex]);

      ActionItems.copyAppearance(this.virtualKeyboard, this.displayPanel);

      int lcdWidth = this.displayWidth;
      // Number of display widths needed to cover 512 pixels, rounded up: a 320-pixel display gives
      // 2, so insetsRight centres the keys within 640 pixels.
      int keyGroupsPerLine = (512 / this.displayWidth + (512 % this.displayWidth == 0 ? 0 : 1));

      int insetsRight = (lcdWidth * keyGroupsPerLine - this.virtualKeyboard.getKeyWidth()) / 2;

      this.keyboardWindow = new KeyboardDialog(this, this.virtualKeyboard, insetsRight);

      Point loc = getLocation();
      // Placed centred just below the frame.
      this.keyboardWindow.setLocation(loc.x + (getWidth() - this.keyboardWindow.getWidth()) / 2, loc.y + getHeight());    }

    boolean show;
    if (show = !this.keyboardWindow.isVisible()) {
      // When shown, the keyboard gets the current lock states; when hidden, it is reset and all
      // held machine keys are released.
      this.virtualKeyboard.setKeyStates(this.keyLocks);    }
    else {
      initKeyboard();
      this.machine.releaseKeys();

    }    this.keyboardWindow.setVisible(show);

    return show;  }

  protected abstract KeyboardPanel createKeyboard(int index, String imagePath, int color);

  protected abstract void setKeyboardLayout(KeyboardPanel keyboard, int index, String imagePath, int color);

  public final void hideKeyboard()
  {
    this.vkeyItem.setSelected(false);

    initKeyboard();
    this.machine.releaseKeys();
  }

  /**
   * Only a visible virtual keyboard is reset.
   */
  private void initKeyboard() {
    if ((this.keyboardWindow != null) && (this.keyboardWindow.isVisible())) {
      this.virtualKeyboard.init();
    }
  }

  /**
   * Update the check state of status locks and the system lock.
   */
  public final void setLock(int type, boolean newState)
  {
    // Types arrive as negative numbers: -1 becomes lock 0, -3 becomes lock 2, and -6 becomes 5,
    // the romaji toggle. Nothing changes when newState already matches, so repeated calls do not
    // flip the lock back.
    type = -1 - type;
    if (type == 5)    {
      if (newState == this.r2kItem.isSelected()) {
        return;      }
      this.r2kItem.setSelected(this.r2kLocked = this.keyHandler.toggleRomaji());    }
    else {
      if ((this.lockItems[type] == null) || (newState == this.keyLocks[type])) {
        return;      }
      this.lockItems[type].setSelected(this.keyLocks[type] = this.keyHandler.toggleLock(type));    }

    updateDisplay();  }

  /**
   * Labels the panel item with the tape override (prefixed "* "), the user's map, or "== empty
   * ==", then checks it only when the machine has an active panel map.
   */
  private void updateTouchPanelItem()
  {
    if (this.keyFiles[4] != null) {
      setItemLabel(this.touchPanelItem, "* " + this.keyFiles[4].getName());    }
    else if (this.keyFiles[1].isFile()) {
      setItemLabel(this.touchPanelItem, this.keyFiles[1].getName());    }
    else {
      setItemLabel(this.touchPanelItem, null);

    }    this.touchPanelItem.setSelected(this.machine.touchPanelName() != null);

    updateTouchImage();
  }

  /**
   * Opens the tape, labels the player item and fills the search submenu with one item per title;
   * with no titles it hides the submenu.
   */
  private void loadTape(File tapeFile)
  {
    this.tapeFiles[0] = this.machine.openTapeFile(tapeFile);

    setItemLabel(this.playerItem, this.machine.tapeFileName(false));

    String[] titles;
    if ((titles = this.machine.tapeTitles()) == null)    {
      this.searchMenu.setVisible(false);
      return;
    }
    // The search list grows to one item per tape title. Existing items are kept, and any spare
    // items are hidden rather than removed.
    if (titles.length >= this.searchItems.length)    {
      // Example: 10 titles and 8 items: the 8 are copied and items with commands "CMT:1=9" and
      // "CMT:1=10" are added.
      JMenuItem[] newItems = new JMenuItem[titles.length];
      for (int i = 0; i < this.searchItems.length; i++) {
        newItems[i] = this.searchItems[i];      }
      Font font;
      for (int i = this.searchItems.length; i < titles.length; i++) {
        newItems[i] = ActionItems.addItem(this, this.searchMenu, "", "CMT:1=" + (i + 1), null);

        font = newItems[i].getFont();
        newItems[i].setFont(new Font("Monospaced", Font.PLAIN, font.getSize()));      }
      this.searchItems = newItems;
    }
    for (int i = 0; i < titles.length; i++)      {
      this.searchItems[i].setText(titles[i]);
      this.searchItems[i].setVisible(true);
    }
    for (int i = titles.length; i < this.searchItems.length; i++) {
      this.searchItems[i].setVisible(false);      }
    this.searchMenu.setVisible(true);  }

  /**
   * Toggles paper output. With no paper open, it opens printerFile unless that is a directory;
   * otherwise it closes the paper and unchecks the item.
   */
  protected final void checkPrinter() {
    if (this.machine.paperName() == null)    {
      if (!this.printerFile.isDirectory()) {
        this.printerFile = this.machine.openPaperFile(this.printerFile);

        setItemLabel(this.printerItem, this.machine.paperName());

        if (this.machine.hasPrinterBoard()) {
          selectBoard(2, "PRN=0");        }      }
    }
    else    {
      this.machine.openPaperFile(null);

      this.printerItem.setSelected(false);    }
  }

  /**
   * Parses command against the channel's radio group and asks the machine to switch boards. When
   * the machine returns false and slot menus exist, each slot submenu's label, enabled state,
   * visibility and radio choice are refreshed from the machine.
   */
  protected final void selectBoard(int channel, String command)  {
    if ((this.boardGroups == null) || (this.boardGroups[channel] == null)) {
      return;    }
    if (this.machine.selectBoard(channel, ActionItems.parseChoice(this.boardGroups[channel], command)))
    {
      return;
    }
    if (this.slotMenus == null)
    {
      return;
    }
    int count = this.slotMenus[channel].length;
    for (int slot = 0; slot < count; slot++) {
      String label = this.machine.slotLabel(channel, slot);
      this.slotMenus[channel][slot].setText(this.machine.channelText(channel, label));
      this.slotMenus[channel][slot].setEnabled(label != null);
      this.slotMenus[channel][slot].setVisible((slot == 0) || (label != null));

      ActionItems.setChoice(this.slotGroups[channel][slot], this.machine
        .getSetting(channel, slot));    }
  }

  /**
   * The slot number in the command is 1-based, so slot 2 is index 1. The choice is parsed against
   * that slot's own group, and slots without a group are ignored.
   */
  private void setSlotSetting(int channel, String command) {
    if (this.slotGroups == null)    {
      return;
    }

    int slot = Log.parseIndex(command) - 1;    if (this.slotGroups[channel][slot] == null)    {
      return;
    }    this.machine.setSetting(channel, slot, ActionItems.parseChoice(this.slotGroups[channel][slot], command));  }

  /**
   * Returns true when the monitor or tracer window ends up shown, which makes actionPerformed skip
   * machine.resume. Case 5 toggles console attributes and returns false.
   */
  public boolean handleDebugCommand(int sequence)    {    boolean tail = false;
    switch (sequence)    {
      case 5:
        this.attributeItem.setSelected(setConsoleAttribute(!this.attributeConsole));
        break;
      case 6:
        tail = toggleMonitorWindow();
        break;
      case 7:
        tail = toggleTracerWindow();    }
    return tail;  }

  /**
   * When on, passes the CPU attribute lists from the options to the machine; when off, passes
   * nulls. Stores and returns the new state.
   */
  private boolean setConsoleAttribute(boolean newState)  {
    if (newState) {
      this.machine.setConsoleAttributes(this.cpu1Attributes, this.cpu2Attributes);    }
    else {
      this.machine.setConsoleAttributes(null, null);    }
    return this.attributeConsole = newState;  }

  /**
   * Idles the machine first. The first call creates the monitor dialog and checks the item; later
   * calls flip its visibility. The result is true whenever the monitor ends up shown, which keeps
   * the machine idle.
   */
  private boolean toggleMonitorWindow()  {
    boolean result = false;
    this.machine.awaitIdle();

    if (this.monitorWindow == null) {
      this.monitorWindow = new MonitorDialog(this, this.machine.getDebugger(), getExtraNames());

      this.monitorItem.setSelected(true);

      result = true;      return result;
    }

    if (this.monitorWindow.isVisible()) {
      this.monitorWindow.setVisible(false);

      this.monitorItem.setSelected(false);

      result = false;    }
    else {
      this.monitorWindow.setVisible(true);

      this.monitorItem.setSelected(true);

      result = true;    }
    return result;
  }

  /**
   * Returns null as the monitor dialog's extra names; subclasses may override it.
   */
  protected String[] getExtraNames() {    return null;  }

  protected abstract StatusPanel createStatusPanel(Peripheral device);

  /**
   * The first call creates the tracer dialog with the current configuration file and returns true.
   * Later calls flip its visibility and return false, so actionPerformed resumes the machine.
   */
  private boolean toggleTracerWindow()  {
        boolean result = false;
    if (this.tracerWindow == null) {
      this.machine.awaitIdle();

      this.tracerWindow = new TracerDialog(this, this.machine.getDebugger(), this.tracerConfigFile);

      this.tracerGuiItem.setSelected(true);

      result = true;
    }
    else {
      boolean show = !this.tracerWindow.isVisible();

      this.tracerWindow.setVisible(show);

      this.tracerGuiItem.setSelected(show);    }
    return result;  }

  /**
   * An open tracer window takes the file itself; otherwise setTracerFile loads it.
   */
  private void openDebugFile(File debugFile)
  {
    if (this.tracerWindow != null)
    {
      this.tracerWindow.setFile(debugFile);    }

    else
    {
      setTracerFile(debugFile);    }  }

  /**
   * A null file closes the tracer file. If the machine returns null for a file, tracerConfigFile
   * is kept unchanged and the item is unchecked.
   */
  public final void setTracerFile(File debugFile)  {
    if (debugFile == null)    {
      this.machine.openTracerFile(null);
      this.tracerItem.setSelected(false);
      return;
    }
    File file;
    if ((file = this.machine.openTracerFile(debugFile)) == null)
    {
      this.tracerItem.setSelected(false);
      return;
    }
    this.tracerConfigFile = file;

    setItemLabel(this.tracerItem, this.tracerConfigFile.getName());
      }

  /**
   * Index 0 is the default cursor, 1 a blank image cursor for the hidden state, and 2 the hand
   * shown over a panel picture. With isEdit every flag counts toward visibility; otherwise only
   * CF_SHOW does.
   */
  protected final void initCursors(boolean isEdit)
  {
    this.cursors = new Cursor[3];
    this.cursors[0] = Cursor.getDefaultCursor();
    this.cursors[1] = ActionItems.createCursor(this.displayPanel, "/res/null.png", new Point(), "NULL");
    this.cursors[2] = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);

    for (int i = 3; i < this.cursors.length; i++)    {
      this.cursors[i] = null;    }
    // cursorDefault -2 has every bit except CF_SHOW. When the Cursor command hides the pointer,
    // flags of CF_SHOW alone give 0 and the blank cursor, while CF_SHOW|CF_IMAGE give 2 and the
    // hand.
    this.cursorDefault = -2;

    this.cursorFlags = CF_SHOW;
    this.cursorMask = (isEdit ? -1 : CF_SHOW);
    updateCursor();  }

  /**
   * Uses the default cursor while powered off, paused or tracing. Otherwise it uses the blank
   * cursor when no flag passes the mask, and the hand when CF_IMAGE is set.
   */
  private void updateCursor() {
    int type = 0;
    if (this.displayPanel == null) {
      return;    }
    if ((!this.powerOn) || (this.paused) || (this.tracing)) {
      type = 0;    }

    else if ((this.cursorFlags & this.cursorMask) == 0) {
      type = 1;    }

    else if ((this.cursorFlags & 0x2) != 0) {
      type = 2;    }    else if ((this.cursorFlags & 0x4) != 0) {
      type = 3;    }    else if ((this.cursorFlags & 0x8) != 0) {
      type = 4;    }    else if ((this.cursorFlags & 0x10) != 0) {
      type = 5;
    }    else {      type = 0;
    }    this.displayPanel.setCursor(this.cursors[type]);  }

  /**
   * Shows the panel picture when the machine has a panel map and removes it when not, setting
   * CF_IMAGE to match so updateCursor picks the hand.
   */
  private void updateTouchImage() {
    if (this.displayPanel == null) {
      return;
    }    boolean useTouch = this.machine.touchPanelName() != null;
    Image newImage;
        if (useTouch) {
      newImage = loadTouchImage();    }    else {
      newImage = null;
    }    showImage(newImage);

    if (useTouch) {
      this.cursorFlags |= CF_IMAGE;    }    else {
      this.cursorFlags &= ~CF_IMAGE;
    }  }

  protected abstract void showImage(Image img);

  // Load Touch Panel Image

  private Image loadTouchImage()
  {
    Image result;
    try
    {
      // The picture path is the panel map's canonical path passed through Log.replaceExtension
      // with ".png". A missing picture, or an IOException from building the canonical path, gives
      // null.
      String imageFilePath = Log.replaceExtension(this.keyFiles[1].getCanonicalPath(), ".png");

      File newFile = new File(imageFilePath);
      if ((!newFile.exists()) || (!newFile.isFile())) {
        result = null;
      }      else if (!newFile.equals(this.imageFile)) {
        // A different file flushes the old cached image before the new one loads; the same file
        // reuses the cache.
        if (this.cachedImage != null) {
          this.cachedImage.flush();        }

        this.cachedImage = ActionItems.loadImage(imageFilePath, this);

        this.imageFile = newFile;

        result = this.cachedImage;      }
      else {        result = this.cachedImage;
      }    }    catch (IOException err)    {
      result = null;
    }
    return result;
  }

  /**
   * Whenever the frame lays out in window mode, turns its actual size into a scale: the smaller of
   * the width and height fill percentages, rounded down to a multiple of 25.
   */
  public final void validate()
  {
    if (this.displayPanel != null)    {
      if ((this.resizable) && (!this.layoutLocked))      {
        Dimension predefined = getPreferredSize();

        Dimension actual = getSize();
        int extraWidth = predefined.width - this.extraWidth * this.scaleSettings[0] / 100 - this.margins.left - this.margins.right;

        int extraHeight = predefined.height - this.extraHeight * this.scaleSettings[0] / 100 - this.margins.top - this.margins.bottom;

        // Example: a 640x400 display with a 1000x700 area left for it gives 156 for width and 175
        // for height; the smaller, 156, rounds down to 150.
        int fillPercentWidth = (actual.width - extraWidth) * 100 / this.displayWidth;
        int fillPercentHeight = (actual.height - extraHeight) * 100 / this.displayHeight;
        int newScale = fillPercentWidth < fillPercentHeight ? fillPercentWidth : fillPercentHeight;
        newScale = newScale / 25 * 25;
        // Below 100, the scale is forced to 100 and the window grows to at least the size it needs
        // at 100 percent.
        if (newScale < 100)        {
          Log.info("Stretch", this.scaleSettings[0] + "% -> 100% (" + newScale + "%)");

          this.scaleSettings[0] = 100;

          setScale(this.scaleSettings[0]);

          int newW = extraWidth + this.displayWidth;
          int newH = extraHeight + this.displayHeight;

          this.constraints.insets = getMargins();
          this.layout.setConstraints(this.displayPanel, this.constraints);

          setSize(new Dimension(actual.width < newW ? newW : actual.width, actual.height < newH ? newH : actual.height));        }
        else if (newScale != this.scaleSettings[0])        {
          Log.info("Stretch", this.scaleSettings[0] + "% -> " + newScale + "%");

          this.scaleSettings[0] = newScale;

          setScale(this.scaleSettings[0]);

          this.constraints.insets = getMargins();
          this.layout.setConstraints(this.displayPanel, this.constraints);

          // A changed scale updates the margins and constraints; invalidate makes the layout run
          // again at the new size.
          invalidate();        }
      }    }
    // Lays out with the constraints updated above.
    super.validate();  }

  // ----------------------------------------------------------------------------------------------
  // ▼ イベント処理
  // ----------------------------------------------------------------------------------------------

  protected void processWindowEvent(WindowEvent evt)
  {
    // Opening the window focuses it and starts the machine, and closing exits. Iconifying is
    // treated like opening a menu, which idles the machine; deiconifying is treated like closing
    // one.
    switch (evt.getID())    {
      case WindowEvent.WINDOW_OPENED:
        this.getContentPane()
          .requestFocus();
        requestFocus();
        start();        break;
            case WindowEvent.WINDOW_CLOSING:
        exitProgram();        break;
      case WindowEvent.WINDOW_ICONIFIED:
        menuSelectionChanged(true);
                        break;
      case WindowEvent.WINDOW_DEICONIFIED:
        menuSelectionChanged(false);
        break;
      case WindowEvent.WINDOW_ACTIVATED:
        if ((this.monitorWindow == null) || (!this.monitorWindow.isVisible())) {
          break;
        }
        // When this frame is activated, a visible monitor lets the machine resume running.
        setMachineIdle(false);    }  }

  public final void keyPressed(KeyEvent evt)
  {
    int keyCode = evt.getKeyCode();
    // With legacyKeys the raw key code is used; otherwise translateKey gives right-hand modifiers
    // and keypad keys their own codes.
    int key = legacyKeys ? keyCode : translateKey(evt);


    // Folds the code into 10 bits: bits 12 and 13 move down to bits 4 and 5, and the low 10 bits
    // stay. Example: 0x1041 becomes 0x41 | 0x10 = 0x51. Codes from translateKey such as 1021 are
    // unchanged.
    key = key & 0x3FF | (key & 0x3000) >>> 8;

    if (this.debug) {
      Log.info("Key<Pressed> ", "key=" + key + " cmd=" + keyCode);    }

    // A stroke equal to a bound menu key is swallowed, so the shortcut does not also press a key
    // on the emulated keyboard.
    KeyStroke ks = KeyStroke.getKeyStroke(keyCode, evt.getModifiers());
    // メニューのキーはエミュレータへ渡さない
    if (this.menuKeyStrokes != null)    {
      for (int i = 0; i < this.menuKeyStrokes.length; i++)
        if (this.menuKeyStrokes[i].equals(ks))        {
          return;
        }
    }    if (key < 1024)
    {
      this.keyHandler.hostKeyPressed(key);
    }  }

  public final void keyReleased(KeyEvent evt)
  {
    // Uses the same translation, fold and menu filter as keyPressed, so a press and its release
    // map to the same code.
    int key = this.legacyKeys ? evt.getKeyCode() : translateKey(evt);

    key = key & 0x3FF | (key & 0x3000) >>> 8;

    if (this.debug) {
      Log.info("Key<Released>", "key=" + key);    }

    KeyStroke ks = KeyStroke.getKeyStroke(evt.getKeyCode(), evt.getModifiers());

    if (this.menuKeyStrokes != null)    {
      for (int i = 0; i < this.menuKeyStrokes.length; i++) {
        if (this.menuKeyStrokes[i].equals(ks))        {
          return;        }
      }    }    if (key < 1024)    {
      this.keyHandler.hostKeyReleased(key);    }  }

  /**
   * Typed characters are ignored; only presses and releases reach keyHandler.
   */
  public final void keyTyped(KeyEvent evt)  {
  }

  // 左右の修飾キー・テンキーを個別のコードに変換する
  private int translateKey(KeyEvent evt)
  {
    // Gives keys that share a key code with another key their own codes from 1020 to 1023: right
    // Control 1021, keypad Enter 1022, right Shift 1023, and backslash 1020 when the event's
    // parameter string contains "rawCode=226". Keypad navigation keys become the matching digit
    // codes.
    int key = evt.getKeyCode();

    switch (evt.getKeyLocation()) {
      case KeyEvent.KEY_LOCATION_RIGHT:
        if (key == KeyEvent.VK_CONTROL) {
          return 1021;        }
        if (key == KeyEvent.VK_SHIFT) {
          return 1023;        }
        break;
      case KeyEvent.KEY_LOCATION_NUMPAD:
      {
        int padKey;
        switch (key) {
          case KeyEvent.VK_CLEAR:
            padKey = KeyEvent.VK_NUMPAD5;
            break;
          case KeyEvent.VK_INSERT:
            padKey = KeyEvent.VK_NUMPAD0;
            break;
          case KeyEvent.VK_HOME:
            padKey = KeyEvent.VK_NUMPAD7;
            break;
          case KeyEvent.VK_UP:
            padKey = KeyEvent.VK_NUMPAD8;
            break;
          case KeyEvent.VK_PAGE_UP:
            padKey = KeyEvent.VK_NUMPAD9;
            break;
          case KeyEvent.VK_LEFT:
            padKey = KeyEvent.VK_NUMPAD4;
            break;
          case KeyEvent.VK_RIGHT:
            padKey = KeyEvent.VK_NUMPAD6;
            break;
          case KeyEvent.VK_END:
            padKey = KeyEvent.VK_NUMPAD1;
            break;
          case KeyEvent.VK_DOWN:
            padKey = KeyEvent.VK_NUMPAD2;
            break;
          case KeyEvent.VK_PAGE_DOWN:
            padKey = KeyEvent.VK_NUMPAD3;
            break;
          case KeyEvent.VK_DELETE:
            padKey = KeyEvent.VK_DECIMAL;
            break;
          case KeyEvent.VK_ENTER:
            return 1022;
          default: return key;
        }
        // releaseModifiers runs before a keypad navigation key is returned as its digit.
        releaseModifiers();
        return padKey;
      }
      default:
        break;
    }
    if ((key == KeyEvent.VK_BACK_SLASH) && (evt.paramString().indexOf("rawCode=226") >= 0)) {
      return 1020;    }
    return key;  }

  protected abstract void releaseModifiers();

  /**
   * The drag callbacks do nothing; only drop acts.
   */
  public void dragEnter(DropTargetDragEvent evt) {
  }

  public void dragOver(DropTargetDragEvent evt) {
  }

  public void dropActionChanged(DropTargetDragEvent evt) {}

  public void dragExit(DropTargetEvent evt) {}

  /**
   * Accepts the drop as a copy and handles the first regular file that matches, testing for text,
   * hex, memory image, debugger file and then tape. It always completes the drop and raises the
   * frame, and only logs errors from reading the transfer.
   */
  public void drop(DropTargetDropEvent evt)  {
    evt.acceptDrop(DnDConstants.ACTION_COPY);
    try    {
      Transferable tr = evt.getTransferable();
      if (tr.isDataFlavorSupported(DataFlavor.javaFileListFlavor))      {
        List<?> files = (List<?>) tr.getTransferData(DataFlavor.javaFileListFlavor);

        for (Object object : files)        {
          File file = (File) object;
          // Only the first regular file that matches a type is handled. The player check uses the
          // all-files filter, so any other file goes to the tape whenever the player menu exists.
          if (!file.isFile())          {
            continue;
          }
          if (textFilter.accept(file))          {
            this.keyFiles[2] = loadTyperInput(file);
            break;
          }          if (hexFilter.accept(file)) {
            this.machine.loadHex(file);
            break;
          }          if (memoryImageFilter.accept(file)) {
            this.machine.loadSrec(file);
            break;
          }          if (debuggerFilter.accept(file))          {
            openDebugFile(file);
            break;
          }          if ((this.playerItem != null) && (allFilesFilter.accept(file)))
          {
            loadTape(file);
            break;
          }
        }
        // Runs only when the drop carried a file list.
        this.machine.resume();
      }    }    catch (UnsupportedFlavorException err)    {
      Log.error(null, err);    }    catch (IOException err)    {
      Log.error(null, err);
    }

    evt.dropComplete(true);

    toFront();  }

  /**
   * Handles every command from menus, key bindings and buttons, matching each by exact text or
   * prefix. Anything not matched falls through the display group, the keyboard group and
   * handleExtraCommand before it is logged.
   */
  public final void actionPerformed(ActionEvent evt)  {
    this.currentTime = System.currentTimeMillis();

    // Drops an event that comes less than 125 ms after the last mark and moves the mark, so a
    // steady stream of quick repeats is dropped in full. Example: an action ends at 1000, and
    // events at 1100 and 1200 are both dropped.
    if (this.currentTime - this.lastActionTime < 125L) {
      this.lastActionTime = this.currentTime;      return;
    }
    String cmd = evt.getActionCommand();

    boolean unhandled = false;
    boolean runSuccess = false;
    if (cmd.startsWith("+"))    {
      // File commands idle the machine before opening a dialog; the resume at the end starts it
      // again.
      this.machine.awaitIdle();
      unhandled = handleMenuCommand(cmd);    }

    else if (cmd.equals("RESET")) {
      this.paused = reset();    }

    else if (cmd.equals("RESET.clear")) {
      this.clearRamItem.setSelected(this.machine.toggleClearRam());    }    else if (cmd.equals("Boost")) {
      this.boostItem.setSelected(this.boost = this.machine.toggleBoost());    }    else if (cmd.startsWith("Doubler=")) {
      this.doubler = this.machine.setSpeed(ActionItems.parseChoice(this.doublerGroup, cmd));
    }    else if (cmd.startsWith("Smooth=")) {
      this.machine.setSmoothLevel(ActionItems.parseChoice(this.smoothGroup, cmd));
    }    else if (cmd.equals("Exit")) {
      exitProgram();    }

    else if (cmd.equals("Pause")) {
      if (!this.powerOn) {
        this.paused = reset();        }
      else {        this.paused = this.machine.runOrBreak();
      }    }    else if (cmd.equals("ResetKEY"))    {
      // Takes focus back, resets the virtual keyboard and releases every held machine key.
      requestFocus();
      initKeyboard();
      this.machine.releaseKeys();    }    else if (cmd.equals("SetMap"))    {
      if (this.playerItem != null) {
        // SetMap applies the key map named by the current tape as an override in keyFiles[3], or
        // falls back to keyFiles[0] when the tape names none. The map is loaded again only when it
        // differs from the one in effect.
        File file = this.keyFiles[3] != null ? this.keyFiles[3] : this.keyFiles[0];

        String newLabel = this.machine.tapeMapName(0);
        File newKey;
        if (newLabel == null) {
          this.keyFiles[3] = null;
          newKey = this.keyFiles[0];        }
        else {
          newKey = this.keyFiles[3] = new File(newLabel);        }

        if (!newKey.equals(file)) {
          loadKeyMap(0, newKey);        }
        // ▼ パネルマップの読み込み

        file = this.keyFiles[4] != null ? this.keyFiles[4] : this.keyFiles[1];

        // The panel map works the same way with keyFiles[4] and keyFiles[1], except that a tape
        // without a panel map unloads it. A tape map is also loaded again when no panel map is
        // active.
        newLabel = this.machine.tapeMapName(1);
        if (newLabel == null) {
          this.keyFiles[4] = null;

          loadKeyMap(1, null);        }
        else {
          newKey = this.keyFiles[4] = new File(newLabel);

          if ((this.machine.touchPanelName() == null) || (!newKey.equals(file))) {
            loadKeyMap(1, newKey);          }
        }

        // A "* " prefix marks the tape override.
        this.keyMapItem.setText(this.keyFiles[3] != null ? "* " + this.keyFiles[3].getName() : this.keyFiles[0].getName());

        updateTouchPanelItem();      }
    }    else if (cmd.startsWith("Blaster")) {
      // Blaster commands do nothing without a blaster item.
      if (this.blasterItem != null) {
        if (cmd.equals("Blaster")) {
          this.blasterItem.setSelected(this.machine.toggleAutoBlaster());        }
        else if (cmd.startsWith("Blaster="))    {
          this.blasterItem.setSelected(this.machine.setBlasterRate(ActionItems.parseChoice(this.blasterGroup, cmd)));
        }    else {
          unhandled = true;    }
      }
    }
    else if (cmd.startsWith("CMT"))    {
      if (this.playerItem != null) {
        // CMT:1 toggles the player. With no tape open, it reopens the last tape if that file still
        // exists; otherwise it closes the tape and hides the search menu.
        if (cmd.equals("CMT:1")) {
          if (this.machine.tapeFileName(false) == null)
                    {
            if (this.tapeFiles[0].isFile()) { loadTape(this.tapeFiles[0]);
            }          }          else {            this.machine.openTapeFile(null);

            this.playerItem.setSelected(false);

            this.searchMenu.setVisible(false);          }
        }

        else if (cmd.startsWith("CMT:1="))        {
          // Passes the 1-based number of a search item to seekTape; "CMT:1+" and "CMT:1-" below
          // pass 0 and -1.
          this.machine.seekTape(Log.getInt(cmd));

        }        else if (cmd.equals("CMT:1+")) {
          this.machine.seekTape(0);        }        else if (cmd.equals("CMT:1-")) {
          this.machine.seekTape(-1);        }        else if (cmd.equals("CMT:1>")) {
          this.machine.toggleTapePaused();        }        else if (cmd.equals("CMT:1.pause")) {
          this.pauseItem.setSelected(this.machine.togglePauseMode());        }        else if (cmd.equals("CMT:2"))        {
          // CMT:2 toggles the recorder on tapeFiles[1], which is not opened when it is a
          // directory.
          if (this.machine.tapeFileName(true) == null)          {
            if (!this.tapeFiles[1].isDirectory()) {
              this.tapeFiles[1] = this.machine.openRecorderFile(this.tapeFiles[1]);

              setItemLabel(this.recorderItem, this.machine.tapeFileName(true));            }
          }          else
          {
            this.machine.openRecorderFile(null);
            this.recorderItem.setSelected(false);        }      }
        else {
          unhandled = true;        }
      }    }    else if (cmd.startsWith(this.sysSlotPrefix)) {
      // Slot and board commands chosen by prefix: channel 0 system, 1 bus, 2 printer.
      setSlotSetting(0, cmd);    }    else if (cmd.startsWith(this.busSlotPrefix)) {
      setSlotSetting(1, cmd);    }    else if (cmd.startsWith(this.printerSlotPrefix)) {
      setSlotSetting(2, cmd);    }    else if (cmd.startsWith(this.busKey)) {
      selectBoard(1, cmd);    }    else if (cmd.startsWith(this.printerKey)) {
      selectBoard(2, cmd);    }
    else if (cmd.startsWith("Debug:"))
    {
      // A true result keeps the machine idle, because the resume below is skipped.
      runSuccess = handleDebugCommand(Log.parseIndex(cmd));      }
    else if (cmd.startsWith("DEBUG:"))      {
      // Toggles tracer n in the machine and checks its item with the state the machine returns.
      int tracerNo = Log.parseIndex(cmd);
      this.debugItems[tracerNo].setSelected(this.machine.toggleDebug(tracerNo));

      switch (tracerNo) {
        case 0:
        case 1:
          boolean tracing = this.tracing;

          // Tracing is on while item 0 or item 1 is checked, and item 1 may be absent. Turning
          // tracing off clears paused.
          this.tracing = ((this.debugItems[0].isSelected()) || ((this.debugItems[1] != null) && (this.debugItems[1].isSelected())));

          if ((tracing) && (!this.tracing)) {
            this.paused = false;            }
          if (this.tracerWindow != null) {
            this.tracerWindow.refreshControls();            }
          break;
        case 3:
          // Item 3 turns on key logging in keyPressed and keyReleased and prints the modifier mask
          // values.
          this.debug = this.debugItems[tracerNo].isSelected();

          Log.setFlag("GUI Thread[TRACE]", this.debug);

          if (this.debug) {
            Log.info(null, "--------------------");
            Log.info(null, " SHIFT_MASK     = 1");
            Log.info(null, " CTRL_MASK      = 2");
            Log.info(null, " META_MASK      = 4");
            Log.info(null, " ALT_MASK       = 8");
            Log.info(null, " ALT_GRAPH_MASK = 32");
            Log.info(null, "--------------------");            }
          break;
        default:
          break;
      }
    }
    else if (cmd.equals("DBG")) {
      // DBG toggles the tracer file, reopening the last configuration if that file still exists.
      if (this.machine.tracerFileName() == null) {
        if (this.tracerConfigFile.isFile()) { openDebugFile(this.tracerConfigFile);
        }          }          else {            openDebugFile(null);
      }        }
    else if (cmd.startsWith("DEBUG.step=")) {
      // The value returned by singleStep becomes the paused state.
      this.paused = this.machine.singleStep(Log.getInt(cmd));
    }        else if (cmd.startsWith("DEBUG.cmd="))        {
      this.machine.runCommandBlock(Log.getInt(cmd));
    }        else {
      int slot;
      unhandled = true;
      // Display commands are handled only when a display panel exists; without one they stay
      // unhandled.
      if (this.displayPanel != null) {
        unhandled = false;
        if (cmd.startsWith("CRT=")) {
          if (this.crtItems != null) {
            // "CRT=0" alternates: with CRT-1 checked it picks 2, otherwise 1. The 1-based choice
            // becomes a 0-based palette index, and the index the machine returns sets the checks.
            if ((slot = Log.getInt(cmd)) == 0) {
              slot = this.crtItems[0].isSelected() ? 2 : 1;                }
            updateCrtSelection(this.machine.selectPalette(slot - 1));              }
        }
        else if (cmd.equals("ScreenShot")) {
          this.machine.saveScreenshot(this.screenShotDir);

        }
        else if (cmd.equals("Cursor"))
                  {
          // Flips the mask between -1, which shows the cursor, and cursorDefault, which hides it
          // except over a panel picture; the item is checked while the cursor is shown.
          boolean selected = this.cursorMask != -1;
          this.cursorMask = (selected ? -1 : this.cursorDefault);
          updateCursor();
          this.cursorItem.setSelected(selected);
        }            else if (cmd.equals("Menu"))
                  {
          // The menu bar is toggled only in window mode. A window at its preferred height follows
          // the new preferred height; a taller window grows only when it has become too short.
          if (!this.fullScreen)
                        {                Dimension oldSize = getPreferredSize();
            Dimension size = getSize();
            this.menuBar.setVisible(this.menuVisible = (this.menuVisible ? false : true));

            if (size.height == oldSize.height) {
              setSize(new Dimension(size.width, getPreferredSize().height));
            }                else {                  Dimension newSize = getPreferredSize();
              if (size.height <= newSize.height) {
                setSize(new Dimension(size.width, newSize.height));
              }
            }
          }                    }
        else if (cmd.equals("FullScreen")) {
          toggleFullScreen();
        }
        else if (cmd.startsWith("Scale-="))
                  {
          // Steps are rounded up to 25: "Scale-=10" lowers by 25 and "Scale+=60" raises by 75, so
          // from 200 percent they ask fitWindow for 175 and 275. Zero or negative steps are
          // ignored.
          if ((slot = Log.getInt(cmd)) > 0) {
            fitWindow(this.scaleSettings[0] - (slot + 24) / 25 * 25);
          }
        }            else if (cmd.startsWith("Scale+=")) {
          if ((slot = Log.getInt(cmd)) > 0) {
                  fitWindow(this.scaleSettings[0] + (slot + 24) / 25 * 25);
          }
        } else {
          unhandled = true;
                        }          }
      // Keyboard commands are tried only when lock items exist.
      if ((unhandled) &&

        (this.lockItems != null)) {
        unhandled = false;
        if (cmd.startsWith("Typer=")) {
          this.machine.setTyperMode(ActionItems.parseChoice(this.typerGroup, cmd));
        }            else if (cmd.equals("TyperCLP")) {
          String clipboardText = ActionItems.getClipboardText();
          initKeyboard();

          this.machine.typeText(clipboardText);            }            else if (cmd.equals("TyperPNL")) {
          // TyperPNL toggles the panel map, preferring the tape override over the user's map when
          // turning it on.
          if (this.machine.touchPanelName() == null) {
            if (this.keyFiles[4] != null) {
              loadKeyMap(1, this.keyFiles[4]);
            }                else if (this.keyFiles[1].isFile())                {
              loadKeyMap(1, this.keyFiles[1]);
            }
          }              else {                loadKeyMap(1, null);
          }
          updateTouchPanelItem();
        }            else if (cmd.equals("TyperR2K"))
        {
          if (this.r2kItem != null) {
            this.r2kItem.setSelected(this.r2kLocked = this.keyHandler.toggleRomaji());
          }
        }            else if (cmd.startsWith("LOCK:")) {
          if (this.lockItems != null)
                        {
            int lockType = Log.parseIndex(cmd);
            if (this.lockItems[lockType] != null) {
              // The lock's new state is stored in keyLocks and shown on a visible virtual
              // keyboard.
              this.lockItems[lockType].setSelected(this.keyLocks[lockType] = this.keyHandler.toggleLock(lockType));

              if ((this.virtualKeyboard != null) && (this.virtualKeyboard.isVisible())) {
                this.virtualKeyboard.setKeyStates(this.keyLocks);                  }
            }
          }
        }            else if (cmd.equals("VKEY"))
        {
          this.vkeyItem.setSelected(toggleKeyboard());
        }            else if (cmd.startsWith("VKEY="))
        {
          if (this.vkeyGroup != null) {              boolean status = true;
            slot = ActionItems.parseChoice(this.vkeyGroup, cmd);
            // If the keyboard window is shown, or a different layout is chosen while it exists,
            // the layout is rebuilt in place and shown. Otherwise the index is stored and the
            // window toggled, which creates it with that layout on first use.
            if ((this.keyboardWindow != null) &&
              ((this.keyboardWindow.isVisible()) ||
              (slot != this.keyboardIndex))) {                  this.keyboardIndex = slot;
              initKeyboard();
              this.machine.releaseKeys();

              setKeyboardLayout(this.virtualKeyboard, this.keyboardIndex, this.keyboardImages[this.keyboardIndex],
                this.keyboardColors[this.keyboardIndex]);

              this.keyboardWindow.getContentPane().setBackground(
                this.virtualKeyboard.getBackground());

              this.virtualKeyboard.setKeyStates(this.keyLocks);

              this.keyboardWindow.setVisible(true);
            } else {
              this.keyboardIndex = slot;
              status = toggleKeyboard();
            }

            this.vkeyItem.setSelected(status);              }
        }            else {
          unhandled = true;
                        }          }
      if (unhandled) {
        // A true result from handleExtraCommand means the command is still unhandled.
        unhandled = handleExtraCommand(cmd);    }
    }
    if (unhandled) {
      Log.warn(null, "'" + cmd + "' Command Not Found");
    }

    // Every command except one that leaves the monitor or tracer shown resumes the machine,
    // undoing any awaitIdle above.
    if (!runSuccess) {
      this.machine.resume();    }

    updateDisplay();

    updateCursor();

    // The mark is taken after the work, so the 125 ms window starts when a slow command, such as a
    // file dialog, returns.
    this.lastActionTime = System.currentTimeMillis();  }

  public final void requestExit()  {
    exitProgram();  }

  /**
   * Opening a menu shows the default cursor and idles the machine; closing it calls setSleep(100)
   * and restores the cursor chosen by updateCursor.
   */
  protected final void menuSelectionChanged(boolean selected)
  {
    if (selected)    {
      if (this.displayPanel != null) {
        this.displayPanel.setCursor(this.cursors[0]);
              }      this.machine.awaitIdle();
    }    else {
      this.machine.setSleep(100);

      updateCursor();
    }  }

}
