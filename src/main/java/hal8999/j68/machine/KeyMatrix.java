/*
 * Emulates the keyboard matrix. Host key events, virtual key presses and typed text all end in
 * press(), which sets or clears bits in rows. scanRow reports those bits to the CPU with pressed
 * keys as 0. A host key is looked up in keyMap first and in a built-in fallback second. A key with
 * a combination group goes to onKeyEvent instead of the matrix, and so do letters while romaji
 * mode is on. tick, serviced every 1/600 s, drives auto-fire by masking held host keys and types
 * queued key codes one at a time. Locks keep SHIFT or KANA pressed through every key change and
 * every reset.
 */
package hal8999.j68.machine;

import app.tape.KeyboardDriver;
import hal8999.hexedit.IntChoice;
import hal8999.j68.EmulatorConfig;
import hal8999.j68.display.Peripheral;

import java.util.Arrays;

/**
 * MB-6880 ファミリのキーマトリクス。
 * <p>
 * 0xEEC0 に書いた値の下位4ビットで行を選び、0xEEC0 を読むとその行の8キーが
 * 負論理 (押されたキーが 0) で返る。キーコードは 行*8+列+1 (0 はキーなし) で、次の配置になる。
 * <pre>
 * 行0  0 1 2 3 4 5 6 7
 * 行1  8 9 : ; , - . /
 * 行2  @ A B C D E F G
 * 行3  H I J K L M N O
 * 行4  P Q R S T U V W
 * 行5  X Y Z [ \ ] ^ SPACE
 * 行6  RETURN DEL SHIFT KANA
 * </pre>
 * キーコードに SHIFT (0x100)、KANA (0x200) を足すと、そのキーも一緒に押す。
 * BREAK (0x400) と RESET (0x800) はマトリクスになく、機械の NMI とリセットに働く。
 */
public final class KeyMatrix extends KeyboardDriver {
	/**
	 * The flags sit above the 8-bit key code, so a code with flags can still be masked with 0xFF
	 * to get its key.
	 */
	public static final int SHIFT = 0x100;
	public static final int KANA = 0x200;
	public static final int BREAK = 0x400;
	public static final int RESET = 0x800;
	/**
	 * Under code = row*8 + col + 1, 0x30 is row 5 column 7 (SPACE), and 0x31 to 0x34 are row 6
	 * columns 0 to 3.
	 */
	private static final int KEY_RETURN = 0x31, KEY_DEL = 0x32, KEY_SHIFT = 0x33, KEY_KANA = 0x34, KEY_SPACE = 0x30;
	/** 各ロック (LOCK:n) が押し続けるキー */
	private static final int[] lockCodes = {KEY_KANA, KEY_SHIFT};
	/** ローマ字かな入力で組み合わせのグループ 26-31 になる記号 */
	private static final String ROMAJI_MARKS = ".[],/-";
	/** 打ち込み: 押している時間と離している時間 (サービス回数、1/600秒) */
	private static final int TYPE_HOLD = 36, TYPE_GAP = 36;

	/**
	 * 0: 打ち込みモード, 1-4: 機種ごとのロック, 5: 連射の速さ (負の値は連射オフ)。
	 */
	public static final IntChoice createSetting(int n) {
		switch (n) {
		case 0:
			return new IntChoice(new String[] {"Normal", "Caps"}, 0);
		case 1:
		case 2:
		case 3:
			return new IntChoice(new String[] {"KANA", null}, 0);
		case 4:
			return new IntChoice(new String[] {"KANA", "SHIFT"}, 0);
		case 5:
			return new IntChoice(new int[] {5, 10, 15, 20, 30}, "", " shot/s", -10);
		default:
			return null;
		}
	}

	private final Mb6880Machine machine;
	/** 行ごとの押されたキー (正論理) */
	private final int[] rows = new int[16];
	/** キー割り当ての組み合わせ入力のグループ (0xFF はなし) */
	private final int[] groups = new int[1024];
	/** ホストのキーごとに押したキーコード */
	private final int[] hostCodes = new int[1024];
	/**
	 * Lock 0 holds KANA and lock 1 holds SHIFT. Locks 2 to 4 hold no key, and lock 5 is the romaji
	 * switch.
	 */
	private final boolean[] locks = new boolean[6];
	private int typerMode;
	/**
	 * A value of -1 means no typed key is currently held down.
	 */
	private int typed = -1;
	private int typeCount;
	private int blastCount;
	private boolean blastOff;
	/** 連射で離している間、行ごとに消すホストのキー */
	private final int[] blasted = new int[16];
	/** キー割り当ての -1 行で決めるホストキー番号とキーコードのずれ */
	private int layoutHost, layoutCode;

	public KeyMatrix(EmulatorConfig config, Mb6880Machine machine) {
		super(config);
		this.machine = machine;
		// A keyMap entry of -1 means no assignment, so hostKey's built-in mapping is used.
		Arrays.fill(keyMap, -1);
		Arrays.fill(groups, 0xFF);
		Arrays.fill(hostCodes, -1);
	}

	/** 選ばれた行を読む。押されたキーのビットが 0。 */
	public final int scanRow(int row) {
		// Auto-fire bits are removed from the row, and the result is inverted and cut to 8 bits.
		// Example: 'A' (code 0x12, key 0x11) sets bit 1 of row 2, so scanRow(2) returns 0xFD.
		return ~(rows[row & 15] & ~blasted[row & 15]) & 0xFF;
	}

	  ////////////////////
	 //// キーの操作 ////
	////////////////////

	private void press(int code, boolean down) {
		// BREAK and RESET never reach the matrix; the machine is told whether RESET was among
		// them.
		if ((code & (BREAK | RESET)) != 0) {
			machine.pressSystemKey(down, (code & RESET) != 0);
			return;
		}
		// The modifiers go down and come up together with the base key.
		if ((code & SHIFT) != 0) key(KEY_SHIFT, down);
		if ((code & KANA) != 0) key(KEY_KANA, down);
		key(code & 0xFF, down);
	}

	private void key(int key, boolean down) {
		// The pre-decrement turns code 0 (no key) into -1, which is rejected; so are key numbers
		// at or above 0x80.
		if (--key < 0 || key >= 0x80) return;
		if (down) rows[key >> 3] |= 1 << (key & 7);
		else rows[key >> 3] &= ~(1 << (key & 7));
		// Locks are re-applied after every change, so releasing SHIFT while the SHIFT lock is on
		// sets it again at once.
		holdLocks();
	}

	/** ロックしたキーを押したままにする。 */
	private void holdLocks() {
		for (int i = 0; i < lockCodes.length; i++) {
			if (locks[i]) mark(rows, lockCodes[i]);
		}
	}

	/** キーコード (フラグ付きでもよい) のキーのビットを立てる。キーでないコードは何もしない。 */
	private static void mark(int[] rows, int code) {
		int key = (code & 0xFF) - 1;
		if (key >= 0 && key < 0x80) rows[key >> 3] |= 1 << (key & 7);
	}

	/** ホストのキーが押された。 */
	public final boolean hostKeyPressed(int host) {
		// A host key that is already down, for example from auto-repeat, is ignored.
		if (hostCodes[host] >= 0) return false;
		// In romaji mode, A to Z become groups 0 to 25 and the marks become groups 26 to 31, all
		// sent with code 0. For example, 'K' sends 10 << 16.
		if (locks[5] && (host >= 'A' && host <= 'Z' || ROMAJI_MARKS.indexOf(host) >= 0)) {
			onKeyEvent((host >= 'A' ? host - 'A' : 26 + ROMAJI_MARKS.indexOf(host)) << 16);
			return true;
		}
		int code = keyMap[host] >= 0 ? keyMap[host] : hostKey(host);
		if (code < 0) return false;
		// An entry of 0xFF (no group) is not below 32, so such a key falls through to the matrix.
		if (groups[host] < 32) {
			onKeyEvent((groups[host] << 16) | code);
			return true;
		}
		// The pressed code is stored so that release undoes exactly this code, even if the map
		// changes while the key is held.
		hostCodes[host] = code;
		press(code, true);
		return true;
	}

	/** ホストのキーが離された。 */
	public final boolean hostKeyReleased(int host) {
		int code = hostCodes[host];
		if (code < 0) return false;
		hostCodes[host] = -1;
		press(code, false);
		return true;
	}

	/** キー割り当てのないホストのキー (Java の仮想キーコード) */
	private int hostKey(int host) {
		switch (host) {
		case 0x08: return KEY_DEL;
		case 0x0A: return KEY_RETURN;
		case 0x10: return KEY_SHIFT;
		case 0x1B: return BREAK;
		// These three are Java's VK_AT, VK_COLON and VK_CIRCUMFLEX; '@' - 0x2F gives 0x11, which
		// is row 2 column 0.
		case 0x200: return '@' - 0x2F;
		case 0x201: return ':' - 0x2F;
		case 0x202: return '^' - 0x2F;
		default:
			// Other host codes below 0x80 are mapped as characters. The & 0xFF drops the SHIFT and
			// KANA flags from mapCode's result.
			int code = host < 0x80 ? mapCode(host) : -1;
			return code < 0 ? -1 : code & 0xFF;
		}
	}

	/** 仮想キーボードのキーを押す。 */
	public final void pressKey(int code) {
		press(code, true);
	}

	public final void releaseKey(int code) {
		press(code, false);
	}

	/** ロックを切り替え、新しい状態を返す。 */
	public final boolean toggleLock(int type) {
		locks[type] = !locks[type];
		// The lock's key is released here. If the lock has just turned on, holdLocks inside key()
		// presses it again; if the lock has turned off, the key stays up.
		if (type < lockCodes.length) key(lockCodes[type], false);
		return locks[type];
	}

	/** ローマ字かな入力を切り替え、新しい状態を返す。 */
	public final boolean toggleRomaji() {
		return locks[5] = !locks[5];
	}

	/** false で、すべてのキーを離し打ち込みをやめる。 */
	public final void setActive(boolean active) {
		if (!active) reset(true);
	}

	/** タッチパネルの通知先をつなぐ。 */
	public final void connect(Peripheral listener) {
		attachListener(listener);
	}

	/**
	 * 1/600秒ごとのサービス。打ち込みの文字を1つずつ押しては離し、連射中は
	 * ホストで押されているキーを切り替える。
	 */
	public final void tick() {
		// While auto-fire is on, blastOff flips every repeatInterval ticks; while it is off,
		// blastOff is held false.
		if (autoBlaster && ++blastCount >= repeatInterval) {
			blastCount = 0;
			blastOff = !blastOff;
		} else if (!autoBlaster) {
			blastOff = false;
		}
		// The mask is rebuilt each tick from the host keys currently held, so it clears when
		// blastOff is false.
		Arrays.fill(blasted, 0);
		for (int i = 0; blastOff && i < hostCodes.length; i++) {
			if (hostCodes[i] >= 0) mark(blasted, hostCodes[i]);
		}
		// typeCount counts down through the hold and gap periods; with no keyBuffer, nothing is
		// typed.
		if (keyBuffer == null || typeCount-- > 0) return;
		if (typed >= 0) {
			press(typed, false);
			typed = -1;
			typeCount = TYPE_GAP;
			return;
		}
		if (keyBuffer.isEmpty()) return;
		// The queue is a 256-slot ring. Each slot taken is set back to -1.
		int head = keyBuffer.head;
		typed = keyBuffer.buffer[head];
		keyBuffer.buffer[head] = -1;
		keyBuffer.head = (head + 1) & 0xFF;
		if (typed == 0) {
			typed = -1;	// キューの 0 はキーなし
			return;
		}
		press(typed, true);
		typeCount = TYPE_HOLD;
	}

	  //////////////////////////
	 //// KeyboardDriver ////
	//////////////////////////

	/** 打ち込みをやめ、すべてのキーを離す (ロックしたキーは押したまま)。 */
	public final void reset(boolean soft) {
		super.reset(soft);
		// The held typed code is released after rows is cleared. Because press forwards BREAK and
		// RESET to the machine, a typed system key is also let go.
		int held = typed;
		typed = -1;
		Arrays.fill(rows, 0);
		Arrays.fill(hostCodes, -1);
		if (held >= 0) press(held, false);
		// Clearing rows dropped the lock keys, so they are pressed again.
		holdLocks();
	}

	/** 組み合わせにならなかったキーは、そのキーコードを打ち込む。 */
	protected final void onRawCode(int rawCode) {
		int code = rawCode & 0xFFFF;
		if (code != 0) keyBuffer.offer(code);
	}

	/**
	 * 文字コード (JIS X 0201) をキーコードにする。打てない文字は -1。
	 * 半角カナは KANA と、コード順に 1 から並べたキー (48 番目からは SHIFT も)。
	 */
	protected final int mapCode(int code) {
		code &= 0xFF;
		// Example: 'a' (0x61) minus 0x20 minus 0x2F gives 0x12, the A key, with SHIFT added in
		// mode 0.
		if (code >= 'a' && code <= 'z') return (code - 0x20 - 0x2F) | (typerMode == 0 ? SHIFT : 0);
		// '0' gives 1 (row 0 column 0), ';' gives 0x0C, '@' gives 0x11 and '^' gives 0x2F (row 5
		// column 6).
		if (code >= '0' && code <= ';' || code >= '@' && code <= '^') return code - 0x2F;
		if (code >= ',' && code <= '/') return code - ',' + 13;
		// 0xA1 gives KANA|1, and 0xD0 gives KANA|0x30, the SPACE key. From 0xD1 on, the count
		// restarts at 1 with SHIFT added.
		if (code >= 0xA1 && code <= 0xDF) return code - 0xA1 < 48 ? KANA | (code - 0xA0) : KANA | SHIFT | (code - 0xA0 - 48);
		switch (code) {
		case 0x08: return KEY_DEL;
		case 0x0D: return KEY_RETURN;
		case ' ': return KEY_SPACE;
		case '!': case '"': case '#': case '$': case '%': case '&': case '\'': case '(': case ')':
			// Example: '!' (0x21) gives SHIFT|2, which is the '1' key shifted.
			return SHIFT | (code - 0x1F);
		case '*': return SHIFT | (':' - 0x2F);
		case '+': return SHIFT | (';' - 0x2F);
		case '<': case '=': case '>': case '?': return SHIFT | (code - '<' + 13);
		case '`': return SHIFT | ('@' - 0x2F);
		// Example: '{' (0x7B) gives SHIFT|0x2C, which is the '[' key.
		case '{': case '|': case '}': case '~': return SHIFT | (code - 0x20 - 0x2F);
		case '_': return SHIFT | ('0' - 0x2F);
		default: return -1;
		}
	}

	/** "\p" の3桁はそのままキーコード (フラグ付き)。 */
	protected final int mapPrinterCode(int code) {
		return code;
	}

	protected final void onKeymapLoaded() {
		// A newly loaded map starts with no combination groups.
		Arrays.fill(groups, 0xFF);
	}

	/** キー割り当ての -1 行: 以降のホストキー番号に x を、キーコードに y を足す。 */
	protected final void setLayoutOffset(int x, int y) {
		layoutHost = x;
		layoutCode = y;
	}

	/**
	 * キー割り当ての1行。index のホストキーで assign のキーを押し、keyCode のフラグ
	 * (SHIFT, KANA, BREAK, RESET) を足す。trig (0-31) があれば組み合わせ入力へ送る。
	 */
	protected final void defineKey(int index, int assign, int keyCode, int trig) {
		// The host index is shifted by the -1 row's offset. Results outside keyMap are ignored,
		// and an assign below 0 clears the entry.
		int host = index + layoutHost;
		if (host < 0 || host >= keyMap.length) return;
		keyMap[host] = assign < 0 ? -1 : (assign + layoutCode) | keyCode;
		groups[host] = trig;
	}

	/** 0: 小文字を SHIFT 付きで打つ, 1: 小文字も大文字のキーで打つ */
	public final void setTyperMode(int mode) {
		this.typerMode = mode;
	}
}
