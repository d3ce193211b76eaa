/*
 * Writes messages to standard output around a sticky status line. lineState tracks the cursor: -2
 * means a clean line start, -1 means a status line that may be overwritten, and 0 means partial
 * text. Each output first wipes a status line with a carriage return and spaces, or ends partial
 * text with a newline. The println forms then reprint the saved status, so it stays last.
 */
package hal8999.hexedit;

public final class StatusConsole {
	/**
	 * Id of the caller that owns the saved status, or -1 when there is none.
	 */
	private static int status;
	private static String buffer;
	private static int lineState = -2;
	static {
		StatusConsole.status = -1;
		StatusConsole.buffer = null;
	}
	static void print(final String text) {
		if(StatusConsole.lineState != -2) {
		System.out.print((lineState < 0) ? "\r                                                                               \r" : "\n");
		}
		System.out.print(text);
		// Text without a closing newline leaves the cursor mid-line (0).
		StatusConsole.lineState = text.endsWith("\n") ? -2 : 0;
	}
	static void println(final String text) {
		if(StatusConsole.lineState != -2) {
		System.out.print((lineState < 0) ? "\r                                                                               \r" : "\n");
		}
		System.out.println(text);
		if(StatusConsole.buffer == null) {
		StatusConsole.lineState = -2;
		}
		else {
		System.out.print(StatusConsole.buffer);
		StatusConsole.lineState = -1;
		}
	}
	/**
	 * Behaves the same as println.
	 */
	static void printAndRestore(final String text) {
		if(StatusConsole.lineState != -2) {
		System.out.print((lineState < 0) ? "\r                                                                               \r" : "\n");
		}
		System.out.println(text);
		if(StatusConsole.buffer == null) {
		StatusConsole.lineState = -2;
		}
		else {
		System.out.print(StatusConsole.buffer);
		StatusConsole.lineState = -1;
		}
	}
	static void showMessage(final String text) {
		println(text);
	}
	static void showNotice(final String text) {
		println(text);
	}
	/**
	 * Prints s as the status line. When b is true, s is saved for id n. When b is false, the saved
	 * status is cleared only if n owns it, so one id can't drop another's status.
	 */
	static void setStatus(final int n, final String s, final boolean b) {
		if(StatusConsole.lineState != -2) {
		System.out.print((lineState < 0) ? "\r                                                                               \r" : "\n");
		}
		System.out.print(s);
		if (b) {
			StatusConsole.status = n;
			StatusConsole.buffer = s;
		} else
		if (n == StatusConsole.status) {
			StatusConsole.status = -1;
			StatusConsole.buffer = null;
		}
		// Staying at -1 makes the next output overwrite this line.
		StatusConsole.lineState = -1;
	}
}
