// Stand-in for Blaze3D's RenderPipeline: a named set of shaders, samplers and uniforms, built from snippets.
package com.mojang.blaze3d.pipeline;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.class_10789;
import net.minecraft.class_2960;

public class RenderPipeline {
	private final class_2960 location;
	private final List<String> samplers;
	private final Map<String, class_10789> uniforms;

	/**
	 * The two shader locations are taken but not stored in this stub; Blaze3D's RenderPipeline
	 * keeps them and returns them from getVertexShader and getFragmentShader.
	 */
	protected RenderPipeline(class_2960 location, class_2960 vertexShader, class_2960 fragmentShader,
			List<String> samplers, Map<String, class_10789> uniforms) {
		this.location = location;
		this.samplers = List.copyOf(samplers);
		this.uniforms = Map.copyOf(uniforms);
	}

	public static Builder builder(Snippet... snippets) {
		Builder builder = new Builder();
		for (Snippet snippet : snippets) builder.withSnippet(snippet);
		return builder;
	}

	public List<String> getSamplers() {
		return samplers;
	}

	public Map<String, class_10789> getUniforms() {
		return uniforms;
	}

	@Override
	public String toString() {
		return String.valueOf(location);
	}

	// The parts a pipeline may start from; each is optional.
	public record Snippet(Optional<class_2960> vertexShader, Optional<class_2960> fragmentShader,
			List<String> samplers, Map<String, class_10789> uniforms) {
	}

	public static class Builder {
		private class_2960 location;
		private class_2960 vertexShader;
		private class_2960 fragmentShader;
		private final List<String> samplers = new ArrayList<>();
		private final Map<String, class_10789> uniforms = new LinkedHashMap<>();

		void withSnippet(Snippet snippet) {
			snippet.vertexShader().ifPresent(v -> vertexShader = v);
			snippet.fragmentShader().ifPresent(f -> fragmentShader = f);
			for (String s : snippet.samplers()) withSampler(s);
			snippet.uniforms().forEach(this::withUniform);
		}

		public Builder withLocation(class_2960 location) {
			this.location = location;
			return this;
		}

		public Builder withVertexShader(class_2960 shader) {
			this.vertexShader = shader;
			return this;
		}

		public Builder withFragmentShader(class_2960 shader) {
			this.fragmentShader = shader;
			return this;
		}

		public Builder withSampler(String name) {
			if (samplers.contains(name)) throw new IllegalArgumentException("Sampler " + name + " is already declared");
			samplers.add(name);
			return this;
		}

		public Builder withUniform(String name, class_10789 type) {
			if (uniforms.containsKey(name)) throw new IllegalArgumentException("Uniform " + name + " is already declared");
			uniforms.put(name, type);
			return this;
		}

		public Snippet buildSnippet() {
			return new Snippet(Optional.ofNullable(vertexShader), Optional.ofNullable(fragmentShader),
					List.copyOf(samplers), Map.copyOf(uniforms));
		}

		public RenderPipeline build() {
			if (location == null) throw new IllegalStateException("Pipeline has no location");
			if (vertexShader == null || fragmentShader == null)
				throw new IllegalStateException("Pipeline " + location + " misses a shader");
			return new RenderPipeline(location, vertexShader, fragmentShader, samplers, uniforms);
		}
	}
}
