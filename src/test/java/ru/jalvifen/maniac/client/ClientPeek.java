/*
 * Opens package-private state of the client classes to tests in other packages: each method
 * forwards to one client class, and field reads any private static field by reflection where no
 * method returns it.
 */
package ru.jalvifen.maniac.client;

import java.lang.reflect.Field;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_1297;
import net.minecraft.class_2338;

import ru.jalvifen.maniac.net.FxNet;
import ru.jalvifen.maniac.net.PsihNet;

/** Test-side reads of what the client classes keep to their package (for ClientTest). */
public final class ClientPeek {
	private ClientPeek() {
	}

	public static Set<Integer> beams() {
		return FlashlightOn.beams;
	}

	public static boolean occupied(class_2338 anchor, UUID self) {
		return HiddenBodies.occupied(anchor, self);
	}

	public static boolean stashActive() {
		return StashHud.active();
	}

	public static FxNet.Fallen fallenSelf() {
		return Delirium.self();
	}

	public static PsihNet.Captive captiveSelf() {
		return CaptiveHud.self();
	}

	public static boolean hasCone(class_1297 entity) {
		return FlashPass.cone(entity) != null;
	}

	// Whether the block lies in the fill of a lit flashlight's beam, where its dynamic light is a flat 10.
	public static boolean lit(class_2338 pos) {
		// Tests the block's centre, each coordinate plus 0.5, against every current fill.
		return FlashPass.fills.stream().anyMatch(f -> FlashCone.fills(f, pos.method_10263() + 0.5, pos.method_10264() + 0.5,
				pos.method_10260() + 0.5));
	}

	public static boolean hideHolding() {
		return HideHold.holding();
	}

	// A private static field of a client class (state no method of its package hands out).
	public static Object field(Class<?> owner, String name) {
		try {
			Field f = owner.getDeclaredField(name);
			// setAccessible lets a private field be read; a wrong name or refused access becomes
			// an IllegalStateException naming Owner.name.
			f.setAccessible(true);
			// The instance passed is null, so this works only for static fields.
			return f.get(null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(owner.getSimpleName() + "." + name, e);
		}
	}
}
