// Stand-in for Minecraft's ChunkPos (class_1923): only the members this mod calls.
package net.minecraft;

public class class_1923 {
	public static long method_8331(int x, int z) {
		return (x & 0xFFFFFFFFL) | (z & 0xFFFFFFFFL) << 32;
	}

	public static long method_37232(class_2338 pos) {
		return method_8331(pos.method_10263() >> 4, pos.method_10260() >> 4);
	}
}
