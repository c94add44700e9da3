// Stand-in for Minecraft's MappableRingBuffer (class_11285): a few buffers used in turn, so one can be written while others are read.
package net.minecraft;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.function.Supplier;

public class class_11285 implements AutoCloseable {
	private static final int BUFFERS = 3;
	private final GpuBuffer[] buffers = new GpuBuffer[BUFFERS];
	private int current;

	public class_11285(Supplier<String> label, int usage, int size) {
		for (int i = 0; i < BUFFERS; i++) {
			int n = i;
			buffers[i] = RenderSystem.getDevice().createBuffer(() -> label.get() + " #" + n, usage, size);
		}
	}

	// The buffer in turn now.
	public GpuBuffer method_71119() {
		return buffers[current];
	}

	// rotate
	public void method_71121() {
		current = (current + 1) % BUFFERS;
	}

	@Override
	public void close() {
		for (GpuBuffer buffer : buffers) buffer.close();
	}
}
