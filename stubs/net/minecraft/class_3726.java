// Stand-in for Minecraft's ShapeContext (class_3726): only the members this mod calls.
package net.minecraft;

public interface class_3726 {
	static class_3726 method_16194() {
		return Of.ABSENT;
	}

	static class_3726 method_16195(class_1297 entity) {
		return entity == null ? Of.ABSENT : new Of(entity);
	}

	record Of(class_1297 entity) implements class_3726 {
		static final Of ABSENT = new Of(null);
	}
}
