/*
 * Tests the 6800 core Sequencer against the memory bus of a machine built from a test ROM. The ROM
 * puts RTI (0x3B) at F100, F200 and F300. Its vectors at FFF8 send IRQ to F100, SWI to F200, NMI
 * to F300 and reset to F000. A separate PulseLatch feeds interrupts to the test CPU. run() pokes a
 * program at 0x1000 and steps until PC passes its last byte, returning cycles in units of 1 << 6
 * per CPU cycle. The breakpoint test drives the machine's own CPU through its debugger instead.
 */
package app.stream;

import static org.junit.Assert.*;

import hal8999.assembler.Mc6800Assembler;
import hal8999.assembler.tools.memory.RecordFormatter;
import hal8999.j68.machine.Mb6880Machine;
import hal8999.j68.machine.PulseLatch;
import hal8999.j68.memory.MemoryBus;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SequencerTest {
	private static final int C = 0x01, V = 0x02, Z = 0x04, N = 0x08, I = 0x10, H = 0x20;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private Mb6880Machine machine;
	private MemoryBus bus;
	private PulseLatch latch = new PulseLatch();
	private Sequencer cpu;

	@Before
	public void setUp() throws IOException {
		File rom = Machines.rom(tmp.getRoot(), new int[][] {
			{0xF100, 0x3B}, {0xF200, 0x3B}, {0xF300, 0x3B},
			{0xFFF8, 0xF1, 0x00, 0xF2, 0x00, 0xF3, 0x00, 0xF0, 0x00}});
		machine = Machines.build(tmp.getRoot(), "R_68\t" + rom.getPath());
		bus = Machines.bus(machine);
		cpu = new Sequencer(latch, bus);
		// SP is set so that pushes land at the top of page 1.
		cpu.sp = 0x01FF;
	}

	/** Runs the bytes placed at $1000 until the PC reaches their end; returns the cycles in units. */
	private int run(int... program) {
		Machines.poke(bus, 0x1000, program);
		cpu.pc = 0x1000;
		int cycles = 0;
		// The 1000-step cap ends a program whose PC never reaches its end.
		for (int i = 0; i < 1000 && cpu.pc != 0x1000 + program.length; i++) {
			cycles += cpu.execute();
		}
		return cycles;
	}

	private void flags(int expected) {
		// The values are compared as binary strings so a failure shows which flag bits differ.
		assertEquals(Integer.toBinaryString(expected), Integer.toBinaryString(cpu.cc & (H | N | Z | V | C)));
	}

	@Test
	public void arithmeticSetsTheFlags() {
		// 0x7F + 1 = 0x80: the sign changes, which sets V and N, and the carry out of bit 3 sets
		// H. The two instructions take 2 + 2 cycles.
		assertEquals(4 << 6, run(0x86, 0x7F, 0x8B, 0x01));		// LDAA #$7F ADDA #1
		assertEquals(0x80, cpu.a);
		flags(H | N | V);
		run(0x86, 0xFF, 0x8B, 0x01);								// ADDA: carry out, zero
		flags(H | Z | C);
		// 0x10 + 0x05 + carry 1 = 0x16.
		run(0x0D, 0x86, 0x10, 0x89, 0x05);						// SEC ADCA
		assertEquals(0x16, cpu.a);
		run(0x86, 0x00, 0x80, 0x01);								// SUBA: borrow
		assertEquals(0xFF, cpu.a);
		flags(N | C);
		// 0x80 - 1 = 0x7F is a signed overflow, so only V is set.
		run(0x86, 0x80, 0x80, 0x01);								// SUBA: overflow
		flags(V);
		run(0x0D, 0x86, 0x10, 0x82, 0x05);						// SEC SBCA
		assertEquals(0x0A, cpu.a);
		run(0x86, 0x05, 0x81, 0x05);								// CMPA keeps A
		assertEquals(0x05, cpu.a);
		flags(Z);
		run(0x86, 0x19, 0x8B, 0x28, 0x19);						// 19+28 DAA = 47
		assertEquals(0x47, cpu.a);
		run(0x86, 0x99, 0x8B, 0x01, 0x19);						// 99+01 DAA = 00 carry
		assertEquals(0x00, cpu.a);
		assertEquals(C, cpu.cc & C);
		// 0xF0 & 0x3C = 0x30, then | 0x01 = 0x31, then ^ 0xFF = 0xCE.
		run(0xC6, 0xF0, 0xC4, 0x3C, 0xCA, 0x01, 0xC8, 0xFF);	// ANDB ORAB EORB
		assertEquals(0xCE, cpu.b);
		// ASLA turns 0x81 into 0x02 with C set; RORA then gives 0x81 with C clear; ASRA gives
		// 0xC0.
		run(0x86, 0x81, 0x48, 0x46, 0x47);						// ASLA RORA ASRA
		assertEquals(0xC0, cpu.a);
		// NEGA leaves 0x80, DECA gives 0x7F, and COMA gives 0x80 with C set.
		run(0x86, 0x80, 0x40, 0x4A, 0x43);						// NEGA DECA COMA
		assertEquals(0x80, cpu.a);
		flags(N | C);
	}

	@Test
	public void branchesFollowTheFlags() {
		// 0x80 is -128 as a signed value, so BLT skips LDAA #$11 and BRA skips LDAA #$22.
		run(0x86, 0x80, 0x81, 0x01, 0x2D, 0x02, 0x86, 0x11, 0x20, 0x02, 0x86, 0x22);	// BLT taken
		assertEquals(0x80, cpu.a);
		// CMPA sets Z, but LDAB #$11 clears it, so BLS also falls through and B ends as 0x22.
		run(0x86, 0x01, 0x81, 0x01, 0x26, 0x02, 0xC6, 0x11, 0x23, 0x02, 0xC6, 0x22);	// BNE, BLS not taken
		assertEquals(0x22, cpu.b);
		// The cycles are 2 + 4 + 4: BEQ is not taken and BGT is taken, yet both cost the same.
		assertEquals(10 << 6, run(0x86, 0x05, 0x27, 0x00, 0x2E, 0x00));		// LDAA BEQ BGT
	}

	@Test
	public void stackAndSubroutines() {
		// LDS #$01FF LDAA #$5A JSR $1020 NOP; $1020: BSR $1023 RTS; $1023: PSHA PULB LDX $01FC RTS
		Machines.poke(bus, 0x1020, 0x8D, 0x01, 0x39, 0x36, 0x33, 0xFE, 0x01, 0xFC, 0x39);
		// JSR pushes 0x1008 and BSR pushes 0x1022 at 01FC. LDX $01FC reads that return address
		// back.
		run(0x8E, 0x01, 0xFF, 0x86, 0x5A, 0xBD, 0x10, 0x20, 0x01);
		assertEquals(0x5A, cpu.b);
		assertEquals(0x01FF, cpu.sp);
		assertEquals(0x1008, Machines.peek(bus, 0x01FE) << 8 | Machines.peek(bus, 0x01FF));
		assertEquals(0x1022, cpu.x);
	}

	@Test
	public void indexedAddressing() {
		Machines.poke(bus, 0x0805, 0x42);
		// The cycles are LDX 3, LDAA 5 indexed, STAA 6 indexed, INX 4 and CPX 3. CPX finds X equal
		// to 0x0801, which sets Z.
		assertEquals((3 + 5 + 6 + 4 + 3) << 6, run(0xCE, 0x08, 0x00, 0xA6, 0x05, 0xA7, 0x06, 0x08, 0x8C, 0x08, 0x01));
		assertEquals(0x42, Machines.peek(bus, 0x0806));
		assertEquals(0x0801, cpu.x);
		flags(Z);
		run(0xCE, 0x08, 0x00, 0x6C, 0x06, 0x6F, 0x05);			// INC 6,X CLR 5,X
		assertEquals(0x43, Machines.peek(bus, 0x0806));
		assertEquals(0, Machines.peek(bus, 0x0805));
	}

	@Test
	public void interruptsAndReset() {
		run(0x0F);													// SEI
		Machines.poke(bus, 0x1001, 0x01, 0x01, 0x01);
		// IRQ is a level, so it stays raised until latch.reset().
		latch.addFlags(PulseLatch.IRQ);
		cpu.execute();
		assertEquals(0x1002, cpu.pc);								// masked
		cpu.cc &= ~I;
		// Taking the IRQ costs 12 cycles and pushes 7 bytes, moving SP from 0x01FF to 0x01F8.
		assertEquals(12 << 6, cpu.execute());
		assertEquals(0xF100, cpu.pc);
		assertEquals(0x01F8, cpu.sp);
		assertEquals(0x10, Machines.peek(bus, 0x01FE));			// PC high pushed
		// IRQ is cleared so that the RTI at F100 does not lead straight back into the handler.
		latch.reset();
		cpu.execute();												// RTI
		assertEquals(0x1002, cpu.pc);
		assertEquals(0x01FF, cpu.sp);
		latch.setEnabled(false);
		latch.pulse();
		// NMI is raised but not yet allowed, so the NOP runs instead.
		cpu.execute();
		assertEquals(0x1003, cpu.pc);								// NMI held back
		latch.setEnabled(true);
		cpu.execute();
		assertEquals(0xF300, cpu.pc);
		cpu.execute();
		cpu.execute();
		// The pulse is consumed on entry: the RTI and the next NOP run without re-entering F300.
		assertNotEquals(0xF300, cpu.pc);							// taken once
		run(0x86, 0x33);
		Machines.poke(bus, 0x1002, 0x3F);							// SWI
		cpu.execute();
		assertEquals(0xF200, cpu.pc);
		assertEquals(I, cpu.cc & I);
		cpu.execute();
		assertEquals(0x33, cpu.a);
		// RTI restores A and returns past the SWI.
		assertEquals(0x1003, cpu.pc);
		Machines.poke(bus, 0x1003, 0x3E);							// WAI
		// WAI stacks the state for 9 cycles and then idles at 1 cycle per call. The NMI then costs
		// only 4 cycles, because the state is already on the stack.
		assertEquals(9 << 6, cpu.execute());
		assertEquals(1 << 6, cpu.execute());
		latch.pulse();
		assertEquals(4 << 6, cpu.execute());
		assertEquals(0xF300, cpu.pc);
		cpu.reset();
		assertEquals(0xF000, cpu.pc);
	}

	@Test
	public void breakpointStopsTheRunAtItsAddress() throws IOException {
		Sequencer target = Machines.cpu(machine);
		BreakPoints points = machine.getDebugger();
		File dbg = tmp.newFile("t.dbg");
		FileWriter out = new FileWriter(dbg);
		// The file gives an execution point at 0x1004 and a write point on 0x0800. The program's
		// STAA $0800 occupies 0x1005 to 0x1007.
		out.write("j68 tracer\n#1\t0x1004\n#1\tW=0x0800\t-cmd=dump\n");
		out.close();
		assertEquals(dbg, points.loadBreakPoints(dbg));
		assertTrue(points.isBreakPoint(0x1004));
		points.setTraceFlag(0, true);
		Machines.poke(bus, 0x1000, 0x01, 0x01, 0x01, 0x01, 0x01, 0xB7, 0x08, 0x00, 0x01, 0x01);
		target.pc = 0x1000;
		assertTrue(points.start());
		for (int i = 0; i < 20 && !points.isPaused(); i++) points.debugStep();
		// The run stops with PC at 0x1004, before that instruction executes.
		assertEquals(0x1004, target.getStopAddress());
		assertEquals(0x1004, target.pc);
		points.handleBreak();
		// Code 0 steps one instruction, to 0x1005; code -1 runs on until the write to 0x0800
		// triggers.
		points.trapWithCode(0);											// one step
		points.start();
		points.debugStep();
		assertTrue(points.isPaused());
		assertEquals(0x1005, target.getStopAddress());
		points.handleBreak();
		points.trapWithCode(-1);										// run on to the write point
		points.start();
		for (int i = 0; i < 20 && !points.isPaused(); i++) points.debugStep();
		assertEquals(0x1008, target.pc);
		assertEquals(1 << 14, target.getStopTrigger());
	}

	@Test
	public void disassemblyText() throws IOException {
		// The last two bytes begin an LDX #, which needs three bytes, so that instruction is cut
		// short.
		int[] code = {0x86, 0x41, 0x26, 0xFC, 0xA7, 0x05, 0xB7, 0x00, 0x10, 0xBD, 0xF0, 0x00, 0x02, 0xCE, 0x12};
		StringBuffer line = new StringBuffer();
		assertEquals(2, cpu.disassemble(line, code, 0, 0xF000));
		assertEquals("F000 : 86 41     LDAA #$41", line.toString());
		line.setLength(0);
		cpu.disassemble(line, code, 2, 0xF000);
		assertEquals("F002 : 26 FC     BNE  $F000", line.toString());
		// Too few bytes remain, so the index comes back unchanged.
		assertEquals(13, cpu.disassemble(line, code, 13, 0xF000));		// cut short
		String source = RecordFormatter.formatRecords(code, 0, 0xF000, code.length);
		assertTrue(source, source.contains("\tBNE\t$-2\t; F002\n\tSTAA\t$05,X\t; F004\n"));
		// The extended STAA to $0010 is written as DB bytes, so reassembly reproduces the same
		// three bytes.
		assertTrue(source, source.contains("\tDB\t$B7,$00,$10\t; F006\n"));
		File asm = tmp.newFile("copy.asm");
		FileWriter out = new FileWriter(asm);
		out.write(source);
		out.close();
		int[] image = new int[0x10000];
		// The assembler returns the length << 16 combined with the start address: 15 << 16 |
		// 0xF000.
		assertEquals(code.length << 16 | 0xF000, new Mc6800Assembler().assembleFile("copy", asm, image, 0));
		for (int i = 0; i < code.length; i++) assertEquals(code[i], image[0xF000 + i]);
	}
}
