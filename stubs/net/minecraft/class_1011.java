// Stand-in for Minecraft's NativeImage (class_1011): a real ARGB pixel array that can be written out as PNG.
package net.minecraft;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Path;

import javax.imageio.ImageIO;

public final class class_1011 implements AutoCloseable {
	private final int width;
	private final int height;
	private int[] pixels;

	public class_1011(int width, int height, boolean useStb) {
		this(class_1012.field_4997, width, height, useStb);
	}

	public class_1011(class_1012 format, int width, int height, boolean useStb) {
		if (width <= 0 || height <= 0) throw new IllegalArgumentException("Invalid image size: " + width + "x" + height);
		this.width = width;
		this.height = height;
		// The format and useStb arguments are ignored: pixels are kept as ARGB ints in a Java
		// array, not in native memory as in Minecraft.
		this.pixels = new int[width * height];
	}

	private int index(int x, int y) {
		if (pixels == null) throw new IllegalStateException("Image is closed");
		if (x < 0 || y < 0 || x >= width || y >= height)
			throw new IllegalArgumentException("(" + x + ", " + y + ") outside of image bounds (" + width + ", " + height + ")");
		return y * width + x;
	}

	// setColorArgb
	public void method_61941(int x, int y, int argb) {
		pixels[index(x, y)] = argb;
	}

	// writeTo: a PNG file.
	public void method_4314(Path path) throws IOException {
		if (pixels == null) throw new IllegalStateException("Image is closed");
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		image.setRGB(0, 0, width, height, pixels, 0, width);
		if (!ImageIO.write(image, "png", path.toFile())) throw new IOException("No PNG writer for " + path);
	}

	@Override
	public void close() {
		pixels = null;
	}

	public enum class_1012 {
		field_4997(4);

		private final int channels;

		class_1012(int channels) {
			this.channels = channels;
		}

		// getChannelCount
		public int method_4335() {
			return channels;
		}
	}
}
