// Stand-in for Fabric API's EventFactory: array-backed events whose invoker is rebuilt on each register.
package net.fabricmc.fabric.api.event;

import java.lang.reflect.Array;
import java.util.function.Function;

public final class EventFactory {
	private EventFactory() {
	}

	public static <T> Event<T> createArrayBacked(Class<? super T> type, Function<T[], T> invokerFactory) {
		return new ArrayBacked<>(type, invokerFactory);
	}

	private static final class ArrayBacked<T> extends Event<T> {
		private final Function<T[], T> factory;
		private T[] listeners;

		@SuppressWarnings("unchecked")
		ArrayBacked(Class<? super T> type, Function<T[], T> factory) {
			this.factory = factory;
			this.listeners = (T[]) Array.newInstance(type, 0);
			this.invoker = factory.apply(listeners);
		}

		@Override
		public synchronized void register(T listener) {
			if (listener == null) throw new NullPointerException("Tried to register a null listener");
			T[] grown = java.util.Arrays.copyOf(listeners, listeners.length + 1);
			grown[listeners.length] = listener;
			listeners = grown;
			invoker = factory.apply(listeners);
		}
	}
}
