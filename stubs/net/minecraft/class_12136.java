// Stand-in for Minecraft's SamplerCache (class_12136): one sampler per filter mode.
package net.minecraft;

import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuSampler;

import java.util.EnumMap;
import java.util.Map;

public final class class_12136 {
	private final Map<FilterMode, GpuSampler> samplers = new EnumMap<>(FilterMode.class);

	public synchronized GpuSampler method_75294(FilterMode filter) {
		return samplers.computeIfAbsent(filter, GpuSampler::new);
	}
}
