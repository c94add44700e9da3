// Stand-in for Fabric API's AbstractWorldRenderContext: what every world render event is handed (only the game renderer).
package net.fabricmc.fabric.api.client.rendering.v1.world;

import net.minecraft.class_757;

public interface AbstractWorldRenderContext {
	class_757 gameRenderer();
}
