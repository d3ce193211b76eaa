/*
 * Emulates a 6800-family CPU one instruction at a time. instruction() first takes a pending NMI or
 * an unmasked IRQ; otherwise it fetches an opcode and dispatches on its high nibble to the
 * inherent, branch, stack, unary and memory handlers, which share the registers, the cc flag bits
 * and the bus helpers. execute() adds the latch's delay ticks and scales the count by CYCLE_SHIFT.
 * debugStep() checks execution points, swaps the bus for the recording stream around execute(),
 * and then decides from the touched marks and the step mode whether to stop; checkStop() reports
 * that stop and clears it. Static tables built once hold the cycle counts, mnemonics and
 * addressing modes, and the disassembler methods use them too.
 */
package app.stream;

import hal8999.hexedit.Log;
import hal8999.j68.display.Peripheral;
import hal8999.j68.machine.PulseLatch;
import hal8999.j68.memory.MemoryBus;

import java.util.Arrays;

/**
 * HD46800 (MC6800) CPU.
 * <p>
 * execute() runs one instruction, or takes one interrupt, and returns the data sheet's cycle
 * count in 1/64-cycle units, the unit the sound channel and the machine's 80486-unit service
 * grid count in (and which keeps the speed shifts of the run loop exact).
 * <p>
 * As the BreakPoints target, debugStep() runs the same instruction through a
 * RecordingValueStream, so execution points (stopping before the instruction), read and write
 * points (stopping after it), trace points ("##", trigger 0) and the step modes of setSpeed work.
 */
public final class Sequencer implements Peripheral {

	/** execute() と debugStep() の返すサイクル数の単位 (1/64 サイクル) */
	public static final int CYCLE_SHIFT = 6;
	/** クロック (Hz)。1/600 秒ごとのサービスが 80486 単位 (1/64 サイクル) になる速さ */
	public static final int CLOCK = 754556;

	/**
	 * Bit masks of cc. C is bit 0, so (cc & C) is the carry as 0 or 1 and can be added or shifted
	 * in directly, as the ADC, SBC, ROR and ROL code does.
	 */
	private static final int C = 0x01, V = 0x02, Z = 0x04, N = 0x08, I = 0x10, H = 0x20;

	/** 実行ポイントの印 (secondaryFlags) */
	private static final int EXEC = 0x40000;
	/** 読み書きポイントの印 (readFlags, writeFlags)。下位17ビットはトリガ */
	private static final int DATA = 0x20000;
	/**
	 * The low 17 bits of a read or write mark hold the point's trigger; debugStep stops on a data
	 * access only when DATA and a nonzero trigger are both present.
	 */
	private static final int TRIGGER = 0x1FFFF;

	/** データシートのサイクル数。未定義命令は 2 */
	private static final int[] cycleTable = new int[256];
	/**
	 * A null entry marks an undefined opcode: instruction() only charges its cycles, and
	 * disassemble() shows it as ???.
	 */
	private static final String[] names = new String[256];
	/** アドレッシング: ' ' 内部, 'b' 8ビット即値, 'w' 16ビット即値, 'd' 直接, 'x' インデックス, 'e' 拡張, 'r' 相対 */
	private static final char[] modes = new char[256];

	static {
		// Sixteen rows of sixteen hex digits, one digit per opcode; the row is the opcode's high
		// nibble and the column its low nibble.
		String[] cycles = {
			"2222222244222222", "2222222222222222", "4244444444444444", "44444444252A229C",
			"2222222222222222", "2222222222222222", "7227727777727747", "6226626666626636",
			"2222222222223832", "3332333433334245", "5552555655556867", "4442444544445956",
			"2222222222222232", "3332333433332245", "5552555655552267", "4442444544442256"
		};
		for (int op = 0; op < 256; op++) {
			// Character.digit with radix 16 lets one letter stand for a count of 10 or more, e.g.
			// 'A' gives 10.
			cycleTable[op] = Character.digit(cycles[op >> 4].charAt(op & 15), 16);
			// Every opcode starts as inherent, so any opcode not named below has length 1.
			modes[op] = ' ';
		}
		// Each entry is two hex digits of opcode followed by the mnemonic, e.g. "36PSHA" names
		// 0x36.
		String[] inherent = {
			"01NOP", "06TAP", "07TPA", "08INX", "09DEX", "0ACLV", "0BSEV", "0CCLC", "0DSEC", "0ECLI",
			"0FSEI", "10SBA", "11CBA", "16TAB", "17TBA", "19DAA", "1BABA", "30TSX", "31INS", "32PULA",
			"33PULB", "34DES", "35TXS", "36PSHA", "37PSHB", "39RTS", "3BRTI", "3EWAI", "3FSWI"
		};
		for (int i = 0; i < inherent.length; i++) {
			names[Integer.parseInt(inherent[i].substring(0, 2), 16)] = inherent[i].substring(2);
		}
		// Branches fill 0x20-0x2F in condition order; the null leaves 0x21 undefined.
		String[] branches = {"BRA", null, "BHI", "BLS", "BCC", "BCS", "BNE", "BEQ",
			"BVC", "BVS", "BPL", "BMI", "BGE", "BLT", "BGT", "BLE"};
		for (int i = 0; i < 16; i++) {
			if (branches[i] == null) continue;
			names[0x20 | i] = branches[i];
			modes[0x20 | i] = 'r';
		}
		String[] unary = {"NEG", null, null, "COM", "LSR", null, "ROR", "ASR",
			"ASL", "ROL", "DEC", null, "INC", "TST", "JMP", "CLR"};
		for (int row = 4; row < 8; row++) {
			for (int i = 0; i < 16; i++) {
				// JMP (column 14) exists only in the indexed and extended rows 6 and 7; the null
				// columns leave their opcodes undefined.
				if (unary[i] == null || (i == 14 && row < 6)) continue;
				int op = (row << 4) | i;
				// Rows 4 and 5 act on A and B and get that suffix, while rows 6 and 7 act on
				// memory, e.g. 0x4C is INCA and 0x7C is INC.
				names[op] = unary[i] + (row == 4 ? "A" : row == 5 ? "B" : "");
				modes[op] = row == 6 ? 'x' : row == 7 ? 'e' : ' ';
			}
		}
		String[] alu = {"SUB", "CMP", "SBC", null, "AND", "BIT", "LDA", "STA",
			"EOR", "ADC", "ORA", "ADD", null, null, null, null};
		char[] memoryModes = {'b', 'd', 'x', 'e'};
		for (int row = 8; row < 16; row++) {
			// row & 3 picks the mode, so 0x8_ and 0xC_ are immediate, 0x9_ and 0xD_ direct, 0xA_
			// and 0xE_ indexed, and 0xB_ and 0xF_ extended; rows 12-15 use B.
			char mode = memoryModes[row & 3];
			boolean accB = row >= 12;
			for (int i = 0; i < 16; i++) {
				int op = (row << 4) | i;
				String name = alu[i] == null ? null : alu[i] + (accB ? "B" : "A");
				// Overrides: there is no immediate STA. CPX exists only in the A rows, because
				// alu[12] is null for B. Column 13 is only BSR at 0x8D and JSR at 0xAD and 0xBD.
				// LDS/LDX and STS/STX are chosen by the accumulator half, with no immediate store.
				if (i == 7 && mode == 'b') name = null;
				if (i == 12 && !accB) name = "CPX";
				if (i == 13) name = op == 0x8D ? "BSR" : op == 0xAD || op == 0xBD ? "JSR" : null;
				if (i == 14) name = accB ? "LDX" : "LDS";
				if (i == 15 && mode != 'b') name = accB ? "STX" : "STS";
				if (name == null) continue;
				names[op] = name;
				// BSR is relative, and the immediate forms of columns 12-15 (CPX, LDS, LDX) take a
				// 16-bit operand, so 0x8E gets 'w' and length 3.
				modes[op] = op == 0x8D ? 'r' : (mode == 'b' && i >= 12) ? 'w' : mode;
			}
		}
	}

	/** 命令長。未定義命令は 1。 */
	public static int length(int opcode) {
		switch (modes[opcode & 0xFF]) {
		case 'w':
		case 'e':
			return 3;
		case ' ':
			return 1;
		default:
			return 2;
		}
	}

	/** ニーモニック。未定義命令は {@code null}。 */
	public static String mnemonic(int opcode) {
		return names[opcode & 0xFF];
	}

	/**
	 * values[index] の命令のオペランド表記 ("#$41", "$10", "$05,X", "$F000")。
	 * 相対分岐は行き先のアドレスで示す。address は values[index] の番地。
	 */
	public static String operand(int[] values, int index, int address) {
		int op = values[index] & 0xFF;
		switch (modes[op]) {
		case 'b':
			return "#$" + Log.toHex(values[index + 1], 1);
		case 'w':
			return "#$" + Log.toHex((values[index + 1] << 8) | values[index + 2], 2);
		case 'd':
			return "$" + Log.toHex(values[index + 1], 1);
		case 'x':
			return "$" + Log.toHex(values[index + 1], 1) + ",X";
		case 'e':
			return "$" + Log.toHex((values[index + 1] << 8) | values[index + 2], 2);
		case 'r':
			// The target is counted from the byte after the two-byte branch, with the offset
			// sign-extended: at 0x1000, offset 0xFE gives 0x1000 and 0x05 gives 0x1007.
			return "$" + Log.toHex((address + 2 + (byte)values[index + 1]) & 0xFFFF, 2);
		default:
			return "";
		}
	}

	  //////////////////
	 //// レジスタ ////
	//////////////////

	public int a, b, x, sp, pc;
	/** コンディションコード (下位6ビット 11HINZVC の HINZVC) */
	public int cc = I;

	private final PulseLatch latch;
	private final ValueStream memory;
	private final RecordingValueStream recorder;
	/**
	 * Stream that every fetch, read and write goes through. It is memory normally and the recorder
	 * only while debugStep runs execute(); reset() and debugStep's finally block put memory back.
	 */
	private ValueStream bus;
	/** WAI で割り込みを待っている */
	private boolean waiting;
	/** 最後に実行した命令。割り込みの受け付けや待ちでは -1 */
	private int opcode;

	  //////////////////
	 //// デバッガ ////
	//////////////////

	private boolean ready;
	/**
	 * When set, every executed instruction is traced, not only those at points.
	 */
	private boolean debug;
	private String[] attributes;
	/** -1 実行, 0 1命令, 1 サブルーチンを越えて1命令, 2 復帰まで, 3 2段上の復帰まで */
	private int speed = -1;
	/**
	 * sp at the moment setStepMode ran; speeds 1 and above compare the current sp with it.
	 */
	private int stepStack;
	/**
	 * True until the first instruction after setStepMode has run, so stepCall is decided from that
	 * one instruction.
	 */
	private boolean stepFirst;
	/**
	 * Whether that first instruction was BSR, JSR or SWI, i.e. whether speed 1 has to wait for the
	 * return.
	 */
	private boolean stepCall;
	/**
	 * Set by debugStep when a stop condition is met; checkStop consumes it and clears it.
	 */
	private boolean stopped;
	/**
	 * Trigger of the point that stopped execution; checkStop sets 0 when only a trap stopped it.
	 */
	private int stopCommand;
	/** 再開直後の命令は実行ポイントで止めない */
	private boolean skipPoint;
	/**
	 * pc at the last stop, or -1 after setStepMode.
	 */
	private int position = -1;
	/**
	 * One execution trigger for each of the 65536 addresses, kept beside the EXEC mark in
	 * recorder.secondaryFlags.
	 */
	private final int[] execTriggers = new int[65536];

	/**
	 * The recorder is built on the same memory, so debug runs see the same contents.
	 */
	public Sequencer(PulseLatch latch, MemoryBus memory) {
		this.latch = latch;
		this.memory = memory;
		this.bus = memory;
		this.recorder = new RecordingValueStream(memory);
	}

	/** リセット。I を立て、0xFFFE のベクタから始める。 */
	public final void reset() {
		// Drops any recording stream and a pending WAI, so the next execute() starts cleanly at
		// the vector target.
		bus = memory;
		waiting = false;
		cc = I;
		pc = read16(0xFFFE);
	}

	/** 1命令を実行し、1/64 サイクル単位のサイクル数を返す。 */
	public final int execute() {
		// Delay ticks gathered in the latch are charged to this instruction, then cleared so they
		// count once; e.g. 4 cycles plus 1 tick returns 5 << 6 = 320.
		int cycles = instruction() + latch.delayTicks;
		latch.delayTicks = 0;
		return cycles << CYCLE_SHIFT;
	}

	private int instruction() {
		int request = latch.getStatus();
		// NMI is taken before anything else and regardless of I; its pending state is cleared in
		// the latch before the vector is read.
		if ((request & PulseLatch.NMI) != 0) {
			latch.clearPending();
			return interrupt(0xFFFC);
		}
		// IRQ is checked on every call and masked by I; nothing here clears it.
		if ((request & PulseLatch.IRQ) != 0 && (cc & I) == 0) {
			return interrupt(0xFFF8);
		}
		// Set to -1 before the WAI check, so debugStep sees that no instruction ran and traces
		// nothing.
		opcode = -1;
		// After WAI, each call costs one cycle until an interrupt arrives.
		if (waiting) return 1;
		int op = opcode = fetch();
		int cycles = cycleTable[op];
		// An undefined opcode costs only its table cycles and otherwise acts as a one-byte no-op.
		if (names[op] == null) return cycles;
		switch (op >> 4) {
		case 0x0:
		case 0x1:
			inherent(op);
			break;
		case 0x2: {
			// The offset is fetched first, so pc already points past the branch when the offset is
			// added, which matches operand().
			int offset = (byte)fetch();
			if (condition(op)) pc = (pc + offset) & 0xFFFF;
			break;
		}
		case 0x3:
			stack(op);
			break;
		case 0x4:
			a = unary(op & 15, a);
			break;
		case 0x5:
			b = unary(op & 15, b);
			break;
		case 0x6:
		case 0x7: {
			int ea = address(op >> 4 == 6 ? 2 : 3);
			int n = op & 15;
			// Column 14 is JMP. Column 13 is TST, which sets flags only and writes nothing. Column
			// 15 is CLR, which writes 0 without reading. All other columns read, modify and write
			// back.
			if (n == 0xE) pc = ea;
			else if (n == 0xD) unary(n, read(ea));
			else if (n == 0xF) write(ea, unary(n, 0));
			else write(ea, unary(n, read(ea)));
			break;
		}
		default:
			memoryOperation(op);
		}
		return cycles;
	}

	private int interrupt(int vector) {
		// After WAI the registers are already stacked, so the push is skipped and 4 cycles are
		// charged instead of 12.
		int cycles = waiting ? 4 : 12;
		if (!waiting) pushAll();
		waiting = false;
		opcode = -1;
		cc |= I;
		pc = read16(vector);
		return cycles;
	}

	private void inherent(int op) {
		switch (op) {
		// TAP keeps the six flag bits, and TPA reads them back with the two unused top bits set.
		case 0x06: cc = a & 0x3F; break;
		case 0x07: a = cc | 0xC0; break;
		case 0x08: x = (x + 1) & 0xFFFF; zero(x); break;
		case 0x09: x = (x - 1) & 0xFFFF; zero(x); break;
		case 0x0A: cc &= ~V; break;
		case 0x0B: cc |= V; break;
		case 0x0C: cc &= ~C; break;
		case 0x0D: cc |= C; break;
		case 0x0E: cc &= ~I; break;
		case 0x0F: cc |= I; break;
		case 0x10: a = subtract(a, b, 0); break;
		case 0x11: subtract(a, b, 0); break;
		case 0x16: b = logic(a); break;
		case 0x17: a = logic(b); break;
		case 0x19: decimalAdjust(); break;
		case 0x1B: a = add(a, b, 0); break;
		default: break;
		}
	}

	private void stack(int op) {
		switch (op) {
		// TSX adds one and TXS subtracts one because sp addresses the next free byte while X
		// points at the last pushed byte.
		case 0x30: x = (sp + 1) & 0xFFFF; break;
		case 0x31: sp = (sp + 1) & 0xFFFF; break;
		case 0x32: a = pull(); break;
		case 0x33: b = pull(); break;
		case 0x34: sp = (sp - 1) & 0xFFFF; break;
		case 0x35: sp = (x - 1) & 0xFFFF; break;
		case 0x36: push(a); break;
		case 0x37: push(b); break;
		case 0x39: pc = pull16(); break;
		case 0x3B:
			// RTI pulls in the reverse of pushAll's order: cc, B, A, X, then pc.
			cc = pull() & 0x3F;
			b = pull();
			a = pull();
			x = pull16();
			pc = pull16();
			break;
		case 0x3E:
			pushAll();
			// WAI stacks everything now; instruction() then idles until an interrupt, which skips
			// its own push.
			waiting = true;
			break;
		// Of the named row-3 opcodes, only SWI (0x3F) reaches here; it stacks the registers, masks
		// IRQ and jumps through 0xFFFA.
		default:
			pushAll();
			cc |= I;
			pc = read16(0xFFFA);
		}
	}

	/** 0x80-0xFF: アキュムレータ、X、SP とメモリの命令 */
	private void memoryOperation(int op) {
		// mode 0 is immediate, 1 direct, 2 indexed and 3 extended, the same numbering address()
		// takes.
		int mode = (op >> 4) & 3;
		int n = op & 15;
		boolean accB = op >= 0xC0;
		if (n >= 12) {
			switch (n) {
			case 12: {
				int m = mode == 0 ? fetch16() : read16(address(mode));
				// CPX: Z comes from the whole 16-bit difference, while N and V come from the high
				// bytes' difference only; C is left unchanged.
				int high = (x >> 8) - (m >> 8);
				cc &= ~(N | Z | V);
				if (((x - m) & 0xFFFF) == 0) cc |= Z;
				if ((high & 0x80) != 0) cc |= N;
				if ((((x >> 8) ^ (m >> 8)) & ((x >> 8) ^ high) & 0x80) != 0) cc |= V;
				break;
			}
			case 13: {
				// Java evaluates pc before calling fetch(), so pc + 1 is the address after the
				// two-byte BSR; e.g. a BSR at 0x2000 with offset 0x10 goes to 0x2012. Mode 0 is
				// BSR (0x8D); the other modes are JSR.
				int target = mode == 0 ? (pc + 1 + (byte)fetch()) & 0xFFFF : address(mode);
				push16(pc);
				pc = target;
				break;
			}
			case 14: {
				int m = logic16(mode == 0 ? fetch16() : read16(address(mode)));
				if (accB) x = m; else sp = m;
				break;
			}
			default: {
				int m = logic16(accB ? x : sp);
				int ea = address(mode);
				// The high byte goes at ea and the low byte at ea+1, with wraparound.
				write(ea, m >> 8);
				write((ea + 1) & 0xFFFF, m & 0xFF);
			}
			}
			return;
		}
		int acc = accB ? b : a;
		// Column 7 is the store; logic() sets N and Z from the stored value and clears V.
		if (n == 7) {
			write(address(mode), logic(acc));
			return;
		}
		int m = mode == 0 ? fetch() : read(address(mode));
		switch (n) {
		case 0x0: acc = subtract(acc, m, 0); break;
		case 0x1: subtract(acc, m, 0); break;
		case 0x2: acc = subtract(acc, m, cc & C); break;
		case 0x4: acc = logic(acc & m); break;
		case 0x5: logic(acc & m); break;
		case 0x6: acc = logic(m); break;
		case 0x8: acc = logic(acc ^ m); break;
		case 0x9: acc = add(acc, m, cc & C); break;
		case 0xA: acc = logic(acc | m); break;
		// Only column 0xB (ADD) reaches default, since column 3 is unnamed and column 7 returned
		// above.
		default: acc = add(acc, m, 0); break;
		}
		if (accB) b = acc; else a = acc;
	}

	/** 1 直接, 2 インデックス, 3 拡張の実効アドレス */
	private int address(int mode) {
		switch (mode) {
		case 1: return fetch();
		// Indexed: an unsigned byte offset is added to X with 64K wraparound, e.g. X=0xFFF0 and
		// offset 0x20 give 0x0010.
		case 2: return (fetch() + x) & 0xFFFF;
		default: return fetch16();
		}
	}

	private boolean condition(int op) {
		boolean c = (cc & C) != 0, z = (cc & Z) != 0, n = (cc & N) != 0, v = (cc & V) != 0;
		switch (op & 15) {
		case 0x0: return true;
		case 0x2: return !(c || z);
		case 0x3: return c || z;
		case 0x4: return !c;
		case 0x5: return c;
		case 0x6: return !z;
		case 0x7: return z;
		case 0x8: return !v;
		case 0x9: return v;
		case 0xA: return !n;
		case 0xB: return n;
		case 0xC: return n == v;
		case 0xD: return n != v;
		case 0xE: return !z && n == v;
		// Default is BLE (0xF); 0x1 never gets here because it is unnamed.
		default: return z || n != v;
		}
	}

	  ////////////////
	 //// 演算 ////
	////////////////

	private void flagsNZ(int r) {
		// Works on unmasked results: it looks only at bit 7 and the low byte, so add and subtract
		// can pass sums above 0xFF or negative differences.
		cc &= ~(N | Z);
		if ((r & 0x80) != 0) cc |= N;
		if ((r & 0xFF) == 0) cc |= Z;
	}

	private void zero(int r) {
		// Tests the full 16-bit value of X.
		cc = (r == 0) ? cc | Z : cc & ~Z;
	}

	private int logic(int r) {
		cc &= ~V;
		flagsNZ(r);
		return r;
	}

	private int logic16(int r) {
		cc &= ~(N | Z | V);
		if ((r & 0x8000) != 0) cc |= N;
		if (r == 0) cc |= Z;
		return r;
	}

	private int add(int acc, int m, int carry) {
		// Example 0x7F + 0x01: the low nibbles 15+1 exceed 15, so H is set; two positive operands
		// give the negative 0x80, so V and N are set; r stays at or below 0xFF, so C is clear.
		int r = acc + m + carry;
		cc &= ~(H | V | C);
		if ((acc & 15) + (m & 15) + carry > 15) cc |= H;
		if ((~(acc ^ m) & (acc ^ r) & 0x80) != 0) cc |= V;
		if (r > 0xFF) cc |= C;
		flagsNZ(r);
		return r & 0xFF;
	}

	private int subtract(int acc, int m, int borrow) {
		// Example 0x00 - 0x01 = -1: C is set as a borrow, the low byte 0xFF sets N, and V stays
		// clear; H is not touched.
		int r = acc - m - borrow;
		cc &= ~(V | C);
		if (((acc ^ m) & (acc ^ r) & 0x80) != 0) cc |= V;
		if (r < 0) cc |= C;
		flagsNZ(r);
		return r & 0xFF;
	}

	/** NEG COM LSR ROR ASR ASL ROL DEC INC TST CLR (下位4ビットで選ぶ) */
	private int unary(int n, int m) {
		int r;
		switch (n) {
		case 0x0:
			// NEG sets C for any nonzero result and V only for 0x80, whose negation is itself.
			r = -m & 0xFF;
			cc &= ~(V | C);
			if (r == 0x80) cc |= V;
			if (r != 0) cc |= C;
			break;
		case 0x3:
			r = ~m & 0xFF;
			cc = (cc & ~V) | C;
			break;
		case 0x4: return shift(m >> 1, m & 1);
		// ROR shifts the old carry (bit 0 of cc) into bit 7; ROL below shifts it into bit 0.
		case 0x6: return shift((m >> 1) | ((cc & C) << 7), m & 1);
		case 0x7: return shift((m >> 1) | (m & 0x80), m & 1);
		case 0x8: return shift((m << 1) & 0xFF, m >> 7);
		case 0x9: return shift(((m << 1) | (cc & C)) & 0xFF, m >> 7);
		case 0xA:
			r = (m - 1) & 0xFF;
			// DEC overflows only from 0x80 and INC only from 0x7F; neither touches C.
			cc = (m == 0x80) ? cc | V : cc & ~V;
			break;
		case 0xC:
			r = (m + 1) & 0xFF;
			cc = (m == 0x7F) ? cc | V : cc & ~V;
			break;
		case 0xD:
			r = m;
			cc &= ~(V | C);
			break;
		default:
			r = 0;
			cc &= ~(V | C);
		}
		flagsNZ(r);
		return r;
	}

	/** シフトとローテートのフラグ。V は N と C の排他的論理和 */
	private int shift(int r, int carry) {
		cc &= ~(V | C);
		if (carry != 0) cc |= C;
		flagsNZ(r);
		// V becomes N xor the new C, e.g. ASL of 0x40 gives 0x80 with C clear, so V is set.
		if (((cc & N) != 0) != (carry != 0)) cc |= V;
		return r;
	}

	private void decimalAdjust() {
		int low = a & 15, high = a >> 4, correction = 0;
		// Example after 0x45 + 0x55 = 0x9A with H clear: the low digit 10 adds 0x06, and the high
		// digit 9 with a low digit above 9 adds 0x60. A becomes 0x00 with C and Z set, which is
		// decimal 100.
		if ((cc & H) != 0 || low > 9) correction |= 0x06;
		if ((cc & C) != 0 || high > 9 || (high > 8 && low > 9)) correction |= 0x60;
		int r = a + correction;
		// C is only ever set here; otherwise it keeps the value the add left.
		if ((correction & 0x60) != 0) cc |= C;
		a = r & 0xFF;
		flagsNZ(a);
	}

	  ////////////////
	 //// メモリ ////
	////////////////

	private int fetch() {
		// Opcode and operand bytes use readSecondary and data uses read, so the two kinds of
		// access reach the stream through separate calls.
		int value = bus.readSecondary(pc);
		pc = (pc + 1) & 0xFFFF;
		return value;
	}

	private int fetch16() {
		int high = fetch();
		return (high << 8) | fetch();
	}

	private int read(int address) {
		return bus.read(address);
	}

	private int read16(int address) {
		int high = read(address);
		return (high << 8) | read((address + 1) & 0xFFFF);
	}

	private void write(int address, int value) {
		bus.writeValue(address, value);
	}

	private void push(int value) {
		// Post-decrement keeps sp on the next free byte; pull() pre-increments to match.
		write(sp, value);
		sp = (sp - 1) & 0xFFFF;
	}

	private void push16(int value) {
		// The low byte goes first, so the high byte ends at the lower address, where pull16 reads
		// it first.
		push(value & 0xFF);
		push(value >> 8);
	}

	private int pull() {
		sp = (sp + 1) & 0xFFFF;
		return read(sp);
	}

	private int pull16() {
		int high = pull();
		return (high << 8) | pull();
	}

	private void pushAll() {
		push16(pc);
		push16(x);
		push(a);
		push(b);
		// cc goes last, with bits 6 and 7 set, so RTI pulls it first.
		push(cc | 0xC0);
	}

	  ////////////////////////////////////
	 //// ペリフェラル・インタフェイス ////
	////////////////////////////////////

	/**
	 * デバッグ実行。ブレークポイントとステップ実行を調べながら1命令を実行する。
	 * 実行ポイントでは命令を実行する前に止まり、0 を返す。
	 */
	public final int debugStep() {
		RecordingValueStream rec = recorder;
		int start = pc;
		// Exec points are ignored while WAI idles, because no instruction is fetched.
		boolean point = !waiting && rec.secondaryFlags[start] != 0;
		// Stops before anything runs and returns 0 cycles; skipPoint, set by checkStop, lets the
		// same point pass once after resuming.
		if (point && !skipPoint && execTriggers[start] != 0) {
			stopCommand = execTriggers[start];
			stopped = true;
			return 0;
		}
		skipPoint = false;
		// Resets the recorder's position and touched marks so they describe only this instruction.
		rec.pos = 0;
		rec.touchedFlags = 0;
		bus = rec;
		int cycles;
		try {
			cycles = execute();
		} finally {
			// Runs even if execution throws, so the plain memory is always restored.
			bus = memory;
		}
		// EXEC is masked off, so only read and write marks count as data hits.
		int touched = rec.touchedFlags & ~EXEC;
		if ((touched & DATA) != 0 && (touched & TRIGGER) != 0) {
			stopCommand = touched & TRIGGER;
			stopped = true;
		}
		if (opcode >= 0 && (debug || point || (touched & DATA) != 0)) trace(start);
		if (speed == 0) {
			stopped = true;
		} else if (speed > 0) {
			if (stepFirst) {
				// Only the first stepped instruction decides whether a call is being stepped over.
				stepCall = opcode == 0x8D || opcode == 0xAD || opcode == 0xBD || opcode == 0x3F;
				stepFirst = false;
			}
			// Speed 1 stops at once unless a call started, and otherwise when sp is back at or
			// above its start. Speed n stops when sp has risen 2*(n-1) above the start, e.g.
			// setStepMode(2) at sp 0x01F0 stops once sp reaches 0x01F2.
			if (speed == 1 ? !stepCall || sp >= stepStack : sp >= stepStack + 2 * (speed - 1)) stopped = true;
		}
		return cycles;
	}

	/** 実行した命令を、記録した値から逆アセンブルして出力する。 */
	private void trace(int address) {
		// Takes the first length(opcode) recorded values as the instruction bytes; instruction()
		// fetches the opcode and all its operand bytes before any other access.
		int[] bytes = new int[length(opcode)];
		recorder.pos = 0;
		for (int i = 0; i < bytes.length; i++) bytes[i] = recorder.popValue();
		StringBuffer line = new StringBuffer();
		disassemble(line, bytes, 0, address);
		// Log.pad with 28 minus the text length lines the registers up in one column.
		line.append(Log.pad("", 28 - line.length())).append(getRegisters());
		if (attributes != null && attributes[0] != null) line.insert(0, attributes[0]);
		if (attributes != null && attributes[2] != null) line.append(attributes[2]);
		Log.info(BreakPoints.tagPrefixes[0], line.toString());
	}

	/** 止める要求 (trap) があるか、止まる条件に達していれば停止する。 */
	public final boolean checkStop(boolean trap) {
		if (!trap && !stopped) return false;
		// A trap alone reports trigger 0; a pending stop keeps the trigger debugStep recorded.
		if (!stopped) stopCommand = 0;
		stopped = false;
		// Set so that the exec point at the stop address does not stop again on the next
		// debugStep.
		skipPoint = true;
		position = pc;
		return true;
	}

	public final boolean isTracing() {
		return ready;
	}

	public final void setStepMode(int mode) {
		speed = mode;
		// The stack depth at this moment is the reference for step modes 1-3.
		stepStack = sp;
		stepFirst = true;
		stopped = false;
		position = -1;
	}

	/** 停止中はそのプログラムカウンタ、実行中は -1、デバッグ実行でなければ -2。 */
	public final int getStopAddress() {
		return ready ? position : -2;
	}

	/** 停止したポイントのトリガ (コマンドブロックのビット)。 */
	public final int getStopTrigger() {
		return stopCommand;
	}

	/**
	 * "0xF000" (実行)、"R=0x20" (読み込み)、"W=0x20" (書き込み)、"RW=0x20" の種類を返す。
	 */
	public final int pointKind(String symbol, int address) {
		// Addresses outside 0-0xFFFF give -1. The result is the key setPoint takes (0 exec, 1
		// read, 2 write, 3 both); the kind is upper-cased, so "rw=0x20" gives 3.
		if (address < 0 || address > 0xFFFF) return -1;
		int equals = symbol.indexOf('=');
		String kind = equals < 0 ? "PC" : symbol.substring(0, equals).toUpperCase();
		return kind.equals("PC") ? 0 : kind.equals("R") ? 1 : kind.equals("W") ? 2 : kind.equals("RW") ? 3 : -1;
	}

	public final void setPoint(int key, int address, int trigger) {
		// Key 0 sets an execution mark and its trigger; bits 1 and 2 set read and write marks with
		// the trigger in the low 17 bits.
		if (key == 0) {
			recorder.secondaryFlags[address] = EXEC;
			execTriggers[address] = trigger;
		}
		if ((key & 1) != 0) recorder.readFlags[address] = DATA | trigger;
		if ((key & 2) != 0) recorder.writeFlags[address] = DATA | trigger;
	}

	public final void clearPoints() {
		Arrays.fill(recorder.secondaryFlags, 0);
		Arrays.fill(recorder.readFlags, 0);
		Arrays.fill(recorder.writeFlags, 0);
		Arrays.fill(execTriggers, 0);
	}

	/** そのアドレスに置かれたポイントの印。なければ 0。 */
	public final int getAttribute(int address) {
		return recorder.secondaryFlags[address] | recorder.readFlags[address] | recorder.writeFlags[address];
	}

	public final void setTracing(boolean enabled) {
		ready = enabled;
	}

	public final void setDebug(boolean enabled) {
		debug = enabled;
	}

	/** 出力の属性 (0: 行の前, 2: 行の後ろ)。 */
	public final void setConsoleAttributes(String[] attributes) {
		this.attributes = attributes;
	}

	public final String getRegisters() {
		return "PC=" + Log.toHex(pc, 2) + " A=" + Log.toHex(a, 1) + " B=" + Log.toHex(b, 1)
			+ " X=" + Log.toHex(x, 2) + " SP=" + Log.toHex(sp, 2) + " CC=" + Log.toHex(cc | 0xC0, 1);
	}

	/** values[index] の1命令を "F000 : 86 41     LDAA #$41" の形で足し、次の index を返す。 */
	public final int disassemble(StringBuffer buffer, int[] values, int index, int address) {
		int length = length(values[index]);
		// An instruction cut off by the end of values adds nothing, and index comes back
		// unchanged.
		if (index + length > values.length) return index;
		// The instruction's own address, also used for relative targets.
		int at = (address + index) & 0xFFFF;
		buffer.append(Log.toHex(at, 2)).append(" :");
		for (int i = 0; i < 3; i++) {
			buffer.append(i < length ? " " + Log.toHex(values[index + i], 1) : "   ");
		}
		String name = mnemonic(values[index]);
		buffer.append("  ").append(name == null ? "???" : Log.pad(name, 5) + operand(values, index, at));
		return index + length;
	}
}
