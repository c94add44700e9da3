// Stand-in for Minecraft's SoundInstance (class_1113): one sound the client plays, where and how loud.
package net.minecraft;

public interface class_1113 {
	class_2960 method_4775();

	class_3419 method_4774();

	boolean method_4786();

	boolean method_4787();

	float method_4781();

	float method_4782();

	double method_4784();

	double method_4779();

	double method_4778();

	// shouldAlwaysPlay: played even at volume 0.
	default boolean method_4785() {
		return false;
	}

	// canPlay
	default boolean method_26273() {
		return true;
	}

	// AttenuationType: none (as loud everywhere) or fading linearly with distance.
	enum class_1114 {
		field_5478,
		field_5476
	}
}
