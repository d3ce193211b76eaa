package stub;

import hal8999.assembler.Mc6800Assembler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * Build step for the stand-in ROM and font images: assembles a stubs/ source with
 * j68's own Mc6800Assembler and writes the bytes from origin to origin+length
 * (bytes the source leaves unset are $FF). Not part of j68.jar.
 * <p>
 * usage: RomImage source.asm origin length image
 */
public final class RomImage {
	public static void main(String[] args) throws IOException {
		int origin = Integer.decode(args[1]).intValue();
		int length = Integer.decode(args[2]).intValue();
		int[] memory = new int[0x10000];
		Arrays.fill(memory, 0xFF);
		if (new Mc6800Assembler().assembleFile("RomImage", new File(args[0]), memory, 0) == 0) {
			throw new IOException("nothing assembled from " + args[0]);
		}
		byte[] image = new byte[length];
		for (int i = 0; i < length; i++) image[i] = (byte)memory[origin + i];
		File out = new File(args[3]);
		out.getParentFile().mkdirs();
		FileOutputStream stream = new FileOutputStream(out);
		try {
			stream.write(image);
		} finally {
			stream.close();
		}
	}
}
