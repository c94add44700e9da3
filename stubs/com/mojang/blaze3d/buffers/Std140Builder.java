// Stand-in for Blaze3D's Std140Builder: writes values into a ByteBuffer with the std140 layout's alignment.
package com.mojang.blaze3d.buffers;

import java.nio.ByteBuffer;

import org.joml.Matrix4fc;

public final class Std140Builder {
	private final ByteBuffer buffer;
	private final int start;

	private Std140Builder(ByteBuffer buffer) {
		this.buffer = buffer;
		this.start = buffer.position();
	}

	public static Std140Builder intoBuffer(ByteBuffer buffer) {
		return new Std140Builder(buffer);
	}

	// Pads to the next multiple of the alignment, measured from where this builder started.
	public Std140Builder align(int alignment) {
		int offset = buffer.position() - start;
		int pad = (alignment - offset % alignment) % alignment;
		for (int i = 0; i < pad; i++) buffer.put((byte) 0);
		return this;
	}

	public Std140Builder putVec4(float x, float y, float z, float w) {
		align(16);
		buffer.putFloat(x).putFloat(y).putFloat(z).putFloat(w);
		return this;
	}

	public Std140Builder putIVec4(int x, int y, int z, int w) {
		align(16);
		buffer.putInt(x).putInt(y).putInt(z).putInt(w);
		return this;
	}

	// Column-major, four vec4 columns.
	public Std140Builder putMat4f(Matrix4fc matrix) {
		align(16);
		matrix.get(buffer.position(), buffer);
		buffer.position(buffer.position() + 64);
		return this;
	}
}
