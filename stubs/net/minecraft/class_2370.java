// Stand-in for Minecraft's SimpleRegistry (class_2370): the registry implementation behind every static registry.
package net.minecraft;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

public class class_2370<T> implements class_2378<T> {
	private final class_5321<? extends class_2378<T>> key;
	private final String ownerClass;
	private volatile boolean bootstrapped;
	private final List<class_6880.class_6883<T>> byRawId = new ArrayList<>();
	private final Map<class_2960, class_6880.class_6883<T>> byId = new LinkedHashMap<>();
	private final Map<T, class_6880.class_6883<T>> byValue = new IdentityHashMap<>();
	private final Map<T, Integer> rawIds = new IdentityHashMap<>();

	// ownerClass: the class whose static initializer registers the entries (loaded on the first lookup by id), or null
	public class_2370(class_5321<? extends class_2378<T>> key, String ownerClass) {
		this.key = key;
		this.ownerClass = ownerClass;
	}

	// The owner registers its entries when its class is first loaded; a lookup by id loads it, as the game's bootstrap would.
	// Called outside the registry's lock, so a class being initialised on another thread can still register.
	protected void bootstrap() {
		if (bootstrapped || ownerClass == null) return;
		try {
			// another thread initialising the owner makes this wait until it is done; the same thread passes through
			Class.forName(ownerClass, true, class_2370.class.getClassLoader());
		} catch (ClassNotFoundException e) {
			// no owner class in this build: only what is registered explicitly is known
		}
		bootstrapped = true;
	}

	@Override
	public synchronized class_6880.class_6883<T> add(class_5321<T> entryKey, T value) {
		class_2960 id = entryKey.method_29177();
		if (byId.containsKey(id)) throw new IllegalStateException("Adding duplicate key '" + entryKey + "' to registry " + key);
		if (byValue.containsKey(value)) throw new IllegalStateException("Adding duplicate value '" + value + "' to registry " + key);
		class_6880.class_6883<T> ref = new class_6880.class_6883<>(entryKey, value);
		rawIds.put(value, byRawId.size());
		byRawId.add(ref);
		byId.put(id, ref);
		byValue.put(value, ref);
		return ref;
	}

	@Override
	public class_5321<? extends class_2378<T>> registryKey() {
		return key;
	}

	@Override
	public synchronized class_2960 method_10221(T value) {
		class_6880.class_6883<T> ref = byValue.get(value);
		return ref == null ? null : ref.method_40237().method_29177();
	}

	@Override
	public T method_63535(class_2960 id) {
		bootstrap();
		synchronized (this) {
			class_6880.class_6883<T> ref = id == null ? null : byId.get(id);
			return ref == null ? null : ref.comp_349();
		}
	}

	@Override
	public boolean method_10250(class_2960 id) {
		bootstrap();
		synchronized (this) {
			return byId.containsKey(id);
		}
	}

	@Override
	public T method_29107(class_5321<T> entryKey) {
		bootstrap();
		synchronized (this) {
			class_6880.class_6883<T> ref = entryKey == null ? null : byId.get(entryKey.method_29177());
			return ref == null ? null : ref.comp_349();
		}
	}

	@Override
	public synchronized class_6880<T> method_47983(T value) {
		class_6880.class_6883<T> ref = byValue.get(value);
		return ref != null ? ref : class_6880.method_40223(value);
	}

	@Override
	public Optional<class_6880.class_6883<T>> method_46746(class_5321<T> entryKey) {
		bootstrap();
		synchronized (this) {
			return Optional.ofNullable(byId.get(entryKey.method_29177()));
		}
	}

	@Override
	public Stream<T> method_10220() {
		bootstrap();
		synchronized (this) {
			return byRawId.stream().map(class_6880.class_6883::comp_349).toList().stream();
		}
	}

	@Override
	public Iterator<T> iterator() {
		return method_10220().iterator();
	}

	@Override
	public String toString() {
		return "Registry[" + key.method_29177() + "]";
	}
}
