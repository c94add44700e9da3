// Stand-in for Minecraft's PlayerScreenHandler (class_1723): the player's own inventory screen slots, numbered and placed as in vanilla.
package net.minecraft;

public class class_1723 extends class_1703 {
	// The 2x2 crafting grid and its result (slot 0 of this inventory).
	private final Grid crafting = new Grid();

	public class_1723(class_1661 inventory, boolean onServer, class_1657 owner) {
		super(0);
		method_7621(new class_1735(crafting, 0, 154, 28));
		for (int row = 0; row < 2; row++) {
			for (int col = 0; col < 2; col++) method_7621(new class_1735(crafting, 1 + col + row * 2, 98 + col * 18, 18 + row * 18));
		}
		// helmet first: inventory slots 39 down to 36
		for (int i = 0; i < 4; i++) method_7621(new class_1735(inventory, 39 - i, 8, 8 + i * 18));
		for (int row = 0; row < 3; row++) {
			for (int col = 0; col < 9; col++) method_7621(new class_1735(inventory, col + (row + 1) * 9, 8 + col * 18, 84 + row * 18));
		}
		for (int col = 0; col < 9; col++) method_7621(new class_1735(inventory, col, 8 + col * 18, 142));
		method_7621(new class_1735(inventory, 40, 77, 62));
	}

	private static final class Grid implements class_1263 {
		private final class_1799[] stacks = new class_1799[5];

		Grid() {
			method_5448();
		}

		@Override
		public int method_5439() {
			return stacks.length;
		}

		@Override
		public class_1799 method_5438(int slot) {
			return stacks[slot];
		}

		@Override
		public void method_5447(int slot, class_1799 stack) {
			stacks[slot] = stack;
		}

		@Override
		public void method_5448() {
			java.util.Arrays.fill(stacks, class_1799.field_8037);
		}
	}
}
