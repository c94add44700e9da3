// Stand-in for Minecraft's DefaultedList (class_2371): a list that holds no nulls.
package net.minecraft;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class class_2371<E> extends AbstractList<E> {
	private final List<E> delegate;

	protected class_2371(List<E> delegate) {
		this.delegate = delegate;
	}

	// of(): an empty list that grows
	public static <E> class_2371<E> method_10211() {
		return new class_2371<>(new ArrayList<>());
	}

	@Override
	public E get(int index) {
		return delegate.get(index);
	}

	@Override
	public E set(int index, E element) {
		return delegate.set(index, Objects.requireNonNull(element));
	}

	@Override
	public void add(int index, E element) {
		delegate.add(index, Objects.requireNonNull(element));
	}

	@Override
	public E remove(int index) {
		return delegate.remove(index);
	}

	@Override
	public int size() {
		return delegate.size();
	}
}
