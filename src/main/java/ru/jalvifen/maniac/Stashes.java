package ru.jalvifen.maniac;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_124;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_5819;
import net.minecraft.class_8113;
import net.minecraft.class_8150;
import net.minecraft.server.MinecraftServer;

import ru.jalvifen.maniac.net.PsihNet;

/**
 * Тайники в ящиках. Доктор зажимает ПКМ на ящике — прогресс копится, предмет в ящике
 * покачивается, работа шумит. Попутно идёт проверка {@link WorkCheck}: попадание
 * добавляет прогресс, промах отнимает его и поднимает шум.
 *
 * <p>Состояние — чисто серверное; клиенту уходит {@link PsihNet.StashState}.</p>
 */
public final class Stashes {

	/** Метки ящиков с тайниками. */
	static final List<String> TAGS = List.of("in1", "in2", "in3", "in4", "in5", "in6");

	/** Сколько единиц работы нужно, чтобы достать вещь. */
	public static final int WORK_TICKS = 120;
	/** Удержание продолжается, если ПКМ пришло не позже стольких тиков назад. */
	private static final int HOLD_GAP = 7;
	/** Прогресс за попадание в проверку. */
	private static final int HIT_BONUS = 14;
	/** Потеря прогресса за промах. */
	private static final int MISS_LOSS = 36;
	/** После удачной проверки работа идёт тихо столько тиков. */
	private static final int QUIET_AFTER_HIT = 60;

	/** Удержание одного доктора: тик последнего ПКМ {@link #last} и его проверка {@link #check}. */
	private static final class Hold {
		/**
		 * tag names the box being held. last is the tick of the latest right-click. check lives
		 * only as long as this hold.
		 */
		final String tag;
		long last;
		final WorkCheck check;
		Hold(String tag, long now, WorkCheck check) {
			this.tag = tag;
			this.last = now;
			this.check = check;
		}
	}

	/** Прогресс ящика. */
	private static final Map<String, Integer> progress = new HashMap<>();
	/** Ящики, из которых вещь уже достали. */
	private static final Set<String> done = new HashSet<>();
	/** Кто сейчас работает у какого ящика. */
	private static final Map<UUID, Hold> holds = new HashMap<>();
	/** Кому уже шлётся StashState — чтобы снимать «выкл» ровно тем, кто его получил. */
	private static final Set<UUID> synced = new HashSet<>();
	/** Попадания, принятые с прошлого тика. */
	private static final Set<UUID> taps = new HashSet<>();
	/** Случайность для проверок и высоты звуков. */
	private static final class_5819 RANDOM = class_5819.method_43047();

	private Stashes() {}

	private static String tagOf(class_1297 entity) {
		if (!(entity instanceof class_8150)) return null;
		// If an entity carries several tags, the first one in TAGS order wins.
		for (String tag : TAGS) if (entity.method_5752().contains(tag)) return tag;
		return null;
	}

	// --- Взаимодействие ---

	public static class_1269 onUse(class_1657 player, class_1297 entity, class_1268 hand) {
		if (!(player instanceof class_3222 doctor) || doctor.method_68878()) return class_1269.field_5811;
		String tag = tagOf(entity);
		if (tag == null || !ManiacManager.gameActive(doctor.method_51469().method_8503())) return class_1269.field_5811;

		// Вторая рука и уже опустевшие ящики не работают, но взаимодействие дальше не пропускается.
		if (hand != class_1268.field_5808 || done.contains(tag)) return class_1269.field_5812;
		if (!ManiacManager.isDoctor(doctor)) return class_1269.field_5812;
		// Задвинутый ящик не открыть.
		if (Drawers.shutIn(entity)) return class_1269.field_5812;
		// Вещь из ящика уже забрана.
		if (taken(doctor.method_51469(), entity.method_73189())) return class_1269.field_5812;

		long now = doctor.method_51469().method_8503().method_3780();
		Hold hold = holds.get(doctor.method_5667());
		// Switching boxes or pausing for more than 7 ticks starts over with a new WorkCheck.
		// Otherwise the same check keeps running.
		if (hold == null || !hold.tag.equals(tag) || now - hold.last > HOLD_GAP) {
			// Новое удержание — со свежей проверкой.
			hold = new Hold(tag, now, new WorkCheck(ManiacSounds.modded(doctor), RANDOM));
			holds.put(doctor.method_5667(), hold);
		}
		hold.last = now;
		return class_1269.field_5812;
	}

	/** Идёт ли сейчас работа над ящиком. */
	static boolean working(String tag) {
		// A finished box counts as idle even if old holds still point at it.
		if (done.contains(tag)) return false;
		for (Hold hold : holds.values()) if (hold.tag.equals(tag)) return true;
		return false;
	}

	/** Нажатие в проверке, пришедшее по сети; обрабатывается в потоке сервера. */
	public static void onTap(class_3222 player) {
		// Taps arrive off the server thread. They are queued here because holds and taps are plain
		// maps that tick also uses. A tap is dropped if the player's hold is gone by the time it
		// runs.
		player.method_51469().method_8503().execute(() -> {
			if (holds.containsKey(player.method_5667())) taps.add(player.method_5667());
		});
	}

	/** Забрана ли вещь: отображения нет, оно пустое или его масштаб почти нулевой. */
	private static boolean taken(class_3218 level, class_243 at) {
		class_8113.class_8122 display = display(level, at);
		// The squared scale length must be below 1e-4, which means a scale shorter than 0.01.
		return display == null || display.method_48900().method_7960()
				|| class_8113.method_48845(display.method_5841()).method_35866().lengthSquared() < 1.0E-4F;
	}

	/** Ближайшее к точке отображение, не считая частей ящиков-комодов. */
	static class_8113.class_8122 display(class_3218 level, class_243 at) {
		class_8113.class_8122 best = null;
		double bestDistance = Double.MAX_VALUE;
		// The search box reaches 1.3 blocks around the point in every direction. Returns null if
		// nothing is found.
		for (class_8113.class_8122 display : level.method_8390(
				class_8113.class_8122.class, new class_238(at, at).method_1014(1.3),
				d -> !d.method_5752().contains("psih_drawer_part"))) {
			double distance = display.method_5707(at);
			if (distance < bestDistance) {
				bestDistance = distance;
				best = display;
			}
		}
		return best;
	}

	// --- Работа ---

	/** Корпус ящика с меткой в пределах 6 блоков от игрока. */
	private static class_8150 box(class_3218 level, class_3222 near, String tag) {
		for (class_8150 box : level.method_8390(class_8150.class,
				near.method_5829().method_1014(6), e -> e.method_5752().contains(tag))) return box;
		return null;
	}

	static void tick(MinecraftServer server) {
		if (!ManiacManager.gameActive(server)) {
			// Вне игры счётчики и забранные ящики сбрасываются.
			if (!progress.isEmpty() || !done.isEmpty() || !holds.isEmpty()) reset(server);
			return;
		}
		long now = server.method_3780();

		// Counts live holds per box. Two doctors add 2 per tick, so they reach 120 in 60 ticks
		// without any hits.
		Map<String, Integer> workers = new HashMap<>();
		var it = holds.entrySet().iterator();
		while (it.hasNext()) {
			var e = it.next();
			class_3222 player = server.method_3760().method_14602(e.getKey());
			Hold hold = e.getValue();
			// Пока показывается итог проверки, удержание не снимается.
			boolean spent = hold.check.shownResult(now) != WorkCheck.NONE;
			if (player == null || done.contains(hold.tag) || now - hold.last > HOLD_GAP || !ManiacManager.isDoctor(player)) {
				// A hold that has ended but is still showing a result stays in the map. It is not
				// counted in workers, so it adds no progress.
				if (spent && player != null) continue;
				it.remove();
				taps.remove(e.getKey());
				if (player != null) clear(player);
				continue;
			}
			workers.merge(hold.tag, 1, Integer::sum);
		}

		for (var e : holds.entrySet()) {
			class_3222 player = server.method_3760().method_14602(e.getKey());
			Hold hold = e.getValue();
			if (player != null && workers.containsKey(hold.tag) && now - hold.last <= HOLD_GAP) work(player, hold, now);
		}

		for (var e : workers.entrySet()) {
			if (done.contains(e.getKey())) continue;
			// This runs after work(), so a hit bonus from this tick counts toward the finish check
			// in the same tick.
			int total = progress.merge(e.getKey(), e.getValue(), Integer::sum);
			if (total >= WORK_TICKS) finish(server, e.getKey());
		}

		// Состояние — всем, кто держит ящик.
		for (var e : holds.entrySet()) {
			class_3222 player = server.method_3760().method_14602(e.getKey());
			if (player != null) sync(player, e.getValue(), now);
		}
	}

	private static void work(class_3222 player, Hold hold, long now) {
		class_3218 level = player.method_51469();
		// Shadows the done set. Example: progress 60 gives 0.5.
		float done = progress.getOrDefault(hold.tag, 0) / (float) WORK_TICKS;
		class_8150 box = box(level, player, hold.tag);
		class_243 at = box != null ? box.method_73189() : player.method_73189();

		// taps.remove consumes a tap received since the last tick. A verdict of 1 is a hit, and
		// any other nonzero value is a miss.
		int verdict = hold.check.tick(player, taps.remove(player.method_5667()), done, now);
		if (verdict != WorkCheck.NONE) resolve(player, hold, now, verdict == WorkCheck.HIT, at);

		// Предмет в ящике покачивается, пока идёт работа.
		class_8113.class_8122 shown = box != null ? display(level, at) : null;
		if (shown != null && now % 2 == 0) {
			LootShuffle.turn(shown, now % 4 == 0 ? 0.09F : -0.09F);
		}
		// Шум работы, кроме тихого окна после попадания.
		if (now % 12 == 0 && now >= hold.check.quietUntil) {
			// Radius grows from 5 to 14. Example: done 0.5 gives 9.5.
			double radius = 5 + 9 * done; // громче к концу
			ManiacManager.addNoise(level, at, radius);
			PlayerNoise.bump(player, 0.3F + 0.35F * done);
			ManiacSounds.at(level, at, null,
					now % 24 == 0 ? class_3417.field_15082 : class_3417.field_24062,
					0.45F + 0.4F * done, 1.3F + RANDOM.method_43057() * 0.4F);
		}

		// Клиенту без мода полоса прогресса показывается в строке действий.
		if (!ManiacSounds.modded(player) && now % 5 == 0) {
			// Example: done 0.37 gives 4 filled and 6 empty.
			int pips = Math.round(done * 10);
			player.method_7353(class_2561.method_43470("Достаю… " + "■".repeat(pips) + "□".repeat(10 - pips))
					.method_27692(class_124.field_1054), true);
		}
	}

	/** Итог проверки: попадание добавляет прогресс и глушит работу, промах отнимает прогресс и шумит. */
	private static void resolve(class_3222 player, Hold hold, long now, boolean hit, class_243 at) {
		class_3218 level = player.method_51469();
		if (hit) {
			progress.merge(hold.tag, HIT_BONUS, Integer::sum);
			// Silences the periodic work noise in work() for the next 60 ticks.
			hold.check.quietUntil = now + QUIET_AFTER_HIT;
			ManiacSounds.at(level, at, null, class_3417.field_15131, 0.5F, 1.7F);
		} else {
			// Never goes below 0. Example: 20 - 36 gives 0.
			progress.compute(hold.tag, (k, v) -> Math.max(0, (v == null ? 0 : v) - MISS_LOSS));
			ManiacManager.addNoise(level, at, ManiacManager.config().trapNoise * 0.5);
			PlayerNoise.bump(player, 1.0F);
			ManiacSounds.at(level, at, null, class_3417.field_14833, 0.9F, 0.7F + RANDOM.method_43057() * 0.2F);
		}
	}

	private static void finish(MinecraftServer server, String tag) {
		// With progress removed and the box in done, sync reports a full bar from then on.
		done.add(tag);
		progress.remove(tag);
		// Вещь получает один из работавших у ящика, выбранный случайно.
		class_3222 owner = null;
		for (var e : holds.entrySet()) {
			if (!e.getValue().tag.equals(tag)) continue;
			class_3222 p = server.method_3760().method_14602(e.getKey());
			// Each later worker replaces the choice with a 1/2 chance. With three workers the odds
			// are 1/4, 1/4 and 1/2.
			if (p != null && (owner == null || p.method_59922().method_43056())) owner = p;
		}
		// If no worker is online, the box still counts as emptied, but no item is given.
		if (owner == null) return;
		class_3218 level = owner.method_51469();
		class_8150 box = box(level, owner, tag);
		ManiacSounds.at(level, box != null ? box.method_73189() : owner.method_73189(),
				null, class_3417.field_15197, 0.8F, 0.8F);
		JalvifenManiac.runFunction(server, owner, "example:items/" + tag + "/pickup");
	}

	private static void sync(class_3222 player, Hold hold, long now) {
		// Clients that cannot receive the packet are skipped, and they get the action-bar text
		// instead.
		if (!ServerPlayNetworking.canSend(player, PsihNet.StashState.TYPE)) return;
		float frac = Math.min(1.0F, progress.getOrDefault(hold.tag, done.contains(hold.tag) ? WORK_TICKS : 0) / (float) WORK_TICKS);
		ServerPlayNetworking.send(player,
				new PsihNet.StashState(true, frac, hold.check.checkIn(now), hold.check.shownResult(now), ""));
		synced.add(player.method_5667());
	}

	private static void clear(class_3222 player) {
		// "Off" is sent only to players who received a state, and they are removed from synced so
		// it is sent once.
		if (synced.remove(player.method_5667()) && ServerPlayNetworking.canSend(player, PsihNet.StashState.TYPE))
			ServerPlayNetworking.send(player,
					new PsihNet.StashState(false, 0, Integer.MIN_VALUE, 0, ""));
	}

	/** Полный сброс: прогресс, забранные ящики, удержания; клиентам гасится индикатор. */
	static void reset(MinecraftServer server) {
		progress.clear();
		done.clear();
		for (UUID uuid : holds.keySet()) {
			class_3222 player = server.method_3760().method_14602(uuid);
			if (player != null) clear(player);
		}
		holds.clear();
		taps.clear();
	}
}
