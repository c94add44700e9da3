// Stand-in for Minecraft's RenderPipelines (class_10799): the pipelines the mod names, kept as constants.
package net.minecraft;

import com.mojang.blaze3d.pipeline.RenderPipeline;

public final class class_10799 {
	// GUI_TEXTURED
	public static final RenderPipeline field_56883 = RenderPipeline.builder()
			.withLocation(class_2960.method_60656("pipeline/gui_textured"))
			.withVertexShader(class_2960.method_60656("core/position_tex_color"))
			.withFragmentShader(class_2960.method_60656("core/position_tex_color"))
			.withSampler("Sampler0")
			.build();
	// The snippet the mod's post pass starts from; it adds nothing of its own here.
	public static final RenderPipeline.Snippet field_56838 = RenderPipeline.builder().buildSnippet();

	private class_10799() {
	}
}
