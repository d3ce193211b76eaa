/*
 * Writes a 256x192 RGB pixel array to a PNG file, and logs any IOException instead of throwing it.
 */
package hal8999.hexedit;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * 256x192 の RGB 画素を PNG ファイルにする。
 */
public final class ImageWriter {

	public static void write(File file, int[] pixels) {
		BufferedImage image = new BufferedImage(256, 192, BufferedImage.TYPE_INT_RGB);
		// pixels must hold at least 256*192 ints in rows of 256, or setRGB throws.
		image.setRGB(0, 0, 256, 192, pixels, 0, 256);
		try {
			ImageIO.write(image, "png", file);
		} catch (IOException e) {
			Log.error("ScreenShot", e);
		}
	}

	private ImageWriter() {
	}
}
