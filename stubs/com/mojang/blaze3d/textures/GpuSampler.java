// Stand-in for Blaze3D's GpuSampler: how a bound texture is sampled.
package com.mojang.blaze3d.textures;

public record GpuSampler(FilterMode filter) {
}
