// Stand-in for Minecraft's ParticleEffect (class_2394): what a particle spawn names (its type and any parameters).
package net.minecraft;

public interface class_2394 {
	// getType
	class_2396<?> method_10295();
}
