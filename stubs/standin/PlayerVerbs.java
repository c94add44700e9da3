// Stand-in host: what a player's own client does (use, attack, jump, sneak, move, look, slot), as the server receives it.
package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.minecraft.class_10185;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1320;
import net.minecraft.class_1322;
import net.minecraft.class_1324;
import net.minecraft.class_1542;
import net.minecraft.class_1799;
import net.minecraft.class_2246;
import net.minecraft.class_2323;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3414;
import net.minecraft.class_3419;
import net.minecraft.class_3532;
import net.minecraft.class_3965;
import net.minecraft.class_3966;
import net.minecraft.class_4050;
import net.minecraft.class_5134;
import net.minecraft.class_6880;
import net.minecraft.class_7923;
import net.minecraft.class_8150;
import net.minecraft.server.MinecraftServer;

public final class PlayerVerbs {
	static final String USAGE = "usage: player <name> use <x y z> [hold <ticks>] | use-entity <tag> [hold <ticks>] | attack <tag or name>"
			+ " | use-item [hold <ticks>] | jump | sneak <true|false> | move <x y z> | look <yaw> <pitch> | slot <n>";
	// The ids under which a held item's attack damage and speed sit on the player's attributes.
	private static final class_2960 BASE_ATTACK_DAMAGE = class_2960.method_60656("base_attack_damage");
	private static final class_2960 BASE_ATTACK_SPEED = class_2960.method_60656("base_attack_speed");

	private PlayerVerbs() {
	}

	// `player <name> <verb> ...`: false when the verb is not one of these (the launcher handles it).
	public static boolean run(MinecraftServer s, String[] words) {
		if (words.length < 3) return false;
		String verb = words[2];
		switch (verb) {
			case "use", "use-entity", "use-item", "attack", "jump", "sneak", "move", "look", "slot" -> {
			}
			default -> {
				return false;
			}
		}
		String name = words[1];
		String label = "[" + String.join(" ", java.util.Arrays.copyOfRange(words, 1, words.length)) + "]";
		List<String> args = new ArrayList<>(List.of(words).subList(3, words.length));
		int hold = 1;
		if (args.size() >= 2 && args.get(args.size() - 2).equals("hold")
				&& (verb.equals("use") || verb.equals("use-entity") || verb.equals("use-item"))) {
			hold = parseInt(args.getLast(), "hold ticks");
			if (hold < 1) throw new IllegalArgumentException("hold: ticks must be at least 1");
			args = args.subList(0, args.size() - 2);
		}
		List<String> a = args;
		switch (verb) {
			case "use" -> {
				need(a, 3);
				class_2338 pos = new class_2338(parseInt(a.get(0), "x"), parseInt(a.get(1), "y"), parseInt(a.get(2), "z"));
				repeat(s, label, hold, () -> useBlock(player(s, name), pos));
			}
			case "use-entity" -> {
				need(a, 1);
				repeat(s, label, hold, () -> useEntity(player(s, name), a.get(0)));
			}
			case "use-item" -> {
				need(a, 0);
				repeat(s, label, hold, () -> useItem(player(s, name)));
			}
			case "attack" -> {
				need(a, 1);
				print(label, onServer(s, () -> attack(player(s, name), a.get(0))));
			}
			case "jump" -> {
				need(a, 0);
				jump(s, name, label);
			}
			case "sneak" -> {
				need(a, 1);
				boolean on = parseBool(a.get(0));
				print(label, onServer(s, () -> sneak(player(s, name), on)));
			}
			case "move" -> {
				need(a, 3);
				double x = parseDouble(a.get(0), "x"), y = parseDouble(a.get(1), "y"), z = parseDouble(a.get(2), "z");
				print(label, onServer(s, () -> move(player(s, name), x, y, z)));
			}
			case "look" -> {
				need(a, 2);
				float yaw = (float) parseDouble(a.get(0), "yaw"), pitch = (float) parseDouble(a.get(1), "pitch");
				print(label, onServer(s, () -> look(player(s, name), yaw, pitch)));
			}
			case "slot" -> {
				need(a, 1);
				int slot = parseInt(a.get(0), "slot");
				print(label, onServer(s, () -> slot(player(s, name), slot)));
			}
			default -> throw new IllegalStateException(verb);
		}
		return true;
	}

	// use: the client's click on a block face it aims at; UseBlockCallback first, then the block's own use.
	private static String useBlock(class_3222 p, class_2338 pos) {
		class_3218 world = p.method_51469();
		class_243 eye = p.method_33571();
		double reach = p.method_55754() + 1.0;
		if (squaredDistanceTo(new class_238(pos), eye) >= reach * reach) return "out of reach";
		class_243 center = class_243.method_24953(pos);
		class_2350 face = class_2350.method_10142(eye.field_1352 - center.field_1352, eye.field_1351 - center.field_1351,
				eye.field_1350 - center.field_1350);
		// A real client's ray hits whatever face and point the crosshair meets, and a block in
		// front can take the click; here the hit is always the centre of the face turned most
		// toward the eye, and nothing in between is checked.
		class_243 at = center.method_1031(face.method_10148() * 0.5, face.method_10164() * 0.5, face.method_10165() * 0.5);
		aim(p, at);
		class_3965 hit = new class_3965(at, face, pos, false);
		for (class_1268 hand : class_1268.values()) {
			class_1269 result = UseBlockCallback.EVENT.invoker().interact(p, world, hand, hit);
			if (result == class_1269.field_5811) result = vanillaUseBlock(p, world, hand, pos);
			if (result != class_1269.field_5811) return done(p, hand, result);
			// The client goes on to the held item, then to the off hand, while all passes.
			if (!p.method_5998(hand).method_7960()) {
				// Vanilla also tries the item's own use on the block before this, and the item's
				// own use after the callback; neither happens here.
				result = UseItemCallback.EVENT.invoker().interact(p, world, hand);
				if (result != class_1269.field_5811) return done(p, hand, result);
			}
		}
		return name(class_1269.field_5811);
	}

	// The block's own use when every handler passed: a door that opens by hand (not iron) swings, for an
	// empty hand or one not held while sneaking.
	private static class_1269 vanillaUseBlock(class_3222 p, class_3218 world, class_1268 hand, class_2338 pos) {
		boolean holding = !p.method_6047().method_7960() || !p.method_6079().method_7960();
		if (p.method_5715() && holding || hand != class_1268.field_5808) return class_1269.field_5811;
		class_2680 state = world.method_8320(pos);
		// Every other block passes here, whereas vanilla gives each block its own use (levers,
		// buttons, trapdoors, chests).
		if (!(state.method_26204() instanceof class_2323 door) || door == class_2246.field_9973) return class_1269.field_5811;
		boolean open = !door.method_30841(state);
		door.method_10033(p, world, state, pos, open);
		// Vanilla plays the sound of the door's own block set type, so bamboo, cherry, crimson,
		// warped or copper doors sound different; here every door gets the wooden door's sound.
		class_3414 sound = class_7923.field_41172.method_63535(class_2960.method_60656("block.wooden_door." + (open ? "open" : "close")));
		if (sound != null) {
			world.method_8396(p, pos, sound, class_3419.field_15245, 1.0F, world.method_8409().method_43057() * 0.1F + 0.9F);
		}
		return class_1269.field_5812;
	}

	// use-entity: the nearest entity with the tag within reach; UseEntityCallback with the hit on it.
	private static String useEntity(class_3222 p, String tag) {
		class_1297 target = nearest(p, tag, false);
		if (target == null) return "no entity tagged " + tag + " within reach";
		class_243 at = closestPoint(target.method_5829(), p.method_33571());
		aim(p, at);
		class_3966 hit = new class_3966(target, at);
		class_3218 world = p.method_51469();
		for (class_1268 hand : class_1268.values()) {
			class_1269 result = UseEntityCallback.EVENT.invoker().interact(p, world, hand, target, hit);
			if (result != class_1269.field_5811) return done(p, hand, result);
			// An interaction box takes the click itself (the client stops there).
			if (target instanceof class_8150) return name(result);
			// Vanilla also calls the entity's own interaction and the item's use on the entity
			// (trading, item frames, leads); here only the Fabric callbacks run.
			if (!p.method_5998(hand).method_7960()) {
				result = UseItemCallback.EVENT.invoker().interact(p, world, hand);
				if (result != class_1269.field_5811) return done(p, hand, result);
			}
		}
		return name(class_1269.field_5811);
	}

	// use-item: a click at nothing; UseItemCallback with the main hand, then the off hand while it passes.
	private static String useItem(class_3222 p) {
		class_3218 world = p.method_51469();
		class_1269 result = UseItemCallback.EVENT.invoker().interact(p, world, class_1268.field_5808);
		if (result != class_1269.field_5811) return done(p, class_1268.field_5808, result);
		if (!p.method_6079().method_7960()) {
			result = UseItemCallback.EVENT.invoker().interact(p, world, class_1268.field_5810);
			if (result != class_1269.field_5811) return done(p, class_1268.field_5810, result);
		}
		return name(class_1269.field_5811);
	}

	// attack: AttackEntityCallback; when it passes, the player's attack: the held item's damage scaled by the
	// swing's charge, half again for a falling blow, dealt as a player attack through the target's damage.
	private static String attack(class_3222 p, String who) {
		class_1297 target = nearest(p, who, true);
		if (target == null) return "no entity " + who + " within reach";
		aim(p, closestPoint(target.method_5829(), p.method_33571()));
		applyHeldModifiers(p);
		class_3218 world = p.method_51469();
		class_1269 result = AttackEntityCallback.EVENT.invoker().interact(p, world, class_1268.field_5808, target, null);
		if (result != class_1269.field_5811) return name(result);
		p.method_6104(class_1268.field_5808);
		if (!(target instanceof class_1309 living) || target == p) return "PASS, not attackable";
		float damage = (float) p.method_45325(class_5134.field_23721);
		float charge = p.method_7261(0.5F);
		// Vanilla also adds enchantment damage such as Sharpness, scaled by the charge; none is
		// added here.
		damage *= 0.2F + charge * charge * 0.8F;
		p.method_7350();
		// Vanilla also refuses a critical hit while climbing, in water or blinded.
		boolean crit = charge > 0.9F && !p.method_24828() && p.method_18798().field_1351 < 0.0 && !p.method_5765() && !p.method_5624();
		if (crit) damage *= 1.5F;
		class_1282 source = world.method_48963().method_48802(p);
		float before = living.method_6032();
		// Vanilla's attack goes on to knockback, sweeping, fire aspect, item damage and
		// exhaustion; here only the hurt happens.
		boolean hurt = living.method_64397(world, source, damage);
		return String.format(Locale.ROOT, "PASS, %s %s %.1f%s (health %.1f -> %.1f)", target.method_5477().getString(),
				hurt ? "took" : "refused", damage, crit ? " critical" : "", before, living.method_6032());
	}

	// jump: the jump key pressed for one tick, then released at that tick's end; the body jumps if it stands on something.
	private static void jump(MinecraftServer s, String name, String label) {
		CompletableFuture<Void> released = new CompletableFuture<>();
		String pressed = onServer(s, () -> {
			class_3222 p = player(s, name);
			input(p, 4, true);
			boolean ground = p.method_24828();
			p.method_6100(true);
			s.everyTick(() -> {
				input(p, 4, false);
				p.method_6100(false);
				released.complete(null);
				return false;
			});
			return ground ? "jumps" : "jump pressed in the air";
		});
		await(s, released);
		print(label, pressed);
	}

	// sneak: the sneak key held or let go; the server takes sneaking and the crouching pose from the input.
	private static String sneak(class_3222 p, boolean on) {
		input(p, 5, on);
		p.method_5660(on);
		class_4050 pose = p.method_18376();
		if (pose == class_4050.field_18076 || pose == class_4050.field_18081) {
			p.method_18380(on ? class_4050.field_18081 : class_4050.field_18076);
		}
		return on ? "sneaking" : "standing";
	}

	// move: the client reports a new position; last tick's position stays where it was, so the move shows.
	private static String move(class_3222 p, double x, double y, double z) {
		if (p.method_5765()) return "riding " + p.method_5854().method_5477().getString() + ": not moved";
		class_243 from = p.method_19538();
		// Vanilla's movement check moves the player through collision and rejects moves that are
		// too fast; here the position is set as given, so a player can end up inside blocks.
		p.method_5814(x, y, z);
		p.field_6014 = from.field_1352;
		p.field_6036 = from.field_1351;
		p.field_5969 = from.field_1350;
		p.method_18800(0.0, 0.0, 0.0);
		class_243 to = p.method_19538();
		boolean ground = !p.method_73183().method_52569(p, p.method_5829().method_989(0, -0.01, 0));
		p.method_24830(ground);
		return String.format(Locale.ROOT, "at %.2f %.2f %.2f (moved %.2f)%s", to.field_1352, to.field_1351, to.field_1350,
				to.method_1022(from), ground ? " on ground" : " in the air");
	}

	// look: the client turns the head and body; pitch stays within straight up and straight down.
	private static String look(class_3222 p, float yaw, float pitch) {
		setLook(p, yaw, class_3532.method_15363(pitch, -90.0F, 90.0F));
		return String.format(Locale.ROOT, "yaw %.1f pitch %.1f", p.method_36454(), p.method_36455());
	}

	// slot: the selected hotbar slot; an item in use in the main hand is let go.
	private static String slot(class_3222 p, int slot) {
		if (slot < 0 || slot > 8) return "not a hotbar slot: " + slot;
		if (p.method_31548().method_67532() != slot && p.method_6115() && p.method_6058() == class_1268.field_5808) {
			p.method_6021();
		}
		p.method_31548().method_61496(slot);
		applyHeldModifiers(p);
		class_1799 held = p.method_6047();
		return "slot " + slot + ": " + (held.method_7960() ? "empty" : held.toString());
	}

	// Helpers

	private static String done(class_3222 p, class_1268 hand, class_1269 result) {
		if (result.method_23665()) p.method_6104(hand);
		return name(result);
	}

	private static String name(class_1269 result) {
		return switch (result) {
			case class_1269.class_9860 success -> "SUCCESS";
			case class_1269.class_9857 fail -> "FAIL";
			case class_1269.class_9859 pass -> "PASS";
			case class_1269.class_9862 toDefault -> "PASS_TO_DEFAULT_BLOCK_ACTION";
		};
	}

	// The nearest live entity within the player's entity reach that has the tag, or (byName) is named so.
	private static class_1297 nearest(class_3222 p, String key, boolean byName) {
		class_243 eye = p.method_33571();
		double reach = p.method_55755();
		class_1297 best = null;
		double bestDist = Double.MAX_VALUE;
		for (class_1297 e : p.method_51469().method_27909()) {
			// What a client can click has a hitbox it can aim at (canHit): display entities do not.
			if (e == p || e.method_31481() || e instanceof class_1542 || !e.method_5863()) continue;
			boolean match = e.method_5752().contains(key) || byName && e.method_5477().getString().equals(key);
			if (!match) continue;
			double d = squaredDistanceTo(e.method_5829(), eye);
			if (d < reach * reach && d < bestDist) {
				best = e;
				bestDist = d;
			}
		}
		return best;
	}

	private static double squaredDistanceTo(class_238 box, class_243 v) {
		return closestPoint(box, v).method_1025(v);
	}

	private static class_243 closestPoint(class_238 box, class_243 v) {
		return new class_243(class_3532.method_15350(v.field_1352, box.field_1323, box.field_1320),
				class_3532.method_15350(v.field_1351, box.field_1322, box.field_1325),
				class_3532.method_15350(v.field_1350, box.field_1321, box.field_1324));
	}

	// The client turns toward what it clicks.
	private static void aim(class_3222 p, class_243 at) {
		class_243 d = at.method_1020(p.method_33571());
		double flat = Math.sqrt(d.field_1352 * d.field_1352 + d.field_1350 * d.field_1350);
		if (flat < 1.0E-6 && Math.abs(d.field_1351) < 1.0E-6) return;
		float yaw = (float) (Math.toDegrees(Math.atan2(d.field_1350, d.field_1352)) - 90.0);
		float pitch = (float) -Math.toDegrees(Math.atan2(d.field_1351, flat));
		setLook(p, class_3532.method_15393(yaw), pitch);
	}

	private static void setLook(class_3222 p, float yaw, float pitch) {
		p.method_36456(yaw);
		p.method_36457(pitch);
		p.method_5847(yaw);
		p.method_5636(yaw);
	}

	// One key of the PlayerInput (forward, backward, left, right, jump, sneak, sprint) set, the others kept.
	private static void input(class_3222 p, int key, boolean on) {
		class_10185 in = p.method_63562();
		boolean[] k = {in.comp_3159(), in.comp_3160(), in.comp_3161(), in.comp_3162(), in.comp_3163(), in.comp_3164(), in.comp_3165()};
		k[key] = on;
		p.method_63561(new class_10185(k[0], k[1], k[2], k[3], k[4], k[5], k[6]));
	}

	// The main-hand item's attack damage and speed on the player's attributes, as the game keeps them while held.
	private static void applyHeldModifiers(class_3222 p) {
		for (class_2960 id : List.of(BASE_ATTACK_DAMAGE, BASE_ATTACK_SPEED)) {
			for (class_6880<class_1320> attr : List.of(class_5134.field_23721, class_5134.field_23723)) {
				class_1324 inst = p.method_5996(attr);
				if (inst != null) inst.method_6200(id);
			}
		}
		Map<class_6880<class_1320>, class_1322> mods = new LinkedHashMap<>();
		// Vanilla takes the modifiers from the held stack's attribute modifier component, so a
		// stack with modifiers of its own differs; here they come from the item alone.
		p.method_6047().method_7909().mainHandModifiers(mods::put);
		mods.forEach((attr, mod) -> {
			class_1324 inst = p.method_5996(attr);
			if (inst != null) inst.method_55695(mod);
		});
	}

	static class_3222 player(MinecraftServer s, String name) {
		class_3222 p = s.method_3760().method_14566(name);
		if (p == null) throw new IllegalArgumentException(name + " is not online");
		return p;
	}

	// A use verb once, or once per server tick for the ticks it is held: the first click between ticks, as a
	// queued task, the others at the end of each following tick, so no tick is skipped when the server runs
	// overdue ticks back to back. One line with the last result (and how often each result came, when they differed).
	private static void repeat(MinecraftServer s, String label, int ticks, Supplier<String> verb) {
		Map<String, Integer> seen = new LinkedHashMap<>();
		CompletableFuture<String> done = new CompletableFuture<>();
		int[] clicks = {0};
		BooleanSupplier click = () -> {
			try {
				String result = verb.get();
				seen.merge(result, 1, Integer::sum);
				if (++clicks[0] < ticks) return true;
				done.complete(result);
			} catch (RuntimeException e) {
				done.completeExceptionally(e);
			}
			return false;
		};
		s.submit(() -> {
			if (click.getAsBoolean()) s.everyTick(click);
		});
		String last = await(s, done);
		if (seen.size() > 1) {
			StringBuilder b = new StringBuilder(last).append(" (");
			seen.forEach((r, n) -> b.append(b.charAt(b.length() - 1) == '(' ? "" : ", ").append(r).append(" x").append(n));
			last = b.append(')').toString();
		}
		print(label, last);
	}

	private static void print(String label, String result) {
		System.out.println(label + " " + result);
	}

	private static <T> T onServer(MinecraftServer s, Supplier<T> task) {
		return await(s, s.submit(task));
	}

	private static <T> T await(MinecraftServer s, CompletableFuture<T> future) {
		while (true) {
			try {
				return future.get(20, TimeUnit.MILLISECONDS);
			} catch (TimeoutException e) {
				if (!s.method_3806()) throw new IllegalStateException("the server stopped before the line ran");
			} catch (ExecutionException e) {
				Throwable cause = e.getCause();
				if (cause instanceof RuntimeException r) throw r;
				throw new IllegalStateException(cause.toString(), cause);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new IllegalStateException("interrupted");
			}
		}
	}

	// Until the server has ticked past the given tick.
	private static void need(List<String> args, int n) {
		if (args.size() != n) throw new IllegalArgumentException(USAGE);
	}

	private static int parseInt(String s, String what) {
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("not a whole number for " + what + ": " + s);
		}
	}

	private static double parseDouble(String s, String what) {
		try {
			double d = Double.parseDouble(s);
			if (!Double.isFinite(d)) throw new NumberFormatException();
			return d;
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("not a number for " + what + ": " + s);
		}
	}

	private static boolean parseBool(String s) {
		if (s.equals("true")) return true;
		if (s.equals("false")) return false;
		throw new IllegalArgumentException("not true or false: " + s);
	}
}
