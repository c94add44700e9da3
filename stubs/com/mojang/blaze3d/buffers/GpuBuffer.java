// Stand-in for Blaze3D's GpuBuffer: a labelled block of bytes that can be mapped for writing; nothing reaches a GPU.
package com.mojang.blaze3d.buffers;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.function.Supplier;

public class GpuBuffer implements AutoCloseable {
	private final String label;
	private final ByteBuffer data;
	private boolean closed;

	/**
	 * usage is ignored in this stub; Blaze3D's GpuBuffer keeps it, and mapping checks it.
	 */
	public GpuBuffer(Supplier<String> label, int usage, int size) {
		this.label = label.get();
		this.data = ByteBuffer.allocateDirect(size).order(ByteOrder.nativeOrder());
	}

	public int size() {
		return data.capacity();
	}

	@Override
	public void close() {
		closed = true;
	}

	// The whole store, from position 0, for a mapping.
	public ByteBuffer contents() {
		if (closed) throw new IllegalStateException("Buffer " + label + " is closed");
		return data.duplicate().order(ByteOrder.nativeOrder()).clear();
	}

	@Override
	public String toString() {
		return "buffer '" + label + "' (" + size() + " bytes)";
	}

	public interface MappedView extends AutoCloseable {
		ByteBuffer data();

		@Override
		void close();
	}
}
