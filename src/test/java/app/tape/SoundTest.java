/*
 * Tests the AudioChannel that the machine builds. The beep level from the SYS line sets the
 * largest sample, and smoothing level 2 holds samples until enough are gathered. A machine with no
 * sound line still runs its ROM.
 */
package app.tape;

import static org.junit.Assert.*;

import app.stream.Machines;
import app.stream.Sequencer;
import hal8999.j68.machine.Mb6880Machine;
import hal8999.j68.memory.MemoryBus;

import java.io.File;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SoundTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Runs LDAA #$01 STAA $EE80 (the loudest beep level) through the channel; the largest sample. */
	private int beep(String level) throws IOException {
		Mb6880Machine machine = Machines.build(tmp.getRoot(), "SYS\t" + level);
		AudioChannel channel = (AudioChannel)machine.sound;
		Sequencer cpu = Machines.cpu(machine);
		// The loop is LDAA #1, STAA $EE80, then BRA -7 back to 0x1000.
		Machines.poke(Machines.bus(machine), 0x1000, 0x86, 0x01, 0xB7, 0xEE, 0x80, 0x20, 0xF9);
		cpu.pc = 0x1000;
		// Each instruction's cycle count is fed to the channel as elapsed time.
		for (int i = 0; i < 600; i++) channel.read(cpu.execute());
		int max = 0;
		for (int i = 0; i + 1 < channel.count; i += 2) {
			// Samples are stored as little-endian signed 16-bit pairs in chunk.
			max = Math.max(max, Math.abs((short)(channel.chunk[i] & 0xFF | channel.chunk[i + 1] << 8)));
		}
		return max;
	}

	@Test
	public void beepLevelGivesSamplesAndLevelZeroSilence() throws IOException {
		assertEquals(31744, beep("5"));
		assertEquals(31744, beep("5,0"));								// a later value fills the next slot
		assertEquals(0, beep("0"));
	}

	@Test
	public void smoothLevelGathersSamplesBeforeHandingThemOver() throws IOException {
		Mb6880Machine machine = Machines.build(tmp.getRoot());
		AudioChannel channel = (AudioChannel)machine.sound;
		channel.setLevel(2);
		// CLOCK << 6 units make one second, so dividing by 100 gives 10 ms.
		channel.read((Sequencer.CLOCK << 6) / 100);					// 10 msec of samples
		int gathered = channel.count;
		// After 10 ms the samples are still held; after 20 ms they are handed over and count
		// returns to 0.
		channel.execute();
		assertEquals(gathered, channel.count);
		channel.read((Sequencer.CLOCK << 6) / 100);
		channel.execute();
		assertEquals(0, channel.count);
		channel.setLevel(0);
		channel.read(1 << 12);
		channel.execute();
		assertEquals(0, channel.count);
	}

	@Test
	public void withoutALineTheMachineRunsThrottled() throws IOException, InterruptedException {
		// The ROM runs INC $0010 and then BRA -5 back to F000, which is the reset vector.
		File rom = Machines.rom(tmp.getRoot(), new int[][] {{0xF000, 0x7C, 0x00, 0x10, 0x20, 0xFB}, {0xFFFE, 0xF0, 0x00}});
		Mb6880Machine machine = Machines.build(tmp.getRoot(), "R_68\t" + rom.getPath());
		assertFalse(machine.sound.isBusy());
		MemoryBus bus = Machines.bus(machine);
		Machines.poke(bus, 0x0010, 0);
		machine.start();
		Thread.sleep(300);
		machine.exit();
		// Only a change is checked, because the byte counter wraps at 256.
		assertTrue(Machines.peek(bus, 0x0010) != 0);
	}
}
