/*
 * Static helpers for console output, byte and character conversion, hex and decimal formatting,
 * number parsing from config lines, and path handling. Every message goes through StatusConsole,
 * and info is the single formatter that warn, error, setFlag and showFile build on. byteSymbols is
 * filled once in the static initializer. toText reads it, and toBytes goes the other way through
 * charCode, so both map printable ASCII and half-width kana (0xA1-0xDF) the same way.
 */
package hal8999.hexedit;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;

/**
 * コンソールへのログ出力と、数値・文字列・パスの共通処理。
 * 出力はすべて {@link StatusConsole} を通り、状態行を壊さない。
 */
public final class Log {

	/** バイト値ごとの1文字ラベル。表示できない値は中点 */
	public static final String[] byteSymbols = new String[256];

	static {
		// Each of the 256 byte values gets a one-character string, and the middle dot is the
		// default.
		for (int i = 0; i < byteSymbols.length; i++) {
			char c = '\u00B7';
			// Byte values 0x20-0x7E are shown as ASCII. For example, byte 0xB1 becomes U+FF61+0x10
			// = U+FF71. 0x7F, 0x80-0xA0 and 0xE0-0xFF keep the dot.
			if (i >= 0x20 && i < 0x7F) {
				c = (char)i;
			} else if (i >= 0xA1 && i <= 0xDF) {
				// JIS X 0201 の半角カナ
				c = (char)(0xFF61 + i - 0xA1);
			}
			byteSymbols[i] = String.valueOf(c);
		}
	}

	  //////////////
	 //// 出力 ////
	//////////////

	/**
	 * 改行のない状態行もすぐに表示されるよう、標準出力を書き込みごとに吐き出す。
	 */
	public static void init() {
		// The new stream wraps the current System.out and turns on autoflush.
		System.setOut(new PrintStream(System.out, true));
	}

	public static void print(String text) {
		StatusConsole.print(text);
	}

	public static void println(String text) {
		StatusConsole.println(text);
	}

	/** "tag : text" の形で1行出力する。 */
	public static void info(String tag, String text) {
		// A null tag prints the text alone, without " : ".
		StatusConsole.println(tag == null ? text : tag + " : " + text);
	}

	/** 警告。文字列または例外を受け付ける。 */
	public static void warn(String tag, Object message) {
		// The message goes through text, so a ToolException shows only its own message.
		info(tag, "WARNING : " + text(message));
	}

	public static void error(String tag, Throwable e) {
		info(tag, "ERROR : " + text(e));
	}

	/** ON/OFF の切り替えを知らせる。 */
	public static void setFlag(String tag, boolean on) {
		info(tag, on ? "ON" : "OFF");
	}

	/** ファイルの設定を知らせる。{@code null} は未設定。 */
	public static void showFile(String tag, Object file) {
		info(tag, file == null ? "== empty ==" : file.toString());
	}

	/**
	 * 状態行を表示する。sticky なら以後のメッセージの後にも表示し直す。
	 */
	public static void status(int id, String text, boolean sticky) {
		StatusConsole.setStatus(id, text, sticky);
	}

	public static void statusWithTitle(int id, String marker, String title, boolean sticky) {
		status(id, marker + " " + title, sticky);
	}

	/** ToolException はそのメッセージ、その他の例外はクラス名付き。 */
	static String text(Object message) {
		if (message instanceof ToolException) return ((ToolException)message).getMessage();
		// Other values go through String.valueOf: null gives "null", and a Throwable gives its
		// class name and message.
		return String.valueOf(message);
	}

	  ////////////////
	 //// 文字コード ////
	////////////////

	/**
	 * テキストファイルの文字コードを調べる。UTF-8 として正しく読めれば UTF-8、
	 * それ以外は Shift_JIS (Windows-31J)。
	 */
	public static String detectEncoding(File file) throws IOException {
		InputStream in = new FileInputStream(file);
		try {
			// Reads the whole file into memory. A decoder set to REPORT throws on the first
			// invalid UTF-8 sequence.
			byte[] data = in.readAllBytes();
			StandardCharsets.UTF_8.newDecoder()
				.onMalformedInput(CodingErrorAction.REPORT)
				.onUnmappableCharacter(CodingErrorAction.REPORT)
				.decode(ByteBuffer.wrap(data));
			// An empty or ASCII-only file decodes without error, so it is reported as UTF-8.
			return "UTF-8";
		} catch (CharacterCodingException e) {
			return "Windows-31J";
		} finally {
			// Closes the stream even when reading throws. An IOException is passed on to the
			// caller.
			in.close();
		}
	}

	/** 文字を機種の文字コード (JIS X 0201) に変換する。対応がなければ 0。 */
	public static int charCode(char c) {
		// ASCII passes through unchanged.
		if (c < 0x80) return c;
		// This is the inverse of the byteSymbols kana mapping: U+FF71 gives 0xB1.
		if (c >= 0xFF61 && c <= 0xFF9F) return c - 0xFF61 + 0xA1;
		try {
			byte[] b = String.valueOf(c).getBytes("Windows-31J");
			// Characters that Windows-31J encodes in two bytes, such as kanji, give 0.
			return (b.length == 1) ? (b[0] & 0xFF) : 0;
		} catch (UnsupportedEncodingException e) {
			return 0;
		}
	}

	/**
	 * 文字列をバイト列にする。{@code \xHH} は16進のバイト。
	 * max を超える場合、pad が負なら {@code null}、そうでなければ切り詰める。
	 * pad が0以上なら max の長さまで pad で埋める。
	 */
	public static int[] toBytes(String text, int max, int pad) {
		// The output can never be longer than the input, because an escape uses four characters
		// for one byte.
		int[] bytes = new int[text.length()];
		int n = 0;
		for (int i = 0; i < text.length(); ) {
			char c = text.charAt(i++);
			// For "\x41", i points at 'x'. The two digits are at i+1 and i+2, and i += 3 skips
			// past them, giving 0x41.
			if (c == '\\' && i < text.length() && text.charAt(i) == 'x') {
				// Fewer than two characters after 'x' throws, and so do non-hex digits, through
				// parseInt. A backslash not followed by 'x' is kept as its own code.
				if (i + 3 > text.length()) throw new NumberFormatException(text);
				bytes[n++] = Integer.parseInt(text.substring(i + 1, i + 3), 16);
				i += 3;
			} else {
				bytes[n++] = charCode(c);
			}
		}
		// With "ABC" and max 2: pad -1 gives null, and pad 0 gives {0x41,0x42}. "A" with max 3 and
		// pad 0x20 gives {0x41,0x20,0x20}.
		if (n > max && pad < 0) return null;
		int[] result = new int[pad < 0 ? n : max];
		// The array is filled with pad first, and then at most result.length decoded bytes
		// overwrite the front.
		java.util.Arrays.fill(result, pad);
		System.arraycopy(bytes, 0, result, 0, Math.min(n, result.length));
		return result;
	}

	/** バイト列を offset から 0 の手前まで文字列にする。 */
	public static String toText(int[] bytes, int offset) {
		StringBuffer sb = new StringBuffer();
		// Stops at the first 0 or at the end of the array. An offset past the end gives "".
		for (int i = offset; i < bytes.length && bytes[i] != 0; i++) {
			// & 0xFF keeps the index within the 256-entry table.
			sb.append(byteSymbols[bytes[i] & 0xFF]);
		}
		return sb.toString();
	}

	/** {@code \e} をエスケープ文字に、{@code \\} を \ にする。 */
	public static String escape(String text) {
		// For example, "\e[0m" becomes ESC followed by "[0m".
		return text.replace("\\e", "\u001b").replace("\\\\", "\\");
	}

	  //////////////
	 //// 数値 ////
	//////////////

	/** bytes バイト分の桁数の大文字16進。 */
	public static String toHex(int value, int bytes) {
		// Pads but never truncates. toHex(0xA, 2) gives "000A", and a negative value gives all
		// eight digits, such as FFFFFFFF.
		String s = Integer.toHexString(value).toUpperCase();
		StringBuffer sb = new StringBuffer();
		for (int i = s.length(); i < bytes * 2; i++) sb.append('0');
		return sb.append(s).toString();
	}

	/** 10進で、width 桁まで左を空白で埋める。 */
	public static String formatNumber(int value, int width) {
		// Never truncates: formatNumber(12345, 3) gives "12345".
		return padLeft(String.valueOf(value), width, ' ');
	}

	/** 10進で、width 桁まで左を 0 で埋める。 */
	public static String padNumber(int value, int width) {
		// padNumber(7, 3) gives "007".
		return padLeft(String.valueOf(value), width, '0');
	}

	private static String padLeft(String s, int width, char c) {
		StringBuffer sb = new StringBuffer();
		for (int i = s.length(); i < width; i++) sb.append(c);
		return sb.append(s).toString();
	}

	/** 10進の桁数。 */
	public static int digits(int value) {
		return String.valueOf(value).length();
	}

	/** width 文字まで右を空白で埋める。 */
	public static String pad(String text, int width) {
		// String.valueOf turns a null text into "null".
		StringBuffer sb = new StringBuffer(String.valueOf(text));
		while (sb.length() < width) sb.append(' ');
		return sb.toString();
	}

	/** 各行の頭に prefix を付ける。末尾の改行は落とす。 */
	public static String indent(String text, String prefix) {
		// Only one trailing newline is dropped: indent("a\nb\n", "> ") gives "> a\n> b".
		if (text.endsWith("\n")) text = text.substring(0, text.length() - 1);
		return prefix + text.replace("\n", "\n" + prefix);
	}

	/** 先頭 length 個の値を空白区切りの16進にする。 */
	public static String dump(int[] values, int length) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < length; i++) {
			if (i > 0) sb.append(' ');
			// Each value gets at least two hex digits. Values above 0xFF show more.
			sb.append(toHex(values[i], 1));
		}
		return sb.toString();
	}

	/** '=' の後ろの数値。"Doubler=-2" なら -2。 */
	public static int getInt(String text) {
		// Integer.decode accepts 0x, # and leading-zero octal. With no '=', indexOf gives -1 + 1 =
		// 0, so the whole text is parsed.
		return Integer.decode(text.substring(text.indexOf('=') + 1).trim()).intValue();
	}

	/** ':' の後ろ、'=' の手前の数値。"SYS.slot:1=2" なら 1。 */
	public static int parseIndex(String text) {
		int start = text.indexOf(':') + 1;
		int end = text.indexOf('=', start);
		// For "SYS.slot:1=2", start is 9 and end is 10, which gives "1". With no ':' parsing
		// starts at 0, and with no '=' it runs to the end.
		return Integer.decode(text.substring(start, end < 0 ? text.length() : end).trim()).intValue();
	}

	  //////////////
	 //// パス ////
	//////////////

	/** 正規化したファイル。正規化できなければ絶対パス。 */
	public static File resolve(String tag, File file) {
		try {
			// Canonical form removes "." and ".." parts. If that fails, the warning is logged and
			// the absolute path is used.
			return file.getCanonicalFile();
		} catch (IOException e) {
			warn(tag, e);
			return file.getAbsoluteFile();
		}
	}

	/** base から見た name のパス。name が絶対パスならそのまま。 */
	public static String resolvePath(String base, String name) {
		File file = new File(name);
		if (!file.isAbsolute()) file = new File(base, name);
		// A null tag makes any warning print without a tag.
		return resolve(null, file).getPath();
	}

	public static File resolveFile(String base, String name) {
		return new File(resolvePath(base, name));
	}

	/** 読み込めなかったファイルの代わりに、次に選ぶときのフォルダを返す。 */
	public static File fallbackFile(File file) {
		File parent = file.getParentFile();
		// A file with no parent, such as a bare root, is returned unchanged.
		return parent == null ? file : parent;
	}

	public static String replaceExtension(String path, String extension) {
		int dot = path.lastIndexOf('.');
		int separator = Math.max(path.lastIndexOf('/'), path.lastIndexOf(File.separatorChar));
		// A dot counts only after the last separator, so "a/b.txt" gives "a/b.png" but "d.v1/f"
		// gives "d.v1/f.png". The extension must include its dot.
		return (dot > separator ? path.substring(0, dot) : path) + extension;
	}

	private Log() {
	}
}
