// Stand-in for Blaze3D's RenderSystem: the device, the sampler cache and the shader fog buffer.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.buffers.GpuBufferSlice;

import net.minecraft.class_12136;

public final class RenderSystem {
	private static GpuDevice device;
	private static final class_12136 samplers = new class_12136();
	private static GpuBufferSlice shaderFog;

	private RenderSystem() {
	}

	// The stand-in has no window: the first caller gets a device that records its calls.
	public static synchronized GpuDevice getDevice() {
		// Minecraft's RenderSystem throws IllegalStateException here when no device was
		// initialized, where this stub makes one.
		if (device == null) device = new RecordingDevice();
		return device;
	}

	public static class_12136 getSamplerCache() {
		return samplers;
	}

	public static GpuBufferSlice getShaderFog() {
		return shaderFog;
	}
}
