// Stand-in for Blaze3D's GpuTextureView: a view of a texture's mip levels.
package com.mojang.blaze3d.textures;

public class GpuTextureView implements AutoCloseable {
	private final GpuTexture texture;
	private boolean closed;

	/**
	 * baseMipLevel and mipLevels are ignored, where Blaze3D's view keeps and reports them.
	 */
	public GpuTextureView(GpuTexture texture, int baseMipLevel, int mipLevels) {
		this.texture = texture;
	}

	public GpuTexture texture() {
		return texture;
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
		return "view of " + texture;
	}
}
