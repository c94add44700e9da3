// Stand-in for Minecraft's Inventory (class_1263): slots of item stacks.
package net.minecraft;

import java.util.Iterator;
import java.util.NoSuchElementException;

public interface class_1263 extends class_3829, Iterable<class_1799> {
	int method_5439();

	class_1799 method_5438(int slot);

	void method_5447(int slot, class_1799 stack);

	// Every slot in order, empty ones included.
	@Override
	default Iterator<class_1799> iterator() {
		return new Iterator<>() {
			private int next;

			@Override
			public boolean hasNext() {
				return next < method_5439();
			}

			@Override
			public class_1799 next() {
				if (!hasNext()) throw new NoSuchElementException();
				return method_5438(next++);
			}
		};
	}
}
