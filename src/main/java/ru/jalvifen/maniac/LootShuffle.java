package ru.jalvifen.maniac;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2323;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_265;
import net.minecraft.class_2680;
import net.minecraft.class_2756;
import net.minecraft.class_3218;
import net.minecraft.class_3726;
import net.minecraft.class_3959;
import net.minecraft.class_4590;
import net.minecraft.class_7923;
import net.minecraft.class_8113;
import net.minecraft.class_8150;
import net.minecraft.server.MinecraftServer;

import org.joml.Quaternionf;

/** Reshuffles keys and other items when a game starts. */
public final class LootShuffle {
	static final List<String> KEYS = List.of(
			"key1", "key2", "key3", "key4", "key5", "key6", "key7", "key8");
	static final List<String> OTHERS = List.of(
			"in1", "in2", "in3", "in4", "in5", "in6",
			"predmet1", "predmet2", "predmet3", "predmet4", "predmet5", "predmet6");

	static final class Homes {
		/** tag -> home position of the interaction, then the display's offset from it. */
		Map<String, double[]> items = new LinkedHashMap<>();
	}

	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

	/** Block paths of furniture an item can be put on. */
	private static final Pattern SURFACE = Pattern.compile(
			"table|book_desk|counter|tv_stand|bedside_cabinet|chest|barrel");
	/**
	 * Any match rejects, except "_tv$", which only matches at the end, so tv_stand is still a
	 * surface.
	 */
	private static final Pattern NOT_A_SURFACE = Pattern.compile("lamp|_tv$|sink|oven|chair|sofa");

	private static List<class_243> surfaces;

	private LootShuffle() {
	}

	/**
	 * Lets tick see the moment a game starts.
	 */
	private static boolean wasActive;

	/** Tick at which to shuffle, or -1 when none is pending. */
	private static long shuffleAt = -1;
	/** Shuffle attempts since the game started. */
	private static int attempts;
	/** Items found by the last shuffle, -1 before the first. */
	private static int found = -1;
	/** Ticks before retrying a shuffle that came up short. */
	private static final int RETRY_TICKS = 20;

	static void tick(MinecraftServer server) {
		boolean active = ManiacManager.gameActive(server);
		long now = server.method_3780();
		if (active && !wasActive) {
			// The first shuffle waits 30 ticks after the game starts.
			shuffleAt = now + 30;
			attempts = 0;
			found = -1;
		}
		wasActive = active;
		if (active && shuffleAt >= 0 && now >= shuffleAt) {
			// Before the first shuffle this is -1, so the first attempt that finds anything counts
			// as arriving.
			int before = found;
			int moved = shuffle(server.method_30002(), System.nanoTime());
			// Read after the shuffle, so items first recorded just now count as expected.
			int expected = loadHomes().items.size();
			boolean arriving = found > before;
			// Stop once something moved and either every remembered item moved or the count
			// stopped rising, or after ten tries. Short-circuiting means attempts only goes up
			// when the first part fails. A -1 or 0 result never stops it early.
			if (moved > 0 && (moved >= expected || !arriving) || ++attempts >= 10) {
				shuffleAt = -1;
			} else {
				// More items may still be loading: try again shortly.
				shuffleAt = now + RETRY_TICKS;
			}
		}
	}

	private static Path file() {
		return FabricLoader.getInstance().getConfigDir().resolve("jalvifen-loot.json");
	}

	private static Homes loadHomes() {
		if (Files.exists(file())) {
			try (Reader reader = Files.newBufferedReader(file(), StandardCharsets.UTF_8)) {
				Homes h = GSON.fromJson(reader, Homes.class);
				if (h != null && h.items != null) {
					return h;
				}
			} catch (IOException | RuntimeException e) {
				JalvifenManiac.LOGGER.error("Cannot read {}", file(), e);
			}
		}
		return new Homes();
	}

	private static void saveHomes(Homes h) {
		try (Writer writer = Files.newBufferedWriter(file(), StandardCharsets.UTF_8)) {
			GSON.toJson(h, writer);
		} catch (IOException e) {
			JalvifenManiac.LOGGER.warn("Cannot write {}", file(), e);
		}
	}

	/** Moves the tagged item and its display to the given spot and forgets its home. */
	static boolean rehome(class_3218 level, String tag, class_243 at) {
		List<class_8150> found = level.method_8390(class_8150.class,
				ManiacManager.config().bounds(), e -> e.method_5752().contains(tag));
		if (found.isEmpty()) {
			return false;
		}
		class_8150 in = found.get(0);
		Homes homes = loadHomes();
		// Dropping the home makes the next shuffle treat the item as first seen and record the new
		// spot as its home.
		double[] home = homes.items.remove(tag);
		class_243 offset = home != null ? new class_243(home[3], home[4], home[5]) : class_243.field_1353;
		class_8113.class_8122 display = nearestDisplay(level, in.method_73189().method_1019(offset), 0.6);
		if (display == null) {
			// Otherwise any display near the interaction.
			display = nearestDisplay(level, in.method_73189(), 1.5);
		}
		if (display != null) {
			// Keeps the display's offset from the interaction.
			class_243 d = at.method_1019(display.method_73189().method_1020(in.method_73189()));
			display.method_5859(d.field_1352, d.field_1351, d.field_1350);
		}
		in.method_5859(at.field_1352, at.field_1351, at.field_1350);
		saveHomes(homes);
		return true;
	}

	private record Item(String tag, class_8150 interaction, class_8113.class_8122 display, class_243 offset) { }

	/**
	 * Moves keys and other items to new random spots, lays batteries and repair kits and
	 * fills drawers. Returns how many items were moved, or -1 when no item entities are loaded.
	 */
	public static int shuffle(class_3218 level, long seed) {
		ManiacConfig cfg = ManiacManager.config();
		class_238 bounds = cfg.bounds();
		// Spares and drawer contents from the last run are removed first, so retries do not pile
		// them up.
		Spares.clear(level);
		Drawers.clear(level);

		Map<String, class_8150> interactions = new HashMap<>();
		for (class_8150 e : level.method_8390(class_8150.class, bounds, x -> true)) {
			for (String t : e.method_5752()) {
				if (KEYS.contains(t) || OTHERS.contains(t)) {
					// When two entities carry the same tag, the last one listed wins.
					interactions.put(t, e);
				}
			}
		}
		if (interactions.isEmpty()) {
			JalvifenManiac.LOGGER.warn("[loot] no item entities loaded, nothing shuffled");
			// Returning -1 makes tick retry.
			return -1;
		}

		// Homes are remembered at the spot that was first seen.
		Homes homes = loadHomes();
		boolean changed = false;
		List<Item> items = new ArrayList<>();
		for (var entry : interactions.entrySet()) {
			class_8150 in = entry.getValue();
			double[] home = homes.items.get(entry.getKey());
			class_8113.class_8122 display;
			class_243 offset;
			if (home == null) {
				// First time seen: remember where it is.
				display = nearestDisplay(level, in.method_73189(), 1.5);
				if (display == null) {
					// Not recorded either, so a later attempt can record it once its display is
					// near.
					continue;
				}
				offset = display.method_73189().method_1020(in.method_73189());
				// Layout: home x, y, z, then the display offset x, y, z.
				homes.items.put(entry.getKey(), new double[] {
					in.method_23317(), in.method_23318(), in.method_23321(),
					offset.field_1352, offset.field_1351, offset.field_1350
				});
				changed = true;
			} else {
				offset = new class_243(home[3], home[4], home[5]);
				// Where the item was left last time.
				display = nearestDisplay(level, in.method_73189().method_1019(offset), 0.6);
				if (display == null) {
					// Otherwise any display near the interaction.
					display = nearestDisplay(level, in.method_73189(), 1.5);
				}
				if (display == null) {
					continue; // no display, nothing to move
				}
			}
			items.add(new Item(entry.getKey(), in, display, offset));
		}
		if (changed) {
			saveHomes(homes);
		}

		found = items.size();
		if (items.size() < homes.items.size()) {
			List<String> missing = new ArrayList<>(homes.items.keySet());
			for (Item item : items) {
				missing.remove(item.tag());
			}
			JalvifenManiac.LOGGER.info("[loot] not on the map now: {}{}", missing,
					interactions.keySet().containsAll(missing) ? " (no display)" : "");
		}
		Random random = new Random(seed);

		List<class_243> spots = new ArrayList<>();
		// Homes of every remembered item are spots, including items not found this time.
		for (double[] h : homes.items.values()) {
			spots.add(new class_243(h[0], h[1], h[2]));
		}
		spots.addAll(surfaces(level, bounds));
		// Spots reserved by phones.
		spots.removeIf(spot -> Phones.reserved(level, spot));
		// Keep clear of the psih_ fixtures.
		List<class_243> fixtures = new ArrayList<>();
		for (class_8150 e : level.method_8390(class_8150.class, bounds,
				x -> x.method_5752().stream().anyMatch(tag -> tag.startsWith("psih_")))) {
			fixtures.add(e.method_73189());
		}
		// The bound is 1.3 squared, so spots within 1.3 blocks of a psih_ fixture are dropped.
		spots.removeIf(spot -> fixtures.stream().anyMatch(f -> f.method_1025(spot) < 1.3 * 1.3));
		// pick scans only the first few eligible spots, so this shuffle is what makes the choice
		// random.
		Collections.shuffle(spots, random);
		Map<String, LongOpenHashSet> doors = doorCells(level, bounds);

		List<class_2338> starts = new ArrayList<>();
		for (int[] s : cfg.doctorStarts) {
			starts.add(new class_2338(s[0], s[1], s[2]));
		}
		// All tagged doors count as closed at first.
		LongOpenHashSet closed = new LongOpenHashSet();
		for (LongOpenHashSet c : doors.values()) {
			closed.addAll(c);
		}
		List<class_243> taken = new ArrayList<>();
		class_243 maniacSpawn = new class_243(cfg.spawn[0], cfg.spawn[1], cfg.spawn[2]);
		Map<String, class_243> placed = new HashMap<>();
		List<Item> keys = new ArrayList<>();
		List<Item> others = new ArrayList<>();
		for (Item item : items) {
			(KEYS.contains(item.tag()) ? keys : others).add(item);
		}
		Collections.shuffle(keys, random);
		Collections.shuffle(others, random);

		// Each key goes somewhere reachable through the doors opened so far,
		// then opens its own door for the keys after it.
		NavGrid reach = NavGrid.build(level, starts, bounds,
				(x, y, z) -> closed.contains(class_2338.method_10064(x, y, z)));
		for (Item key : keys) {
			class_243 spot = pick(level, spots, taken, reach, maniacSpawn, random);
			if (spot != null) {
				placed.put(key.tag(), spot);
			}
			// For example, "key3" opens the cells tagged "door3". The door opens even when the key
			// found no spot.
			LongOpenHashSet door = doors.get("door" + key.tag().substring(3));
			if (door != null) {
				closed.removeAll(door);
				// Reach only grows, since doors are only ever removed from the closed set.
				reach = NavGrid.build(level, starts, bounds,
						(x, y, z) -> closed.contains(class_2338.method_10064(x, y, z)));
			}
		}
		// The other items may go anywhere reachable with all doors open.
		if (!closed.isEmpty()) {
			closed.clear();
			reach = NavGrid.build(level, starts, bounds, (x, y, z) -> false);
		}
		// Drawer slots by the spot an item in them would be at.
		Map<class_243, Drawers.Slot> drawerAt = new HashMap<>();
		for (Drawers.Slot s : Drawers.slots(level, bounds)) {
			drawerAt.put(Drawers.spot(s), s);
		}
		List<class_243> drawerSpots = new ArrayList<>(drawerAt.keySet());
		// A fixed order before the seeded shuffle.
		drawerSpots.sort(Comparator.comparingDouble((class_243 v) -> v.field_1352)
				.thenComparingDouble(v -> v.field_1350).thenComparingDouble(v -> v.field_1351));
		Collections.shuffle(drawerSpots, random);
		// Items hidden in drawers, by tag.
		Map<String, Drawers.Slot> shut = new HashMap<>();
		for (Item item : others) {
			// Stash items try a drawer first and fall back to an ordinary spot.
			if (Stashes.TAGS.contains(item.tag())) {
				class_243 spot = pick(level, drawerSpots, taken, reach, maniacSpawn, random);
				if (spot != null) {
					placed.put(item.tag(), spot);
					// pick returns an element of drawerSpots, so this lookup finds the slot.
					shut.put(item.tag(), drawerAt.get(spot));
					continue;
				}
			}
			class_243 spot = pick(level, spots, taken, reach, maniacSpawn, random);
			if (spot != null) {
				placed.put(item.tag(), spot);
			}
		}

		// The power panel goes on a wall rather than a surface.
		Wall panel = panelSpot(level, reach, starts, maniacSpawn, placed.values(), random);
		if (panel != null) {
			PowerPanel.place(level, panel.cell(), panel.face());
		}

		// Keep the spares away from the panel.
		if (panel != null) {
			// Added after the panel is chosen so the spares keep 3 blocks from it.
			taken.add(class_243.method_24955(panel.cell()));
		}

		// Batteries and repair kits only go on furniture tops, spread over the floors.
		Set<class_243> furniture = new HashSet<>(surfaces(level, bounds));
		// Only spots still left after the items and that are furniture tops. Home spots elsewhere
		// are excluded.
		List<class_243> tops = new ArrayList<>(spots);
		tops.removeIf(spot -> !furniture.contains(spot));
		List<class_243> cells = spread(level, tops, taken, reach, maniacSpawn, random, 6);
		Spares.lay(level, cells, Spares.Kind.CELL, random);
		List<class_243> kits = spread(level, tops, taken, reach, maniacSpawn, random, 2);
		Spares.lay(level, kits, Spares.Kind.KIT, random);

		// Every other drawer gets a decoy, except those next to the panel.
		Set<Drawers.Slot> used = new HashSet<>(shut.values());
		int decoys = 0;
		for (Drawers.Slot s : Drawers.slots(level, bounds)) {
			if (!used.contains(s)
					&& (panel == null
					|| class_243.method_24953(s.block()).method_1025(class_243.method_24953(panel.cell())) >= 2.25)) {
				Drawers.decoy(level, s, random);
				decoys++;
			}
		}

		int moved = 0;
		for (Item item : items) {
			class_243 spot = placed.get(item.tag());
			if (spot == null) {
				continue;
			}
			Drawers.Slot drawer = shut.get(item.tag());
			if (drawer != null) {
				Drawers.hide(level, drawer, item.tag(), item.interaction(), item.display());
				moved++;
				continue;
			}
			// A small random shift within the spot.
			class_243 at = spot.method_1031((random.nextDouble() - 0.5) * 0.3, 0, (random.nextDouble() - 0.5) * 0.3);
			item.interaction().method_5859(at.field_1352, at.field_1351, at.field_1350);
			// The display keeps its height above the interaction.
			class_243 d = at.method_1031(0, item.offset().field_1351 + 0.02, 0);
			item.display().method_5859(d.field_1352, d.field_1351, d.field_1350);
			// A random yaw over a full turn.
			turn(item.display(), random.nextFloat() * 6.2831855F);
			moved++;
			if (ManiacManager.config().debug) {
				JalvifenManiac.LOGGER.info("[loot] {} -> {}", item.tag(),
						class_2338.method_49638(spot).method_23854());
			}
		}
		if (ManiacManager.config().debug) {
			for (class_243 c : cells) {
				JalvifenManiac.LOGGER.info("[loot] battery -> {}", class_2338.method_49638(c).method_23854());
			}
			for (class_243 c : kits) {
				JalvifenManiac.LOGGER.info("[loot] repair kit -> {}", class_2338.method_49638(c).method_23854());
			}
		}
		Drawers.sync(level.method_8503());
		JalvifenManiac.LOGGER.info("[loot] shuffled {} of {} items ({} in drawers,"
				+ " {} drawers more to search), {} batteries and {} repair kits over"
				+ " {} candidate spots ({} doors)",
				moved, items.size(), shut.size(), decoys, cells.size(), kits.size(),
				spots.size(), doors.size());
		return moved;
	}

	private record Wall(class_2338 cell, class_2350 face) { }

	/**
	 * A random wall spot for the power panel: away from the doctor starts, the maniac
	 * spawn and the placed items, with three cells two blocks high free in front of
	 * plain solid wall.
	 */
	private static Wall panelSpot(class_3218 level, NavGrid reach, List<class_2338> starts, class_243 maniacSpawn,
			Collection<class_243> items, Random random) {
		// Squared below: cells within 22 blocks of any doctor start are skipped. 100 and 9
		// likewise mean 10 blocks from the maniac spawn and 3 from items.
		final int startGap = 22;
		List<Wall> good = new ArrayList<>();
		reach.forEachCell(packed -> {
			class_2338 p = class_2338.method_10092(packed);
			for (class_2338 s : starts) {
				if (s.method_10262(p) < startGap * startGap) {
					return;
				}
			}
			if (maniacSpawn.method_1025(class_243.method_24955(p)) < 100) {
				return;
			}
			// And away from the placed items.
			for (class_243 it : items) {
				if (it.method_1025(class_243.method_24955(p)) < 9) {
					return;
				}
			}
			for (class_2350 back : class_2350.class_2353.field_11062) {
				class_2350 side = back.method_10170();
				boolean ok = true;
				// The cell and its two sideways neighbours must each be clear two high, with plain
				// wall behind both heights.
				for (int k = -1; k <= 1 && ok; k++) {
					class_2338 c = p.method_10079(side, k);
					ok = clear(level, c) && clear(level, c.method_10084())
							&& plainWall(level, c.method_10093(back))
							&& plainWall(level, c.method_10093(back).method_10084());
				}
				if (ok) {
					// The panel faces away from the wall.
					good.add(new Wall(p, back.method_10153()));
				}
			}
		});
		if (good.isEmpty()) {
			return null;
		}
		return good.get(random.nextInt(good.size()));
	}

	private static boolean plainWall(class_3218 level, class_2338 b) {
		class_2680 s = level.method_8320(b);
		// Only blocks from the minecraft namespace count as plain wall.
		return s.method_26234(level, b) && s.method_26225()
				&& class_7923.field_41175.method_10221(s.method_26204()).method_12836().equals("minecraft");
	}

	/** Turns the display's left rotation by yaw around the vertical axis. */
	static void turn(class_8113.class_8122 display, float yaw) {
		class_4590 t = class_8113.method_48845(display.method_5841());
		// The yaw is applied on top of the existing left rotation, so any earlier tilt is kept.
		Quaternionf left = new Quaternionf().rotateY(yaw).mul(t.method_22937());
		display.method_48849(new class_4590(t.method_35865(), left, t.method_35866(), t.method_35867()));
	}

	private static class_243 pick(class_3218 level, List<class_243> spots, List<class_243> taken,
			NavGrid reach, class_243 avoid, Random random) {
		return pick(level, spots, taken, reach, avoid, random, 14, s -> true);
	}

	/** Of the first reachable free spots, takes the one farthest from taken spots, with some randomness. */
	private static class_243 pick(class_3218 level, List<class_243> spots, List<class_243> taken,
			NavGrid reach, class_243 avoid, Random random, int tries, Predicate<class_243> where) {
		class_243 best = null;
		double bestScore = -1;
		int tried = 0;
		for (class_243 s : spots) {
			// Only spots passing every filter count towards tries, so the best is chosen among the
			// first 14 eligible ones.
			if (tried >= tries) {
				break;
			}
			// Spots within 5 blocks of the avoided point are skipped.
			if (s.method_1022(avoid) < 5 || !where.test(s)) {
				continue;
			}
			boolean free = true;
			// With nothing taken, every spot scores from 60.
			double nearest = 60;
			for (class_243 t : taken) {
				double d = t.method_1022(s);
				if (d < 3) {
					free = false;
				}
				nearest = Math.min(nearest, d);
			}
			if (!free || !withinReach(level, reach, s)) {
				continue;
			}
			tried++;
			// Up to 8 random points, so a spot up to 8 blocks more crowded can still win.
			double score = nearest + random.nextDouble() * 8;
			if (score > bestScore) {
				bestScore = score;
				best = s;
			}
		}
		if (best != null) {
			// Callers rely on both lists changing here: later picks keep 3 blocks away and cannot
			// reuse the spot.
			taken.add(best);
			// A spot holds one item.
			spots.remove(best);
		}
		return best;
	}

	// Floors the spares are spread over, in turn.
	private static final int[] SPREAD = {1, 2, 1, 2, 3};
	private static final double ARM = 3.3;

	/** Picks up to n spots, cycling through the SPREAD floors. */
	private static List<class_243> spread(class_3218 level, List<class_243> spots, List<class_243> taken,
			NavGrid reach, class_243 avoid, Random random, int n) {
		List<class_243> out = new ArrayList<>();
		// The cycle starts at a random place. For example, first = 3 and n = 6 give floors 2, 3,
		// 1, 2, 1, 2.
		int first = random.nextInt(SPREAD.length);
		for (int i = 0; i < n; i++) {
			int floor = SPREAD[(first + i) % SPREAD.length];
			class_243 s = pick(level, spots, taken, reach, avoid, random, 20,
					v -> HospitalMap.floorAt(v.field_1351) == floor);
			// Nothing on that floor: take any.
			if (s == null) {
				s = pick(level, spots, taken, reach, avoid, random, 20, v -> true);
			}
			// No spot left anywhere, so fewer than n are returned.
			if (s == null) {
				break;
			}
			out.add(s);
		}
		return out;
	}

	/**
	 * Whether the spot is within arm's reach of an eye standing in some reachable
	 * cell nearby, with nothing blocking the line of sight.
	 */
	private static boolean withinReach(class_3218 level, NavGrid reach, class_243 spot) {
		class_2338 at = class_2338.method_49638(spot);
		// Aims 0.15 above the spot so the ray ends just over the surface.
		class_243 target = spot.method_1031(0, 0.15, 0);
		class_2338.class_2339 p = new class_2338.class_2339();
		// Standing cells run from two below the spot to its level, within 3 blocks sideways.
		for (int dy = -2; dy <= 0; dy++) {
			for (int dx = -3; dx <= 3; dx++) {
				for (int dz = -3; dz <= 3; dz++) {
					p.method_10103(at.method_10263() + dx, at.method_10264() + dy, at.method_10260() + dz);
					if (!reach.contains(p)) {
						continue;
					}
					// 1.62 above the cell floor, at eye height.
					class_243 eye = new class_243(p.method_10263() + 0.5, p.method_10264() + 1.62,
							p.method_10260() + 0.5);
					if (eye.method_1025(target) > ARM * ARM) {
						continue;
					}
					class_3959 ray = new class_3959(eye, target, class_3959.class_3960.field_17558,
							class_3959.class_242.field_1348, class_3726.method_16194());
					// A miss means nothing lies between eye and target. One such cell is enough.
					if (level.method_17742(ray).method_17783() == class_239.class_240.field_1333) {
						return true;
					}
				}
			}
		}
		return false;
	}

	private static class_8113.class_8122 nearestDisplay(class_3218 level, class_243 at, double within) {
		class_8113.class_8122 best = null;
		double bestD = within;
		for (class_8113.class_8122 d : level.method_8390(class_8113.class_8122.class,
				new class_238(at, at).method_1014(within), x -> true)) {
			double dist = d.method_73189().method_1022(at);
			// With `<=`, a later display at the same distance replaces the earlier one.
			if (dist <= bestD) {
				bestD = dist;
				best = d;
			}
		}
		return best;
	}

	/** Lower and upper door cells next to each door-tagged interaction, by tag. */
	private static Map<String, LongOpenHashSet> doorCells(class_3218 level, class_238 bounds) {
		String prefix = ManiacManager.config().doorTagPrefix;
		Map<String, LongOpenHashSet> out = new HashMap<>();
		for (class_8150 e : level.method_8390(class_8150.class, bounds,
				x -> x.method_49116() > 0.1f)) {
			for (String t : e.method_5752()) {
				// A tag equal to the bare prefix names no door and is skipped.
				if (!t.startsWith(prefix) || t.length() == prefix.length()) {
					continue;
				}
				// The 0.1 lift puts an entity standing on a block boundary into the block above.
				class_2338 base = class_2338.method_49637(e.method_23317(), e.method_23318() + 0.1, e.method_23321());
				for (class_2338 p : class_2338.method_10097(base.method_10069(-1, -1, -1), base.method_10069(1, 1, 1))) {
					class_2680 s = level.method_8320(p);
					if (s.method_26204() instanceof class_2323
							&& s.method_11654(class_2323.field_10946) == class_2756.field_12607) {
						LongOpenHashSet cells = out.computeIfAbsent(t, k -> new LongOpenHashSet());
						cells.add(p.method_10063());
						cells.add(p.method_10084().method_10063());
					}
				}
			}
		}
		return out;
	}

	/** Furniture tops with two free blocks above them; computed once and cached. */
	static List<class_243> surfaces(class_3218 level, class_238 bounds) {
		// Cached for the whole process: the level and bounds of the first call decide the result.
		if (surfaces != null) {
			return surfaces;
		}
		// At most one spot per 4x4 column and height.
		Map<Long, class_243> perCell = new HashMap<>();
		class_2338.class_2339 p = new class_2338.class_2339();
		for (int x = (int) bounds.field_1323; x < bounds.field_1320; x++) {
			for (int z = (int) bounds.field_1321; z < bounds.field_1324; z++) {
				// Stops two short of the top so both cells above stay inside the bounds.
				for (int y = (int) bounds.field_1322; y < bounds.field_1325 - 2; y++) {
					p.method_10103(x, y, z);
					class_2680 s = level.method_8320(p);
					if (s.method_26215()) {
						continue;
					}
					String path = class_7923.field_41175.method_10221(s.method_26204()).method_12832();
					if (!isSurface(path) || Hiding.isHidingBlock(s)) {
						continue;
					}
					class_265 shape = s.method_26220(level, p);
					if (shape.method_1110()) {
						continue;
					}
					double top = shape.method_1105(class_2350.class_2351.field_11052);
					// Only tops between 0.4 and 1.0 of a block high are used.
					if (top < 0.4 || top > 1.0) {
						continue; // top too low or too high
					}
					// Two free blocks above.
					class_2338 up = p.method_10084();
					if (clear(level, up) && clear(level, up.method_10084())) {
						// floorDiv keeps columns aligned for negative x. For example, x = -1 goes
						// to column -1 and x = 3 to column 0. The first top scanned in a column
						// and height wins.
						long cell = class_2338.method_10064(Math.floorDiv(x, 4), y, Math.floorDiv(z, 4));
						perCell.putIfAbsent(cell, new class_243(x + 0.5, y + top, z + 0.5));
					}
				}
			}
		}
		surfaces = new ArrayList<>(perCell.values());
		JalvifenManiac.LOGGER.info("[loot] found {} furniture tops for items", surfaces.size());
		return surfaces;
	}

	private static boolean isSurface(String path) {
		return SURFACE.matcher(path).find() && !NOT_A_SURFACE.matcher(path).find();
	}

	private static boolean clear(class_3218 level, class_2338 p) {
		class_2680 s = level.method_8320(p);
		// Clear means an empty shape and no fluid.
		return s.method_26220(level, p).method_1110() && s.method_26227().method_15769();
	}
}
