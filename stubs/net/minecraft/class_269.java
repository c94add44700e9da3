// Stand-in for Minecraft's Scoreboard (class_269): objectives by name, and each holder's score in each objective.
package net.minecraft;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class class_269 {
	private final Map<String, class_266> objectives = new LinkedHashMap<>();
	// holder name -> objective -> score
	private final Map<String, Map<class_266, class_267>> scores = new LinkedHashMap<>();

	// getNullableObjective
	public class_266 method_1170(String name) {
		return name == null ? null : objectives.get(name);
	}

	// addObjective
	public class_266 method_1168(String name, class_274 criterion, class_2561 displayName, class_274.class_275 renderType,
			boolean displayAutoUpdate, class_9022 numberFormat) {
		if (objectives.containsKey(name)) throw new IllegalArgumentException("An objective with the name '" + name + "' already exists!");
		class_266 objective = new class_266(this, name, criterion, displayName, renderType, displayAutoUpdate, numberFormat);
		objectives.put(name, objective);
		return objective;
	}

	// getObjectives
	public Collection<class_266> method_1151() {
		return Collections.unmodifiableCollection(objectives.values());
	}

	// getScore: null when the holder has no score in that objective
	public class_9013 method_55430(class_9015 holder, class_266 objective) {
		Map<class_266, class_267> byObjective = scores.get(holder.method_5820());
		return byObjective == null ? null : byObjective.get(objective);
	}

	// getOrCreateScore
	public class_9014 method_1180(class_9015 holder, class_266 objective) {
		return getOrCreateScore(holder, objective, false);
	}

	// getOrCreateScore(forceWritable): the score is made (at 0) when first asked for
	public class_9014 getOrCreateScore(class_9015 holder, class_266 objective, boolean forceWritable) {
		String name = holder.method_5820();
		boolean writable = forceWritable || !objective.method_1116().method_1226();
		class_267 score = scores.computeIfAbsent(name, k -> new HashMap<>()).computeIfAbsent(objective, o -> new class_267());
		return new class_9014() {
			@Override
			public int method_55409() {
				return score.method_55397();
			}

			@Override
			public void method_55410(int value) {
				// Only the stored value changes. Minecraft's score access also reports a new or
				// changed score to the scoreboard's update hook, and the server scoreboard uses
				// that hook to send the score to clients.
				if (!writable) throw new IllegalStateException("Cannot modify read-only score");
				score.method_55401(value);
			}
		};
	}
}
