// Stand-in helper: the GpuDevice RenderSystem hands out; it checks and records each GPU call instead of making it.
package com.mojang.blaze3d.systems;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.OptionalInt;
import java.util.function.Supplier;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.textures.TextureFormat;

import net.minecraft.class_1011;

public final class RecordingDevice implements GpuDevice, CommandEncoder {
	// Only the latest calls are kept.
	private static final int KEEP = 2000;
	private final Deque<String> calls = new ArrayDeque<>();

	private synchronized void record(String call) {
		if (calls.size() == KEEP) calls.removeFirst();
		calls.addLast(call);
	}

	public synchronized List<String> calls() {
		return new ArrayList<>(calls);
	}

	@Override
	public GpuTexture createTexture(Supplier<String> label, int usage, TextureFormat format, int width, int height, int depthOrLayers, int mipLevels) {
		GpuTexture texture = new GpuTexture(usage, label.get(), format, width, height, depthOrLayers, mipLevels);
		record("create " + texture + " " + format);
		return texture;
	}

	@Override
	public GpuTextureView createTextureView(GpuTexture texture) {
		if (texture.isClosed()) throw new IllegalStateException("View of closed " + texture);
		return new GpuTextureView(texture, 0, texture.getMipLevels());
	}

	@Override
	public GpuBuffer createBuffer(Supplier<String> label, int usage, int size) {
		GpuBuffer buffer = new GpuBuffer(label, usage, size);
		record("create " + buffer);
		return buffer;
	}

	@Override
	public CommandEncoder createCommandEncoder() {
		// The device hands out itself, so every encoder writes to the same call log, where
		// Blaze3D's OpenGL device returns a separate encoder object.
		return this;
	}

	@Override
	public void writeToTexture(GpuTexture target, ByteBuffer source, class_1011.class_1012 format, int mipLevel, int depthOrLayer,
			int x, int y, int width, int height) {
		if (target.isClosed()) throw new IllegalStateException("Upload into closed " + target);
		if (x < 0 || y < 0 || x + width > target.getWidth(mipLevel) || y + height > target.getHeight(mipLevel))
			throw new IllegalArgumentException("Upload of " + width + "x" + height + " at " + x + "," + y + " is outside " + target);
		int needed = width * height * format.method_4335();
		if (source.remaining() < needed)
			throw new IllegalArgumentException("Upload needs " + needed + " bytes, the buffer holds " + source.remaining());
		record("upload " + needed + " bytes into " + target);
	}

	@Override
	public void copyTextureToTexture(GpuTexture source, GpuTexture target, int mipLevel, int targetX, int targetY,
			int sourceX, int sourceY, int width, int height) {
		if (source.isClosed() || target.isClosed()) throw new IllegalStateException("Copy between closed textures");
		if (sourceX + width > source.getWidth(mipLevel) || sourceY + height > source.getHeight(mipLevel)
				|| targetX + width > target.getWidth(mipLevel) || targetY + height > target.getHeight(mipLevel))
			throw new IllegalArgumentException("Copy of " + width + "x" + height + " does not fit " + source + " -> " + target);
		record("copy " + width + "x" + height + " " + source + " -> " + target);
	}

	@Override
	public GpuBuffer.MappedView mapBuffer(GpuBuffer buffer, boolean read, boolean write) {
		ByteBuffer data = buffer.contents();
		record("map " + buffer + (read ? " read" : "") + (write ? " write" : ""));
		return new GpuBuffer.MappedView() {
			@Override
			public ByteBuffer data() {
				return data;
			}

			@Override
			public void close() {
				record("unmap " + buffer + ", " + data.position() + " bytes written");
			}
		};
	}

	@Override
	public RenderPass createRenderPass(Supplier<String> label, GpuTextureView colorTexture, OptionalInt clearColor) {
		if (colorTexture.isClosed()) throw new IllegalStateException("Pass into a closed view");
		return new Pass(label.get(), colorTexture);
	}

	private final class Pass implements RenderPass {
		private final String label;
		private final GpuTextureView target;
		private RenderPipeline pipeline;
		private final Map<String, Object> uniforms = new HashMap<>();
		private final Map<String, GpuTextureView> textures = new HashMap<>();
		private boolean closed;

		Pass(String label, GpuTextureView target) {
			this.label = label;
			this.target = target;
		}

		@Override
		public void setPipeline(RenderPipeline pipeline) {
			this.pipeline = pipeline;
		}

		@Override
		public void setUniform(String name, GpuBuffer buffer) {
			uniforms.put(name, buffer);
		}

		@Override
		public void setUniform(String name, GpuBufferSlice slice) {
			uniforms.put(name, slice);
		}

		@Override
		public void bindTexture(String name, GpuTextureView texture, GpuSampler sampler) {
			if (texture != null && texture.isClosed()) throw new IllegalStateException("Sampler " + name + " bound to a closed view");
			textures.put(name, texture);
		}

		@Override
		public void draw(int first, int count) {
			if (closed) throw new IllegalStateException("Pass " + label + " is closed");
			if (pipeline == null) throw new IllegalStateException("Pass " + label + " draws without a pipeline");
			for (String sampler : pipeline.getSamplers())
				if (textures.get(sampler) == null) throw new IllegalStateException("Missing sampler " + sampler + " in " + pipeline);
			for (String uniform : pipeline.getUniforms().keySet())
				if (!uniforms.containsKey(uniform)) throw new IllegalStateException("Missing uniform " + uniform + " in " + pipeline);
			record("draw '" + label + "' " + pipeline + " vertices " + first + ".." + (first + count) + " into " + target.texture()
					+ ", samplers " + pipeline.getSamplers());
		}

		@Override
		public void close() {
			closed = true;
		}
	}
}
