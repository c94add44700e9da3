// Stand-in for Fabric API's WorldRenderContext: the context of the drawing events (nothing beyond the abstract one's).
package net.fabricmc.fabric.api.client.rendering.v1.world;

public interface WorldRenderContext extends AbstractWorldRenderContext {
}
