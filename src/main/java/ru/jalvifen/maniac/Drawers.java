/*
 * Turns furniture drawers inside the configured bounds into pull-open hiding spots, where a doctor
 * player holds clicks to slide a drawer out and sees a hidden tool, junk or nothing. slots scans
 * the bounds once and caches one Slot per drawer row; hide and decoy wrap slots in Drawer objects
 * and spawn a click box for each. onUse records holds, tick turns holds into work, opens a drawer
 * after enough work, drives the slide timeline, then closes it on a handle hold and rebuilds the
 * closed state in slideIn. All state is static and shared: drawers, parts (ids of every spawned
 * entity, which onLoad uses to drop strays), holds, pulled and reveal. sync sends closed boxes and
 * open handles to clients after each change and every 40 ticks.
 */
package ru.jalvifen.maniac;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_124;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2680;
import net.minecraft.class_2741;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3730;
import net.minecraft.class_4590;
import net.minecraft.class_7923;
import net.minecraft.class_8104;
import net.minecraft.class_8113;
import net.minecraft.class_8150;
import net.minecraft.class_9334;
import net.minecraft.server.MinecraftServer;

import org.joml.Vector3f;

import ru.jalvifen.maniac.net.PsihNet;

/**
 * Выдвижные ящики мебели, в которых прячут инструменты.
 */
public final class Drawers {
	/**
	 * Marks click boxes and handles; onUse reacts only to tagged entities, and onLoad removes
	 * tagged ones whose id is not in parts.
	 */
	public static final String TAG = "psih_drawer";
	/** метка моделей открытого ящика: дверца, полость и хлам. */
	static final String PART = "psih_drawer_part";

	// смещения в блоках, записаны как пиксели модели / 16
	private static final double PULL = 9.0 / 16;
	/**
	 * Dish-floor point sits 2/16 out from the block centre; pulled adds PULL, so floor(true) is
	 * 11/16 out.
	 */
	private static final double FLOOR_IN = 2.0 / 16;
	private static final double FLOOR_UP = 0.6 / 16;
	/**
	 * The door model is spawned this far out from the drawer middle and translated back by the
	 * same amount, so it first renders at the middle.
	 */
	private static final double STAND_OUT = 8.8 / 16;
	/**
	 * Click box base sits 4.8/16 out from the block centre, at the drawer's bottom pixel y0.
	 */
	private static final double BOX_OUT = 4.8 / 16;
	/** насколько верх ящика может быть выше пола перед ним. */
	private static final double REACH_UP = 1.45;
	private static final float BOX_WIDTH = 14.0F / 16;
	/**
	 * One puller opens in 30 ticks; the progress bar shows work / 30.
	 */
	private static final int OPEN_TICKS = 30;
	/**
	 * Handle hold needed to close; counted once per drawer per tick, so extra hands do not speed
	 * it up.
	 */
	private static final int SHUT_TICKS = 8;
	/** сколько тиков держится тяга без нового клика. */
	private static final int HOLD_GAP = 7;
	/**
	 * Used as the slide length, as the delay before slideIn (7 ticks after shutAt), and in clear,
	 * where stash displays return 10 ticks later.
	 */
	private static final int SLIDE_TICKS = 6;
	// ручка открытого ящика, от центра блока
	private static final double HANDLE_OUT = 16.36 / 16;
	/**
	 * The handle spawns at box() shifted out by HANDLE_OUT - BOX_OUT = 11.56/16.
	 */
	private static final float HANDLE_WIDTH = 4.8F / 16;

	/**
	 * Chance that a decoy gets one of the three junk models.
	 */
	private static final float JUNK = 0.20F;
	private static final List<String> JUNK_MODELS = List.of(
			"drawer/junk_pills", "drawer/junk_papers", "drawer/junk_bandage");

	/**
	 * Each {y0, y1} pair in pixels becomes one Slot; KITCHEN gives two drawers, 2–7 and 8–13.
	 */
	private enum Kind {
		KITCHEN(new int[][]{{2, 7}, {8, 13}}),
		DESK(new int[][]{{10, 14}}),
		BEDSIDE(new int[][]{{3, 8}, {9, 14}});

		final int[][] rows;

		Kind(int[][] rows) {
			this.rows = rows;
		}
	}

	/** мебель с ящиками по пути id блока. */
	private static final Map<String, Kind> FURNITURE = Map.of(
			"cyan_kitchen_counter_drawer", Kind.KITCHEN,
			"pale_oak_wood_desk_cabinet", Kind.DESK,
			"pale_oak_planks_desk_cabinet", Kind.DESK,
			"pale_oak_wood_bedside_cabinet", Kind.BEDSIDE);
	/**
	 * Null until the first scan; later calls return this list whatever bounds they pass, and clear
	 * keeps it.
	 */
	private static List<Slot> slots;

	/**
	 * один ящик. {@code model} — модель дверцы, y0 и y1 — низ и верх ящика в пикселях блока.
	 */
	public record Slot(class_2338 block, class_2350 facing, String model, int y0, int y1) {
		/**
		 * Unit horizontal step of the facing, used to push points outward.
		 */
		class_243 out() {
			return new class_243(facing.method_10148(), 0.0, facing.method_10165());
		}

		/** центр ящика. */
		class_243 middle() {
			// Height is the average of y0 and y1 in pixels over 16; row {2, 7} at block y 64 gives
			// 64 + 9/32.
			return new class_243(block.method_10263() + 0.5, block.method_10264() + (y0 + y1) / 32.0,
					block.method_10260() + 0.5);
		}

		/** точка на дне ящика; pulled — у выдвинутого. */
		class_243 floor(boolean pulled) {
			var center = new class_243(block.method_10263() + 0.5,
					block.method_10264() + y0 / 16.0 + FLOOR_UP, block.method_10260() + 0.5);
			// Example: facing east, unpulled, the point is 2/16 east of the centre and 0.6/16
			// above y0.
			return center.method_1019(out().method_1021(FLOOR_IN + (pulled ? PULL : 0)));
		}

		/**
		 * The click box stands on the drawer's bottom edge; clickBox gives it the row height, so
		 * it covers the front.
		 */
		class_243 box() {
			return new class_243(block.method_10263() + 0.5, block.method_10264() + y0 / 16.0,
					block.method_10260() + 0.5)
					.method_1019(out().method_1021(BOX_OUT));
		}
	}

	/**
	 * Runtime state of one drawer: closed when openedAt < 0, open when openedAt >= 0 and shutAt <
	 * 0, closing while shutAt >= 0.
	 */
	private static final class Drawer {
		final Slot slot;
		/** null — в ящике нет инструмента. */
		final String tool;
		/** модель хлама или null. */
		final String junk;
		class_8150 box;
		/** ручка открытого ящика, появляется на 8-м тике; null — ящик закрыт. */
		class_8150 handle;
		/** коробка спрятанного инструмента, пока ящик закрыт, стоит под блоком. */
		class_8150 toolBox;
		class_8113.class_8122 toolShown;
		class_8113.class_8122 front, cavity, junkShown;
		/**
		 * work counts pull ticks toward OPEN_TICKS and is reset in slideIn; shutWork counts toward
		 * SHUT_TICKS and is reset in shut.
		 */
		int work, shutWork;
		long openedAt = -1, shutAt = -1;

		Drawer(Slot slot, String tool, String junk) {
			this.slot = slot;
			this.tool = tool;
			this.junk = junk;
		}
	}

	/**
	 * last is the tick of the accepted click; shut is true when the handle was clicked.
	 */
	private record Hold(Drawer drawer, long last, boolean shut) {
	}

	private static final List<Drawer> drawers = new ArrayList<>();
	/**
	 * Ids of every entity this class spawns; clear and onLoad remove tagged entities that are not
	 * here.
	 */
	private static final Set<UUID> parts = new HashSet<>();
	/** кто какой ящик сейчас тянет. */
	private static final Map<UUID, Hold> holds = new HashMap<>();
	/** кому показана полоска прогресса. */
	private static final Set<UUID> synced = new HashSet<>();

	private static final Map<UUID, Long> toldAt = new HashMap<>();

	/** когда игрок в последний раз тянул ящик. */
	private static final Map<UUID, Long> pulled = new HashMap<>();

	/** дисплеи, которые снова станут видны к указанному тику. */
	private static final Map<class_8113.class_8122, Long> reveal = new HashMap<>();

	private Drawers() {
	}

	/** ищет ящики в границах один раз и запоминает. */
	static List<Slot> slots(class_3218 level, class_238 bounds) {
		// The scan happens once, so an empty result is cached too.
		if (slots != null) return slots;
		var out = new ArrayList<Slot>();
		var cursor = new class_2338.class_2339();

		// Scans x, then z, then y from the truncated minimum up to but not including the maximum.
		for (int x = (int) bounds.field_1323; x < bounds.field_1320; x++)
			for (int z = (int) bounds.field_1321; z < bounds.field_1324; z++)
				for (int y = (int) bounds.field_1322; y < bounds.field_1325; y++) {
					cursor.method_10103(x, y, z);
					var state = level.method_8320(cursor);
					if (state.method_26215()) continue;
					// Only the registry path is compared, so the namespace plays no part.
					var path = class_7923.field_41175.method_10221(state.method_26204()).method_12832();
					var kind = FURNITURE.get(path);
					if (kind == null) continue;

					var facing = facing(state);
					var block = cursor.method_10062();
					var front = block.method_10093(facing);
					var under = block.method_10074();
					// The cell in front must be clear (no shape, no fluid) and the block
					// underneath must pass the state check.
					if (facing == null || !clear(level, front) || !level.method_8320(under).method_26234(level, under))
						continue;

					// ящики выше REACH_UP над полом перед мебелью не берём
					double floor = floorUnder(level, front);
					// Example: desk row {10, 14} at block y 64 with floor 64.0 gives 0.875 and is
					// kept; with no floor found, floor is negative infinity and the row is
					// dropped.
					for (var row : kind.rows)
						if (block.method_10264() + row[1] / 16.0 - floor <= REACH_UP)
							out.add(new Slot(block, facing, "drawer/" + path, row[0], row[1]));
				}

		slots = out;
		JalvifenManiac.LOGGER.info("[drawer] found {} drawers to hide things in", out.size());
		return slots;
	}

	private static class_2350 facing(class_2680 state) {
		// A horizontal-facing property wins; otherwise any property named "facing" holding a
		// horizontal direction; vertical-only or missing gives null.
		if (state.method_28498(class_2741.field_12481)) return state.method_11654(class_2741.field_12481);
		for (var prop : state.method_28501())
			if (prop.method_11899().equals("facing") && state.method_11654(prop) instanceof class_2350 dir && dir.method_10166().method_10179())
				return dir;
		return null;
	}

	/** верх пола перед ящиком, не глубже четырёх блоков вниз. */
	private static double floorUnder(class_3218 level, class_2338 front) {
		// Probes the front cell and up to three cells below, returning the top of the first
		// non-empty shape: an empty front over a full block at y - 1 gives y.
		var probe = front.method_25503();
		for (int step = 0; step < 4; step++) {
			var shape = level.method_8320(probe).method_26220(level, probe);
			if (!shape.method_1110()) return probe.method_10264() + shape.method_1105(class_2350.class_2351.field_11052);
			probe.method_10098(class_2350.field_11033);
		}
		return Double.NEGATIVE_INFINITY;
	}

	/** блок без формы и без жидкости. */
	private static boolean clear(class_3218 level, class_2338 p) {
		var state = level.method_8320(p);
		// Clear means an empty collision shape and an empty fluid state.
		return state.method_26220(level, p).method_1110() && state.method_26227().method_15769();
	}

	/** где лежит предмет в выдвинутом ящике. */
	static class_243 spot(Slot s) {
		// Items lie on the floor of the pulled-out drawer.
		return s.floor(true);
	}

	/**
	 * убирает все ящики; дисплеи тайников прячет и показывает снова чуть позже.
	 */
	static void clear(class_3218 level) {
		var area = ManiacManager.config().bounds();
		// Tagged entities found in the area are removed first; the id loop then removes tracked
		// parts that the area query did not return.
		for (var e : level.<class_1297>method_8333(null, area, x -> x.method_5752().contains(TAG) || x.method_5752().contains(PART)))
			e.method_31472();
		for (var id : parts) {
			var e = level.method_66347(id);
			if (e != null) e.method_31472();
		}
		parts.clear();

		// Drawer state and holds are reset, but the slots cache stays, so a new round reuses the
		// scanned slots.
		drawers.clear();
		holds.clear();
		pulled.clear();
		reveal.clear();
		long now = level.method_8503().method_3780();

		// Each stash display is hidden at once and queued to be shown again 10 ticks later by
		// tick.
		for (var stash : level.method_8390(class_8150.class,
				area, x -> x.method_5752().stream().anyMatch(Stashes.TAGS::contains))) {
			var d = Stashes.display(level, stash.method_73189());
			if (d == null) continue;
			d.method_52526(0);
			d.method_48861(0.0F);
			reveal.put(d, now + SLIDE_TICKS + 4);
		}
		// Sends empty lists, so clients drop every box and handle.
		sync(level.method_8503());
	}

	/** прячет инструмент в ящик. */
	static void hide(class_3218 level, Slot slot, String tag, class_8150 toolBox, class_8113.class_8122 toolShown) {
		// The tag is stored as the tool; hidden drawers never get junk.
		var d = new Drawer(slot, tag, null);
		d.toolBox = toolBox;
		d.toolShown = toolShown;
		// Drops any pending reveal from clear, so the display stays hidden while sunk.
		reveal.remove(toolShown);
		sink(d);
		add(level, d);
		drawers.add(d);
		if (ManiacManager.config().debug)
			JalvifenManiac.LOGGER.info("[drawer] {} -> {} row {}", tag, slot.block().method_23854(), slot.y0());
	}

	/** пока ящик закрыт, коробка и дисплей инструмента стоят под блоком невидимыми. */
	private static void sink(Drawer d) {
		if (d.toolBox == null || d.toolShown == null) return;
		var pos = d.slot.block();
		// Puts the top of the tool box 0.05 under the block: block y 64 and box height 0.5 give
		// 63.45.
		double y = pos.method_10264() - 0.05 - d.toolBox.method_49117();
		d.toolShown.method_52526(0);
		d.toolShown.method_48861(0.0F);
		d.toolBox.method_5859(pos.method_10263() + 0.5, y, pos.method_10260() + 0.5);
		d.toolShown.method_5859(pos.method_10263() + 0.5, y, pos.method_10260() + 0.5);
	}

	/** ящик без инструмента, иногда с хламом. */
	static void decoy(class_3218 level, Slot slot, Random random) {
		// About one decoy in five gets a random junk model.
		var d = new Drawer(slot, null, random.nextFloat() < JUNK ? JUNK_MODELS.get(random.nextInt(JUNK_MODELS.size())) : null);
		add(level, d);
		drawers.add(d);
	}

	private static void add(class_3218 level, Drawer d) {
		d.box = clickBox(level, d.slot.box(), BOX_WIDTH, d.slot);
	}

	/** невидимая коробка, по которой кликают, чтобы тянуть ящик. */
	private static class_8150 clickBox(class_3218 level, class_243 at, float width, Slot slot) {
		var box = class_1299.field_42623.method_5883(level, class_3730.field_16462);
		// A null result leaves the drawer without a click box, so it never appears in sync and
		// cannot be clicked.
		if (box == null) return null;

		box.method_5814(at.field_1352, at.field_1351, at.field_1350);
		box.method_49109(width);
		// Height is the row span: 5/16 for the kitchen row 2–7.
		box.method_49113((slot.y1() - slot.y0()) / 16.0F);
		box.method_5780(TAG);
		// Registered before spawning, so onLoad keeps it.
		parts.add(box.method_5667());
		level.method_8649(box);
		return box;
	}

	/** лежит ли коробка в закрытом ящике. */
	static boolean shutIn(class_1297 e) {
		for (var d : drawers)
			if (d.toolBox == e && d.openedAt < 0) return true;

		return false;
	}

	/** убирает загруженные части ящиков, которых нет среди текущих. */
	static void onLoad(class_1297 e) {
		if (!e.method_5752().contains(TAG) && !e.method_5752().contains(Drawers.PART)) return;
		// Only tagged entities not spawned in this session are removed.
		if (!parts.contains(e.method_5667())) e.method_31472();
	}

	private static Drawer drawerOf(class_1297 box) {
		// Matches by identity, either the closed click box or the open handle.
		for (var d : drawers)
			if (d.box == box || d.handle == box) return d;
		return null;
	}

	/** клик по коробке или ручке ящика. */
	public static class_1269 onUse(class_1657 player, class_1297 entity, class_1268 hand) {
		if (player instanceof class_3222 p && entity instanceof class_8150 && entity.method_5752().contains(TAG)) {
			var d = drawerOf(entity);
			// A tagged box with no drawer is removed and the click is still consumed.
			if (d == null) {
				entity.method_31472();
				return class_1269.field_5812;
			}

			var level = p.method_51469();
			long now = level.method_8503().method_3780();
			// A click on the handle asks to close; a click on the box asks to open.
			boolean shut = entity == d.handle;
			// Needs main hand, a doctor and an active game; closing also needs the drawer not
			// already closing and its tool not being worked on, and opening needs it still closed.
			// A recent open or close within HOLD_GAP only refreshes pulled: opened at 100, a click
			// at 105 starts no hold.
			if (hand == class_1268.field_5808 && ManiacManager.isDoctor(p) && ManiacManager.gameActive(level.method_8503())
					&& (shut ? d.shutAt < 0 && (d.tool == null || !Stashes.working(d.tool)) : d.openedAt < 0)) {
				// недавно тянул — только продлеваем, новую тягу не начинаем
				if (pulled.get(p.method_5667()) instanceof Long last && now - last <= HOLD_GAP) {
					pulled.put(p.method_5667(), now);
					return class_1269.field_5812;
				}
				// Replaces any earlier hold of this player and resets its last tick.
				holds.put(p.method_5667(), new Hold(d, now, shut));
			}

			// Clicks that fail the checks are still consumed.
			return class_1269.field_5812;
		}

		return class_1269.field_5811;
	}

	/**
	 * тянет ли игрок ещё ящик; если клик был недавно, тяга продлевается.
	 */
	public static boolean stillPulling(class_3222 p, long now) {
		// Example: last 100 and now 107 gives true and stores 107; now 108 gives false and removes
		// the entry.
		if (!(pulled.get(p.method_5667()) instanceof Long last && now - last <= HOLD_GAP)) {
			pulled.remove(p.method_5667());
			return false;
		}
		pulled.put(p.method_5667(), now);
		return true;
	}

	/** продлевает недавнюю тягу. */
	public static class_1269 keepPulling(class_1657 p) {
		// Server side only; refreshes an existing recent entry and never creates one.
		if (p instanceof class_3222 v && !v.method_51469().method_8608())
			if (pulled.get(v.method_5667()) instanceof Long last && v.method_51469().method_8503().method_3780() - last <= HOLD_GAP)
				pulled.put(v.method_5667(), (long) v.method_51469().method_8503().method_3780());
		return class_1269.field_5811;
	}

	/**
	 * Order per tick: due reveals, slide animations, then holds, bars and the periodic sync.
	 */
	static void tick(MinecraftServer server) {
		long now = server.method_3780();
		var level = server.method_30002();

		var shown = reveal.entrySet().iterator();
		while (shown.hasNext()) {
			var show = shown.next();
			// Due entries are removed even when the display is gone.
			if (now < show.getValue()) continue;
			if (!show.getKey().method_31481()) show.getKey().method_48861(1.0F);
			shown.remove();
		}

		for (var d : drawers) {
			// shutAt >= 0 only happens on an open drawer, so closing is checked first.
			if (d.shutAt >= 0) slideIn(level, d, now);
			else if (d.openedAt >= 0) slide(level, d, now);
		}

		// With the game inactive, animations still run, but every hold is dropped and its bar
		// cleared.
		if (!ManiacManager.gameActive(server)) {
			for (var id : holds.keySet())
				if (server.method_3760().method_14602(id) instanceof class_3222 p) clearBar(p);
			holds.clear();
			if (now % 200 == 0) toldAt.clear();
			return;
		}

		// каждый ящик получает тягу один раз за тик, лишние руки только добавляют работы
		var worked = new HashSet<Drawer>();
		var it = holds.entrySet().iterator();
		while (it.hasNext()) {
			var e = it.next();
			var p = server.method_3760().method_14602(e.getKey());
			var h = e.getValue();
			var d = h.drawer();
			// A close hold is finished once the drawer is not open or already closing; an open
			// hold once it is open.
			boolean gone = h.shut() ? d.openedAt < 0 || d.shutAt >= 0 : d.openedAt >= 0;
			// Holds expire 7 ticks after the last accepted click.
			if (p == null || now - h.last() > HOLD_GAP || gone || !ManiacManager.isDoctor(p)) {
				it.remove();
				if (p != null) clearBar(p);
			} else if (h.shut()) {
				// Only the first close hold on a drawer counts each tick; eight such ticks close
				// it.
				if (worked.add(d) && ++d.shutWork >= SHUT_TICKS) shut(level, p, d, now);
			} else {
				// The first hand tugs with sound; each extra hand adds one more work, so two
				// pullers open in 15 ticks.
				if (worked.add(d)) tug(level, p, d, now);
				else d.work++;
				// The openedAt check stops a second open call; a later hold on the same drawer is
				// then dropped as gone.
				if (d.work >= OPEN_TICKS && d.openedAt < 0) open(level, p, d, now);
			}
		}

		// Close holds get no bar.
		for (var e : holds.entrySet()) {
			var p = server.method_3760().method_14602(e.getKey());
			// у закрытия полоски нет
			if (p != null && !e.getValue().shut()) bar(p, e.getValue().drawer());
		}
		// Resync every 40 ticks.
		if (now % 40 == 0) sync(server);
	}

	/** один тик тяги; раз в восемь — стук и шум. */
	private static void tug(class_3218 level, class_3222 p, Drawer d, long now) {
		d.work++;
		// Rattles at work 1, 9, 17 and 25 for a single puller before opening at 30.
		if (d.work % 8 != 1) return;
		class_243 at = d.slot.middle();
		ManiacSounds.at(level, at, "drawer.rattle", class_3417.field_40973, 0.6F, 0.9F + p.method_59922().method_43057() * 0.2F);
		ManiacManager.addNoise(level, at, 4);
		PlayerNoise.bump(p, 0.15F);
	}

	/** открыть — выдвинуть дверцу и показать, что внутри. */
	private static void open(class_3218 level, class_3222 p, Drawer d, long now) {
		d.openedAt = now;
		// Marks the player as having just pulled, so onUse starts no new hold right away, for
		// example on the handle.
		pulled.put(p.method_5667(), now);
		// The click box goes away; the handle appears in slide at age 8.
		if (d.box != null) {
			parts.remove(d.box.method_5667());
			d.box.method_31472();
			d.box = null;
		}
		var slot = d.slot;
		class_243 out = slot.out();
		// Entity position of the door and junk, STAND_OUT out from the drawer middle.
		var stand = slot.middle().method_1019(out.method_1021(STAND_OUT));
		// к игроку дверь смотрит
		var facing = new org.joml.Quaternionf().rotationY((float) Math.toRadians(PowerPanel.yaw(slot.facing()) + 180));

		// Translated by -out * STAND_OUT so the door renders at the middle; slide later adds PULL.
		d.front = part(level, stand, slot.model(),
				new class_4590(new org.joml.Vector3f((float) -out.field_1352, 0, (float) -out.field_1350).mul((float) STAND_OUT), facing, null, null));
		// The cavity model is chosen by row height, for example "drawer/cavity5" for the row 2–7.
		d.cavity = part(level, slot.middle(), "drawer/cavity" + (slot.y1() - slot.y0()),
				new class_4590(null, new org.joml.Quaternionf(facing), null, null));
		if (d.cavity != null) d.cavity.method_48846(new class_8104(0, 0));

		if (d.junk != null) {
			var lean = new org.joml.Quaternionf().rotationY(p.method_59922().method_43057() * (float) Math.PI * 2);
			// Junk turns to a random yaw and sits half a block above the unpulled floor, offset
			// from stand.
			d.junkShown = part(level, stand, d.junk,
					new class_4590(toVec(slot.floor(false).method_1031(0, 0.5, 0).method_1020(stand)), lean, null, null));
		}

		// The tool display jumps to the unpulled floor with no interpolation, then slides at age
		// 2.
		if (d.toolShown != null && !d.toolShown.method_31481()) {
			class_243 at = slot.floor(false);
			d.toolShown.method_52526(0);
			d.toolShown.method_5859(at.field_1352, at.field_1351, at.field_1350);
			class_4590 shape = class_8113.method_48845(d.toolShown.method_5841());
			// чуть наискось
			float yaw = (p.method_59922().method_43057() - 0.5F) * 0.17F;
			// Keeps translation and scale, turns the tool to face the player plus a yaw within
			// ±0.085 radians.
			d.toolShown.method_48849(new class_4590(shape.method_35865(),
					new org.joml.Quaternionf(facing).rotateY(yaw), shape.method_35866(), shape.method_35867()));
		}

		ManiacSounds.at(level, slot.middle(), "drawer.slide", class_3417.field_17604, 0.8F, 0.95F + p.method_59922().method_43057() * 0.1F);
		ManiacManager.addNoise(level, slot.middle(), 6);
		PlayerNoise.bump(p, 0.3F);
		// Only drawers without a tool show a message: junk or empty.
		if (d.tool == null) p.method_7353(
				class_2561.method_43470(d.junk != null ? "Только хлам" : "Пусто").method_27692(class_124.field_1080), true);
		clearBar(p);
		sync(level.method_8503());
	}

	/**
	 * выдвижение по тикам после открытия: сдвиг моделей, затем ручка.
	 */
	private static void slide(class_3218 level, Drawer d, long now) {
		// Runs each tick while open, acting only at ages 1, 2 and 8.
		long age = now - d.openedAt;
		class_243 out = d.slot.out();

		if (age == 1 && d.toolShown != null) d.toolShown.method_52526(SLIDE_TICKS);
		if (age == 8) {
			// Handle spawns at age 8, after the six-tick slide that starts at age 2.
			d.handle = clickBox(level, d.slot.box().method_1019(out.method_1021(HANDLE_OUT - BOX_OUT)), HANDLE_WIDTH, d.slot);
			sync(level.method_8503());
		}
		if (age != 2) return;

		class_243 pull = out.method_1021(PULL);
		for (var part : new class_8113.class_8122[]{d.front, d.junkShown}) {
			if (part == null || part.method_31481()) continue;

			// Rebuilds each part's transform from its current one, adding PULL to the translation
			// and keeping the rest.
			class_4590 was = class_8113.method_48845(part.method_5841());
			part.method_52525(0);
			part.method_52524(SLIDE_TICKS);
			part.method_48849(new class_4590(new org.joml.Vector3f(was.method_35865()).add(toVec(pull)), was.method_22937(), was.method_35866(), was.method_35867()));
		}

		if (d.toolShown != null && !d.toolShown.method_31481()) {
			// Tool display and tool box move to the pulled floor and the display is set to 1.0.
			class_243 at = d.slot.floor(true);
			d.toolShown.method_5859(at.field_1352, at.field_1351, at.field_1350);
			d.toolShown.method_48861(1.0F);
			if (d.toolBox != null && !d.toolBox.method_31481()) d.toolBox.method_5859(at.field_1352, at.field_1351, at.field_1350);
		}
	}

	/** закрыть — задвинуть тот же ящик обратно. */
	private static void shut(class_3218 level, class_3222 p, Drawer d, long now) {
		d.shutAt = now;
		d.shutWork = 0;
		pulled.put(p.method_5667(), now);
		if (d.handle != null) d.handle.method_31472();
		d.handle = null;

		// The reverse of slide: parts move back by PULL.
		class_243 pull = d.slot.out().method_1021(-PULL);
		for (var part : new class_8113.class_8122[]{d.front, d.junkShown}) {
			if (part == null || part.method_31481()) continue;

			class_4590 was = class_8113.method_48845(part.method_5841());
			part.method_52525(0);
			part.method_52524(SLIDE_TICKS);
			part.method_48849(new class_4590(new org.joml.Vector3f(was.method_35865()).add(toVec(pull)), was.method_22937(), was.method_35866(), was.method_35867()));
		}

		if (d.toolBox != null && !d.toolBox.method_31481()) {
			class_2338 b = d.slot.block();
			// The tool box drops back under the block at once, same height as in sink.
			d.toolBox.method_5859(b.method_10263() + 0.5, b.method_10264() - 0.05 - d.toolBox.method_49117(), b.method_10260() + 0.5);
		}
		if (d.toolShown != null && !d.toolShown.method_31481()) {
			class_243 at = d.slot.floor(false);
			// The display slides back to the unpulled floor and is hidden by sink in slideIn.
			d.toolShown.method_52526(SLIDE_TICKS);
			d.toolShown.method_5859(at.field_1352, at.field_1351, at.field_1350);
		}
		ManiacSounds.at(level, d.slot.middle(), "drawer.close", class_3417.field_17603, 0.8F, 0.95F + p.method_59922().method_43057() * 0.1F);
		ManiacManager.addNoise(level, d.slot.middle(), 5);
		PlayerNoise.bump(p, 0.25F);
		sync(level.method_8503());
	}

	/**
	 * когда ящик задвинулся, убирает модели и снова ставит коробку.
	 */
	private static void slideIn(class_3218 level, Drawer d, long now) {
		// Waits SLIDE_TICKS + 1 = 7 ticks after shut.
		if (now - d.shutAt < SLIDE_TICKS + 1) return;

		for (var part : new class_1297[]{d.front, d.cavity, d.junkShown})
			if (part != null) {
				parts.remove(part.method_5667());
				part.method_31472();
			}

		d.junkShown = null;
		d.cavity = null;
		d.front = null;
		// Back to closed: tool hidden, timers and work reset, a new click box spawned.
		sink(d);
		d.shutAt = -1;
		d.openedAt = -1;
		d.work = 0;
		add(level, d);
		sync(level.method_8503());
	}

	private static Vector3f toVec(class_243 v) {
		return new Vector3f((float) v.field_1352, (float) v.field_1351, (float) v.field_1350);
	}

	/** item_display с моделью части ящика. */
	private static class_8113.class_8122 part(class_3218 level, class_243 at, String model, class_4590 transform) {
		var entity = class_1299.field_42456.method_5883(level, class_3730.field_16462);
		// A failed spawn returns null; every caller skips null parts.
		if (entity == null) return null;

		entity.method_5780(PART);
		entity.method_5814(at.field_1352, at.field_1351, at.field_1350);
		var stack = new class_1799(class_1802.field_8407);
		// The item stack carries the model id from PsihNet, so one item shows any drawer part.
		stack.method_57379(class_9334.field_54199, PsihNet.id(model));
		entity.method_48897(stack);
		// Parts start at 0.5 for this display value.
		entity.method_48861(0.5F);
		entity.method_48849(transform);
		parts.add(entity.method_5667());
		level.method_8649(entity);
		return entity;
	}

	/** полоска прогресса открытия. */
	private static void bar(class_3222 p, Drawer d) {
		if (!ServerPlayNetworking.canSend(p, PsihNet.StashState.TYPE)) return;
		// Progress is capped at 1: work 15 gives 0.5.
		ServerPlayNetworking.send(p, new PsihNet.StashState(true, Math.min(1, d.work / (float) OPEN_TICKS), Integer.MIN_VALUE, 0, "выдвигаю ящик…"));
		// Recorded so clearBar sends the hide packet only once.
		synced.add(p.method_5667());
	}

	/** убирает полоску, если она была показана. */
	private static void clearBar(class_3222 p) {
		// Sends nothing unless a bar was shown to this player.
		if (synced.remove(p.method_5667()) && ServerPlayNetworking.canSend(p, PsihNet.StashState.TYPE))
			ServerPlayNetworking.send(p, new PsihNet.StashState(false, 0.0F, Integer.MIN_VALUE, 0, ""));
	}

	private static PsihNet.DrawerBox boxAt(class_8150 box) {
		class_243 pos = box.method_73189();
		return new PsihNet.DrawerBox((float) pos.field_1352, (float) pos.field_1351, (float) pos.field_1350);
	}

	/** рассылает клиентам коробки закрытых ящиков и ручки открытых. */
	static void sync(MinecraftServer server) {
		// Closed means not opened and still holding a click box; open means a handle exists and
		// the drawer is not closing. Drawers between opening and age 8, or still closing, are in
		// neither list.
		var shut = new ArrayList<PsihNet.DrawerBox>();
		var open = new ArrayList<PsihNet.DrawerBox>();
		for (var d : drawers) {
			if (d.openedAt >= 0 || d.box == null) {
				if (d.handle != null && d.shutAt < 0) open.add(boxAt(d.handle));
			} else {
				shut.add(boxAt(d.box));
			}
		}
		var shutPacket = new PsihNet.ShutDrawers(shut);
		var openPacket = new PsihNet.OpenDrawers(open);
		for (var p : server.method_3760().method_14571()) {
			if (ServerPlayNetworking.canSend(p, PsihNet.ShutDrawers.TYPE)) ServerPlayNetworking.send(p, shutPacket);
			if (ServerPlayNetworking.canSend(p, PsihNet.OpenDrawers.TYPE)) ServerPlayNetworking.send(p, openPacket);
		}
	}
}
