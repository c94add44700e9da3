// Stand-in for Minecraft's PathContext (class_9316): the level a path is searched in, and the mob it is for.
package net.minecraft;

public class class_9316 {
	private final class_1922 world;
	private final class_1308 entity;

	public class_9316(class_1922 world, class_1308 entity) {
		this.world = world;
		this.entity = entity;
	}

	public class_1922 method_57621() {
		return world;
	}

	public class_2680 method_57623(class_2338 pos) {
		return world.method_8320(pos);
	}

	public class_1308 mob() {
		return entity;
	}
}
