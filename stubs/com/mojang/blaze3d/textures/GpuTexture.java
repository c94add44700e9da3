// Stand-in for Blaze3D's GpuTexture: a labelled texture's size and format; nothing is uploaded.
package com.mojang.blaze3d.textures;

public class GpuTexture implements AutoCloseable {
	private final String label;
	private final int width;
	private final int height;
	private final int mipLevels;
	private boolean closed;

	/**
	 * The usage, format and depthOrLayers arguments are dropped here, whereas Blaze3D's GpuTexture
	 * keeps them for getUsage, getFormat and getDepthOrLayers.
	 */
	public GpuTexture(int usage, String label, TextureFormat format, int width, int height, int depthOrLayers, int mipLevels) {
		if (width <= 0 || height <= 0) throw new IllegalArgumentException("Texture " + label + " has no size: " + width + "x" + height);
		this.label = label;
		this.width = width;
		this.height = height;
		this.mipLevels = mipLevels;
	}

	public int getWidth(int mipLevel) {
		return Math.max(1, width >> mipLevel);
	}

	public int getHeight(int mipLevel) {
		return Math.max(1, height >> mipLevel);
	}

	public int getMipLevels() {
		return mipLevels;
	}

	public boolean isClosed() {
		return closed;
	}

	@Override
	public void close() {
		closed = true;
	}

	@Override
	public String toString() {
		return "texture '" + label + "' " + width + "x" + height;
	}
}
