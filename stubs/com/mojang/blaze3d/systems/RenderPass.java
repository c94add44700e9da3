// Stand-in for Blaze3D's RenderPass: pipeline, uniforms and textures bound, then draws.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTextureView;

public interface RenderPass extends AutoCloseable {
	void setPipeline(RenderPipeline pipeline);

	void setUniform(String name, GpuBuffer buffer);

	void setUniform(String name, GpuBufferSlice slice);

	void bindTexture(String name, GpuTextureView texture, GpuSampler sampler);

	void draw(int first, int count);

	@Override
	void close();
}
