// Stand-in for Minecraft's SkinTextures (class_8685): a player's body, cape and elytra textures and arm model.
package net.minecraft;

import java.util.Optional;
import java.util.UUID;

public record class_8685(class_12079.class_12081 comp_1626, class_12079.class_12081 comp_1627,
		class_12079.class_12081 comp_1628, class_7920 comp_1629, boolean comp_1630) {
	private static final String[] DEFAULT_NAMES = {"alex", "ari", "efe", "kai", "makena", "noor", "steve", "sunny", "zuri"};

	// withOverride: each part the override names replaces this skin's.
	public class_8685 method_74883(class_11892 override) {
		return new class_8685(override.comp_4765().<class_12079.class_12081>map(t -> t).orElse(comp_1626),
				override.comp_4766().<class_12079.class_12081>map(t -> t).orElse(comp_1627),
				override.comp_4767().<class_12079.class_12081>map(t -> t).orElse(comp_1628),
				override.comp_4768().orElse(comp_1629), comp_1630);
	}

	// The default skin of a profile without textures, chosen from the player's UUID as vanilla does:
	// nine names, each slim then wide.
	public static class_8685 defaultFor(UUID id) {
		int index = Math.floorMod(id.hashCode(), DEFAULT_NAMES.length * 2);
		class_7920 model = index < DEFAULT_NAMES.length ? class_7920.field_41122 : class_7920.field_41123;
		String name = DEFAULT_NAMES[index % DEFAULT_NAMES.length];
		class_2960 body = class_2960.method_60656("entity/player/" + model.modelName() + "/" + name);
		return new class_8685(new class_12079.class_10726(body), null, null, model, true);
	}

	@Override
	public String toString() {
		return "skin " + comp_1626.comp_3627() + " (" + comp_1629.modelName() + ")";
	}

	// SkinOverride: the parts an outfit replaces.
	public record class_11892(Optional<class_12079.class_10726> comp_4765, Optional<class_12079.class_10726> comp_4766,
			Optional<class_12079.class_10726> comp_4767, Optional<class_7920> comp_4768) {
	}
}
