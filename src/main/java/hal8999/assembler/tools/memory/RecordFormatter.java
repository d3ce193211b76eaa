/*
 * Turns a byte range into assembler source that reads back to the same bytes. Each instruction
 * gets its length, mnemonic and operand from Sequencer. Output is an ORG line, then one line per
 * instruction with its address as a trailing comment; bytes that would not assemble back unchanged
 * are written as DB.
 */
package hal8999.assembler.tools.memory;

import app.stream.Sequencer;
import hal8999.hexedit.Log;

/**
 * メモリの内容を、アセンブラに読み戻せる逆アセンブルリストにする ("Copy (asm)")。
 */
public final class RecordFormatter {

	/**
	 * values[index] から count バイトを1命令ずつ書き出す。address は values[0] の番地。
	 * 未定義命令、範囲をはみ出す命令、および上位が 0 の拡張アドレス
	 * (アセンブラが直接アドレスにしてしまう) は DB で書く。
	 * 相対分岐の行き先は、アセンブラの読む形の "$+n" (命令の番地からの距離) で書く。
	 */
	public static String formatRecords(int[] values, int index, int address, int count) {
		int end = Math.min(index + count, values.length);
		StringBuffer sb = new StringBuffer("\tORG\t$").append(Log.toHex((address + index) & 0xFFFF, 2)).append('\n');
		while (index < end) {
			int op = values[index];
			int length = Sequencer.length(op);
			String name = Sequencer.mnemonic(op);
			int at = (address + index) & 0xFFFF;
			// A last instruction cut off by the end is written as DB of the bytes that remain.
			if (index + length > end) {
				name = null;
				length = end - index;
			}
			// Extended-mode opcodes (0xB_ and 0xF_, length 3) with a zero high address byte,
			// except JSR 0xBD.
			if (name != null && length == 3 && (op & 0xB0) == 0xB0 && op != 0xBD && values[index + 1] == 0) {
				name = null;
			}
			StringBuffer bytes = new StringBuffer();
			for (int i = 0; i < length; i++) {
				bytes.append(i == 0 ? "$" : ",$").append(Log.toHex(values[index + i], 1));
			}
			if (name == null) {
				sb.append("\tDB\t").append(bytes);
			} else {
				sb.append('\t').append(name);
				String operand = Sequencer.operand(values, index, at);
				if ((op & 0xF0) == 0x20 || op == 0x8D) {
					// Distance from the instruction's own address, e.g. offset 0xFE gives $+0 and
					// 0x05 gives $+7.
					int distance = 2 + (byte)values[index + 1];
					operand = "$" + (distance < 0 ? "" : "+") + distance;
				}
				if (operand.length() > 0) sb.append('\t').append(operand);
			}
			sb.append("\t; ").append(Log.toHex(at, 2)).append('\n');
			index += length;
		}
		return sb.toString();
	}

	private RecordFormatter() {
	}
}
