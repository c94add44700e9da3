// Stand-in for Fabric API's HudElementRegistry: an ordered list of HUD elements, the vanilla ones first.
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_9779;

public final class HudElementRegistry {
	private static final List<Map.Entry<class_2960, HudElement>> ELEMENTS = new ArrayList<>();

	static {
		// Vanilla elements draw no vanilla art here; each leaves a plain note of itself.
		for (class_2960 id : VanillaHudElements.ORDER) {
			String name = "vanilla " + id.method_12832();
			ELEMENTS.add(Map.entry(id, (context, tick) -> context.note(name)));
		}
	}

	private HudElementRegistry() {
	}

	/**
	 * Fabric API's HudElementRegistry also has addFirst, attachElementBefore and removeElement;
	 * this stub offers only addLast, attachElementAfter and replaceElement.
	 */
	public static synchronized void addLast(class_2960 id, HudElement element) {
		ELEMENTS.add(entry(id, element));
	}

	public static synchronized void attachElementAfter(class_2960 afterThis, class_2960 id, HudElement element) {
		ELEMENTS.add(indexOf(afterThis) + 1, entry(id, element));
	}

	public static synchronized void replaceElement(class_2960 id, Function<HudElement, HudElement> replacer) {
		int i = indexOf(id);
		HudElement replaced = replacer.apply(ELEMENTS.get(i).getValue());
		if (replaced == null) throw new NullPointerException("Replacement for HUD element " + id + " is null");
		ELEMENTS.set(i, Map.entry(id, replaced));
	}

	// For the host: the elements in drawing order.
	public static synchronized List<Map.Entry<class_2960, HudElement>> elements() {
		return List.copyOf(ELEMENTS);
	}

	// For the host: draws every element in order into one context.
	public static void renderAll(class_332 context, class_9779 tickCounter) {
		for (Map.Entry<class_2960, HudElement> e : elements()) e.getValue().render(context, tickCounter);
	}

	private static int indexOf(class_2960 id) {
		for (int i = 0; i < ELEMENTS.size(); i++) {
			if (ELEMENTS.get(i).getKey().equals(id)) return i;
		}
		throw new IllegalArgumentException("No HUD element with id " + id);
	}

	private static Map.Entry<class_2960, HudElement> entry(class_2960 id, HudElement element) {
		for (Map.Entry<class_2960, HudElement> e : ELEMENTS) {
			if (e.getKey().equals(id)) throw new IllegalArgumentException("HUD element id " + id + " is already in use");
		}
		return Map.entry(id, element);
	}
}
