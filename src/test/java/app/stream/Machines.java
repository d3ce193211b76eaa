package app.stream;

import app.tape.AudioChannel;
import hal8999.j68.EmulatorConfig;
import hal8999.j68.machine.Mb6880Machine;
import hal8999.j68.memory.MemoryBus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Builds a machine as MainFrame does, from config lines written to a file, and reaches its
 * CPU and memory map the way the debugger does.
 */
public final class Machines {

	public static Mb6880Machine build(File dir, String... lines) throws IOException {
		File cfg = new File(dir, "test.cfg");
		// Each call overwrites test.cfg in dir, one line per entry.
		PrintWriter out = new PrintWriter(cfg, "UTF-8");
		for (String line : lines) out.println(line);
		out.close();
		EmulatorConfig config = new EmulatorConfig(cfg, "/res/relay");
		return new Mb6880Machine(config, new AudioChannel(config, Sequencer.CLOCK));
	}

	/** A 4K R_68 image with the given bytes at the given addresses (the rest $FF). */
	public static File rom(File dir, int[][] contents) throws IOException {
		byte[] image = new byte[0x1000];
		java.util.Arrays.fill(image, (byte)0xFF);
		for (int[] part : contents) {
			// part[0] is the load address and the rest are bytes. Addresses must lie in
			// $F000-$FFFF.
			for (int i = 1; i < part.length; i++) image[part[0] - 0xF000 + i - 1] = (byte)part[i];
		}
		File file = new File(dir, "rom.bin");
		FileOutputStream stream = new FileOutputStream(file);
		stream.write(image);
		stream.close();
		return file;
	}

	public static Sequencer cpu(Mb6880Machine machine) {
		// Debugger target 0 is the CPU.
		return (Sequencer)machine.getDebugger().targetFor(0);
	}

	public static MemoryBus bus(Mb6880Machine machine) {
		return (MemoryBus)machine.getDebugger().getCursor().memory;
	}

	public static void poke(MemoryBus bus, int address, int... values) {
		ValueStream stream = bus;
		for (int i = 0; i < values.length; i++) stream.writeValue(address + i, values[i]);
	}

	public static int peek(MemoryBus bus, int address) {
		ValueStream stream = bus;
		return stream.read(address);
	}

	private Machines() {
	}
}
