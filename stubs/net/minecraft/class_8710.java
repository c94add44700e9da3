// Stand-in for Minecraft's CustomPayload (class_8710): a mod's packet body, found by its id.
package net.minecraft;

public interface class_8710 {
	// getId
	class_9154<? extends class_8710> method_56479();

	// Id: the payload's identifier
	record class_9154<T extends class_8710>(class_2960 comp_2242) {
		@Override
		public String toString() {
			return comp_2242.toString();
		}
	}

	// Type: an id with the codec registered for it
	record class_9155<B, T extends class_8710>(class_9154<T> comp_2243, class_9139<B, T> comp_2244) {
	}
}
