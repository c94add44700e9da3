// Stand-in for Minecraft's ScreenHandler (class_1703): the slots a container screen shows.
package net.minecraft;

public abstract class class_1703 {
	public final class_2371<class_1735> field_7761 = class_2371.method_10211();

	/**
	 * syncId is dropped, unlike Minecraft, whose handler keeps it in a public field.
	 */
	protected class_1703(int syncId) {
	}

	// addSlot: numbers the slot in this handler.
	protected class_1735 method_7621(class_1735 slot) {
		slot.field_7874 = field_7761.size();
		field_7761.add(slot);
		return slot;
	}
}
