// Stand-in for Minecraft's StructurePlacementData (class_3492): how a template is placed (here: whether its entities are left out).
package net.minecraft;

public class class_3492 {
	private boolean ignoreEntities;

	public class_3492 method_15133(boolean ignoreEntities) {
		this.ignoreEntities = ignoreEntities;
		return this;
	}

	public boolean method_15135() {
		return ignoreEntities;
	}
}
