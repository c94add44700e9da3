// Stand-in for Minecraft's GoalSelector (class_1355): goals by priority, each holding the controls it uses.
package net.minecraft;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

public class class_1355 {
	private final List<Entry> goals = new ArrayList<>();
	private final Map<class_1352.class_4134, Entry> byControl = new EnumMap<>(class_1352.class_4134.class);
	private final EnumSet<class_1352.class_4134> disabled = EnumSet.noneOf(class_1352.class_4134.class);

	private static final class Entry {
		final int priority;
		final class_1352 goal;
		boolean running;

		Entry(int priority, class_1352 goal) {
			this.priority = priority;
			this.goal = goal;
		}

		boolean replaceableBy(Entry other) {
			return goal.method_6267() && other.priority < priority;
		}
	}

	// add: kept in priority order, a lower number first.
	public void method_6277(int priority, class_1352 goal) {
		int i = 0;
		while (i < goals.size() && goals.get(i).priority <= priority) i++;
		// Goals are sorted by priority here, where Minecraft keeps them in the order they were
		// added, so which of two startable goals starts first can differ.
		goals.add(i, new Entry(priority, goal));
	}

	public void method_35113(Predicate<class_1352> predicate) {
		for (Entry e : new ArrayList<>(goals)) {
			if (!predicate.test(e.goal)) continue;
			if (e.running) stop(e);
			goals.remove(e);
		}
	}

	private boolean usesDisabled(Entry e) {
		for (class_1352.class_4134 c : e.goal.method_6271()) if (disabled.contains(c)) return true;
		return false;
	}

	private boolean canReplaceAll(Entry e) {
		for (class_1352.class_4134 c : e.goal.method_6271()) {
			Entry holder = byControl.get(c);
			if (holder != null && holder != e && !holder.replaceableBy(e)) return false;
		}
		return true;
	}

	private void stop(Entry e) {
		e.running = false;
		e.goal.method_6270();
		byControl.values().removeIf(x -> x == e);
	}

	// tick: running goals that should no longer run stop; then, best priority first, goals that can start take
	// their controls from lower ones; then every running goal ticks.
	public void method_6275() {
		for (Entry e : new ArrayList<>(goals)) {
			if (e.running && (usesDisabled(e) || !e.goal.method_6266())) stop(e);
		}
		for (Entry e : new ArrayList<>(goals)) {
			if (e.running || usesDisabled(e) || !canReplaceAll(e) || !e.goal.method_6264()) continue;
			for (class_1352.class_4134 c : e.goal.method_6271()) {
				Entry holder = byControl.get(c);
				if (holder != null && holder.running) stop(holder);
				byControl.put(c, e);
			}
			e.running = true;
			e.goal.method_6269();
		}
		method_19048(true);
	}

	// tickGoals: all running goals, or only those that ask to run every tick.
	public void method_19048(boolean tickAll) {
		for (Entry e : new ArrayList<>(goals)) {
			if (e.running && (tickAll || e.goal.method_38846())) e.goal.method_6268();
		}
	}
}
