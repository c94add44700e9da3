// Stand-in for Minecraft's BlockEntityProvider (class_2343): only the members this mod calls.
package net.minecraft;

// A block whose states carry a block entity; the level makes one when such a state is set.
public interface class_2343 {
	class_2586 method_10123(class_2338 pos, class_2680 state);
}
