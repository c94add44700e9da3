// Stand-in for Minecraft's AssetInfo (class_12079): where a skin's texture comes from.
package net.minecraft;

public interface class_12079 {
	// TextureAsset: an asset id and the texture file it points to.
	interface class_12081 extends class_12079 {
		class_2960 comp_3627();
	}

	// TextureAssetInfo: the texture file of an id is textures/<path>.png.
	record class_10726(class_2960 comp_3627, class_2960 comp_3628) implements class_12081 {
		public class_10726(class_2960 id) {
			this(id, class_2960.method_60655(id.method_12836(), "textures/" + id.method_12832() + ".png"));
		}
	}
}
