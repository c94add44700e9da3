package ru.jalvifen.maniac;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.minecraft.class_124;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_3730;
import net.minecraft.class_4590;
import net.minecraft.class_8104;
import net.minecraft.class_8150;
import net.minecraft.class_9279;
import net.minecraft.class_9290;
import net.minecraft.class_9334;
import net.minecraft.server.MinecraftServer;

import org.joml.Quaternionf;

import ru.jalvifen.maniac.net.PsihNet;

/** Припасы на уровне: батарейки для фонарика и ремкомплекты для электрощита. */
public final class Spares {

	/** Два вида припаса. */
	public enum Kind {
		/** Батарейка — заряд фонарика. */
		CELL("psih_battery", "loot/flashlight_battery", "Батарейка",
				"Для фонарика · ПКМ — вставить",
				"Батарейка для фонарика · возьми в руку и нажми ПКМ"),
		/** Ремкомплект — ремонт электрощита. */
		KIT("psih_repair_kit", "loot/repair_kit", "Ремкомплект",
				"Для электрощита · с ним в руке зажми ПКМ на искрящем рубильнике",
				"Ремкомплект для электрощита · с ним в руке зажми ПКМ на искрящем рубильнике");

		/**
		 * itemTag is the boolean key written into the stack's custom data, and is() checks only
		 * this key, so renaming it stops existing stacks from being recognised. CELL's key is the
		 * same string as TAG, but TAG goes on entities and this key goes into item data.
		 */
		final String itemTag;
		final String model;
		final String name;
		final String lore;
		final String taken;

		Kind(String itemTag, String model, String name, String lore, String taken) {
			this.itemTag = itemTag;
			this.model = model;
			this.name = name;
			this.lore = lore;
			this.taken = taken;
		}
	}

	/** Тег сущностей, из которых состоят разложенные припасы. */
	public static final String TAG = "psih_battery";
	/** Число батареек на уровне. */
	public static final int CELLS = 6;
	/** Число ремкомплектов на уровне. */
	public static final int KITS = 2;
	/** Выше этого заряда перезарядка отклоняется. */
	private static final float NEARLY_FULL = 0.9F;

	private Spares() {}

	/** Корпус (сущность взаимодействия) → его отображение предмета. */
	private static final Map<UUID, UUID> live = new HashMap<>();
	/** Что именно лежит в каждом корпусе — чтобы при поднятии выдать верный предмет. */
	private static final Map<UUID, Kind> kinds = new HashMap<>();
	/** Когда игрок последний раз вставлял батарейку. 10 тиков — против двойного срабатывания ПКМ. */
	private static final Map<UUID, Integer> lastUse = new HashMap<>();

	/**
	 * Holds the previous tick's game state, so clear runs once, on the change from active to
	 * inactive.
	 */
	private static boolean wasActive;

	/**
	 * The two kinds differ in their base item too, but is() tells them apart only by the
	 * custom-data flag.
	 */
	public static class_1799 create(Kind kind) {
		var stack = new class_1799(kind == Kind.CELL ? class_1802.field_8675 : class_1802.field_8407);
		var data = new class_2487();
		data.method_10556(kind.itemTag, true);
		stack.method_57379(class_9334.field_49628, class_9279.method_57456(data));
		stack.method_57379(class_9334.field_54199, PsihNet.id(kind.model));
		stack.method_57379(class_9334.field_50239, class_2561.method_43470(kind.name));
		stack.method_57379(class_9334.field_49632, new class_9290(List.of(
				class_2561.method_43470(kind.lore)
						.method_27694(s -> s.method_10978(false).method_10977(class_124.field_1080)))));
		return stack;
	}

	/**
	 * Returns false when the stack has no custom data or the flag is absent.
	 */
	public static boolean is(class_1799 stack, Kind kind) {
		var data = stack.method_58694(class_9334.field_49628);
		return data != null && data.method_57461().method_68566(kind.itemTag, false);
	}

	/** Сколько штук такого вида сейчас разложено по уровню. */
	public static int count(Kind kind) {
		int n = 0;
		for (Kind k : kinds.values()) if (k == kind) n++;
		return n;
	}

	// --- Спавн ---

	static void lay(class_3218 level, List<class_243> spots, Kind kind, Random random) {
		for (class_243 pos : spots) {
			// Each offset is (nextDouble - 0.5) * 0.3, which lies in [-0.15, 0.15) blocks, so
			// pieces never sit exactly on their spot.
			class_243 at = pos.method_1031((random.nextDouble() - 0.5) * 0.3, 0, (random.nextDouble() - 0.5) * 0.3);

			var hitbox = class_1299.field_42623.method_5883(level, class_3730.field_16462);
			var shown = class_1299.field_42456.method_5883(level, class_3730.field_16462);
			// Neither entity has been added to the level yet, so a failed spot is skipped whole.
			if (hitbox == null || shown == null) continue;

			hitbox.method_5780(TAG);
			hitbox.method_5814(at.field_1352, at.field_1351, at.field_1350);
			hitbox.method_49109(0.5F);
			hitbox.method_49113(0.3F);

			shown.method_5780(TAG);
			shown.method_5814(at.field_1352, at.field_1351 + 0.52, at.field_1350);
			shown.method_48897(create(kind));
			shown.method_48861(0.5F);
			// Постоянная яркость, чтобы предмет не терялся в темноте.
			shown.method_48846(new class_8104(5, 0));
			// A random yaw over a full turn (2π).
			shown.method_48849(new class_4590(null, new Quaternionf().rotationY(random.nextFloat() * 6.2831855F), null, null));

			// Both maps are filled before spawning, so onLoad finds the pair registered if it
			// fires as they are added.
			live.put(hitbox.method_5667(), shown.method_5667());
			kinds.put(hitbox.method_5667(), kind);
			level.method_8649(hitbox);
			level.method_8649(shown);
		}
	}

	/** Убирает все припасы в границах арены и все известные корпуса с их отображениями. */
	static void clear(class_3218 level) {
		// This pass also catches tagged entities that are missing from the maps. The loop below
		// reaches registered ones that are outside the bounds.
		for (class_1297 e : level.method_8333(null, ManiacManager.config().bounds(), x -> x.method_5752().contains(TAG)))
			e.method_31472();
		for (Map.Entry<UUID, UUID> e : live.entrySet()) {
			discard(level, e.getKey());
			discard(level, e.getValue());
		}
		// The maps are cleared only after the loop, because clearing them first would lose the ids
		// to discard.
		live.clear();
		kinds.clear();
	}

	private static void discard(class_3218 level, UUID id) {
		class_1297 e = level.method_66347(id);
		if (e != null) e.method_31472();
	}

	// --- Загрузка сущностей ---

	static void onLoad(class_1297 entity) {
		if (!entity.method_5752().contains(TAG)) return;
		// Припас, неизвестный текущему раунду, удаляется.
		if (live.containsKey(entity.method_5667()) || live.containsValue(entity.method_5667())) return;
		entity.method_31472();
	}

	static void tick(MinecraftServer server) {
		boolean active = ManiacManager.gameActive(server);
		if (wasActive && !active) clear(server.method_30002());
		wasActive = active;
		// Stale players are dropped only every 200 ticks.
		if (server.method_3780() % 200 != 0) return;

		// Забываем вышедших игроков.
		lastUse.keySet().removeIf(uuid -> server.method_3760().method_14602(uuid) == null);
	}

	/** Зачистка всех припасов. */
	static void clearAll(MinecraftServer server) {
		clear(server.method_30002());
	}

	// --- Игрок ---

	public static class_1269 onPickup(class_1657 player, class_1297 entity, class_1268 hand) {
		// The pass result lets other handlers see the interaction.
		if (!(player instanceof class_3222 doctor)) return class_1269.field_5811;
		if (!(entity instanceof class_8150) || !entity.method_5752().contains(TAG)) return class_1269.field_5811;

		class_3218 level = doctor.method_51469();
		if (hand != class_1268.field_5808 || !ManiacManager.gameActive(level.method_8503())
				|| !ManiacManager.isDoctor(doctor) || Hiding.isHidden(doctor) || entity.method_31481()) {
			return class_1269.field_5812; // не наш случай — но дальше взаимодействие не пропускаем
		}

		// Both map entries are removed before anything is discarded, so this hitbox and its
		// display stop counting at once. An unknown hitbox is still removed, but it gives nothing.
		UUID shown = live.remove(entity.method_5667());
		Kind kind = kinds.remove(entity.method_5667());
		if (shown != null) discard(level, shown);
		entity.method_31472();

		if (kind == null) return class_1269.field_5812; // неизвестный корпус — ничего не даёт

		var stack = create(kind);
		// If the inventory is full, the item is dropped at the player instead of being lost.
		if (!doctor.method_31548().method_7394(stack)) doctor.method_7328(stack, false);

		level.method_43128(null, entity.method_23317(), entity.method_23318(), entity.method_23321(),
				class_3417.field_15197, class_3419.field_15248, 0.25F, 1.5F);
		PlayerNoise.bump(doctor, 0.08F);
		doctor.method_7353(class_2561.method_43470(kind.taken).method_27692(class_124.field_1080), true);
		return class_1269.field_5812;
	}

	/** ПКМ с батарейкой в руке: вставить её в фонарик. */
	public static class_1269 onUse(class_1657 player, class_1268 hand) {
		class_1799 stack = player.method_5998(hand);
		if (!is(stack, Kind.CELL)) return class_1269.field_5811;
		// Батарейка во второй руке срабатывает, только если основная рука пуста.
		if (hand == class_1268.field_5810 && !player.method_6047().method_7960()) return class_1269.field_5811;

		// Off the server, the use is consumed without any effect.
		if (player instanceof class_3222 serverPlayer) {
			// Повторное срабатывание в течение 10 тиков гасится.
			int now = serverPlayer.method_51469().method_8503().method_3780();
			// Example: a last use at tick 495 and a retry at 500 gives 5 < 10, which is rejected.
			// The default of -100 lets the first use through.
			if (now - lastUse.getOrDefault(serverPlayer.method_5667(), -100) < 10) return class_1269.field_5812;
			// The time is recorded before the checks below, so a refused attempt also starts a new
			// 10-tick window.
			lastUse.put(serverPlayer.method_5667(), now);

			if (!Flashlight.carries(serverPlayer)) {
				serverPlayer.method_7353(class_2561.method_43470("Нет фонарика — батарейку некуда вставить")
						.method_27692(class_124.field_1080), true);
				return class_1269.field_5812;
			}
			// Почти полный фонарик не перезаряжается — батарейка остаётся у игрока.
			if (Flashlight.charge(serverPlayer) > NEARLY_FULL) {
				serverPlayer.method_7353(class_2561.method_43470("Фонарик ещё почти полный — прибереги батарейку")
						.method_27692(class_124.field_1080), true);
				return class_1269.field_5812;
			}

			Flashlight.recharge(serverPlayer);
			// The cell is spent only after a successful recharge.
			stack.method_7934(1);
			serverPlayer.method_51469().method_43128(null, serverPlayer.method_23317(), serverPlayer.method_23318(),
					serverPlayer.method_23321(), class_3417.field_14626.comp_349(), class_3419.field_15248, 0.45F, 1.6F);
			PlayerNoise.bump(serverPlayer, 0.1F);
			serverPlayer.method_7353(class_2561.method_43470("Новая батарейка в фонарике")
					.method_27692(class_124.field_1060), true);
		}
		return class_1269.field_5812;
	}
}
