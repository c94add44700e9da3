// Stand-in for Minecraft's PlayerInventory (class_1661): 36 main slots (0-8 the hotbar), armour and off hand.
package net.minecraft;

public class class_1661 implements class_1263 {
	static final int MAIN_SIZE = 36;
	static final int OFF_HAND_SLOT = 40;
	private static final int SIZE = 41;

	public final class_1657 field_7546;
	private final class_1799[] slots = new class_1799[SIZE];
	private int selectedSlot;

	public class_1661(class_1657 player) {
		this.field_7546 = player;
		java.util.Arrays.fill(slots, class_1799.field_8037);
	}

	public static int method_7368() {
		return 9;
	}

	public static boolean method_7380(int slot) {
		return slot >= 0 && slot < 9;
	}

	public int method_67532() {
		return selectedSlot;
	}

	public void method_61496(int slot) {
		if (!method_7380(slot)) throw new IllegalArgumentException("Invalid hotbar slot " + slot);
		selectedSlot = slot;
	}

	public class_1799 method_7391() {
		return slots[selectedSlot];
	}

	@Override
	public int method_5439() {
		return SIZE;
	}

	@Override
	public class_1799 method_5438(int slot) {
		return slot >= 0 && slot < SIZE ? slots[slot] : class_1799.field_8037;
	}

	@Override
	public void method_5447(int slot, class_1799 stack) {
		if (slot < 0 || slot >= SIZE) return;
		slots[slot] = stack == null ? class_1799.field_8037 : stack;
	}

	@Override
	public void method_5448() {
		java.util.Arrays.fill(slots, class_1799.field_8037);
	}

	// contains: whether any slot holds a stack that passes the test.
	public boolean method_55753(java.util.function.Predicate<class_1799> test) {
		for (class_1799 stack : slots) {
			if (!stack.method_7960() && test.test(stack)) return true;
		}
		return false;
	}

	public int method_7376() {
		for (int i = 0; i < MAIN_SIZE; i++) {
			if (slots[i].method_7960()) return i;
		}
		return -1;
	}

	// insertStack: fills matching stacks first, then empty main slots; the stack keeps what did not fit.
	// True when anything went in (a creative player takes it all), as in the game.
	public boolean method_7394(class_1799 stack) {
		if (stack.method_7960()) return false;
		int before = stack.method_7947();
		// Matching stacks are filled in slot order from 0 here, where Minecraft tries the selected
		// hotbar slot and then the off hand first.
		for (int i = 0; i < MAIN_SIZE && !stack.method_7960(); i++) {
			class_1799 there = slots[i];
			if (there.method_7960() || !class_1799.method_31577(there, stack)) continue;
			int room = there.method_7914() - there.method_7947();
			if (room <= 0) continue;
			int moved = Math.min(room, stack.method_7947());
			there.method_7939(there.method_7947() + moved);
			stack.method_7934(moved);
		}
		int empty;
		while (!stack.method_7960() && (empty = method_7376()) >= 0) {
			int moved = Math.min(stack.method_7914(), stack.method_7947());
			class_1799 put = stack.method_7972();
			put.method_7939(moved);
			slots[empty] = put;
			stack.method_7934(moved);
		}
		if (!stack.method_7960() && stack.method_7947() == before && field_7546.method_68878()) {
			stack.method_7939(0);
			return true;
		}
		return stack.method_7947() < before;
	}
}
