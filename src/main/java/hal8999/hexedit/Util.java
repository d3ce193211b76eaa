/*
 * Joins message parts into ToolException text. When the first part is a String, the second part
 * follows it after " : ". Every other part starts a new line indented by the given number of tabs.
 * File parts print as "File : path", and other parts go through Log.text.
 */
package hal8999.hexedit;

import java.io.File;

/**
 * ToolException のメッセージを組み立てる。
 * 先頭の文字列 (ツール名) と次の部分は " : " で、以降は改行でつなぐ。
 */
final class Util {

	/**
	 * @param indent 2行目以降の字下げ (タブ数)
	 */
	static String message(int indent, Object... parts) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < parts.length; i++) {
			// message(1, "TOOL", "bad", file) gives "TOOL : bad\n\tFile : path". If the first part
			// is an Exception, every later part goes on its own line.
			if (i == 1 && parts[0] instanceof String) {
				sb.append(" : ");
			} else if (i > 0) {
				sb.append('\n');
				for (int j = 0; j < indent; j++) sb.append('\t');
			}
			Object part = parts[i];
			sb.append(part instanceof File ? "File : " + ((File)part).getPath() : Log.text(part));
		}
		return sb.toString();
	}

	static String message(Exception e, File file) {
		return message(0, e, file);
	}

	static String message(String tool, String text, String detail, File file) {
		return message(0, tool, text, detail, file);
	}

	private Util() {
	}
}
