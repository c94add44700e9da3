/*
 * Runs a wall panel of four wing levers. After a power cut the doctor holds a lever's invisible
 * box to raise it, and one lever may short and then need a kit and a timing check to mend. place()
 * spawns the body, handle and lamp models and the boxes, and records their ids in parts. onUse()
 * records or refreshes a Hold per player, and tick() does the per-tick work: raising levers,
 * running mendTick(), letting released levers sink and driving sparks. All state is static and
 * shared; look() and sync() refresh lamps and client state after each change.
 */
package ru.jalvifen.maniac;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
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
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3730;
import net.minecraft.class_4590;
import net.minecraft.class_5819;
import net.minecraft.class_6089;
import net.minecraft.class_8104;
import net.minecraft.class_8113;
import net.minecraft.class_8150;
import net.minecraft.class_9334;
import net.minecraft.server.MinecraftServer;

import org.joml.Quaternionf;

import ru.jalvifen.maniac.net.PsihNet;

/**
 * Электрощит: четыре рубильника, по одному на крыло, с лампами, замыканием
 * и починкой ремкомплектом.
 */
public final class PowerPanel {
    /**
     * Put on every spawned model and box; remove(), onLoad() and onUse() recognise panel entities
     * by it.
     */
    public static final String TAG = "psih_panel";
    /** Старый тэг: такие сущности при загрузке сметаются. */
    private static final String LEGACY_TAG = "psih_generator";
    /** Тэг бокса с номером рычага. */
    private static final String LEVER_TAG = "psih_panel_lever";

    /** Смещения рычагов по горизонтали от центра щитка. */
    private static final double[] ACROSS = {0.46875, 0.15625, -0.15625, -0.46875};
    /** Ось рычага относительно центра щитка. */
    private static final double PIVOT_UP = -0.125;
    /**
     * Offsets are in blocks in the panel's own frame and are turned into world positions by
     * point(); "out" points the way the panel faces.
     */
    private static final double PIVOT_OUT = 0.25;
    /** Лампы над рычагами. */
    private static final double LAMP_UP = 0.35625;
    private static final double LAMP_OUT = 0.125;
    /**
     * Size of each invisible lever box, placed BOX_BOTTOM below the centre and BOX_OUT in front of
     * it.
     */
    private static final float BOX_WIDTH = 0.28f;
    private static final float BOX_HEIGHT = 0.85f;
    private static final double BOX_BOTTOM = -0.55;
    private static final double BOX_OUT = 0.30;
    /**
     * The centre sits this far above the floor point, both after place() and in the centre()
     * fallback.
     */
    private static final double HEIGHT = 1.475;
    private static final double OFF_WALL = 0.02;

    /**
     * Lever angles in degrees for tilt(): fully up gives 20, fully down 160, halfway 90.
     */
    private static final float UP = 20f;
    private static final float DOWN = 160f;
    /**
     * A hold lapses once more than this many ticks pass without a use on its box, because onUse()
     * refreshes Hold.last on each use.
     */
    private static final int HOLD_GAP = 7;
    /**
     * Mending ends when mend reaches 160. It gains 1 per tick, so with no hits or misses that
     * takes 160 ticks.
     */
    private static final int MEND_TICKS = 160;
    /**
     * A hit adds 14 on top of the tick's own 1, a miss takes 36 off (floored at 0), and after a
     * hit the periodic noise pauses 60 ticks.
     */
    private static final int HIT_BONUS = 14;
    private static final int MISS_LOSS = 36;
    private static final int QUIET_AFTER_HIT = 60;

    /**
     * Shared source for the short roll, spark counts, flashes and sound pitch.
     */
    private static final class_5819 RANDOM = class_5819.method_43047();

    /** Точка пола под щитком и его центр; до установки берутся из конфига. */
    private static class_243 floor;
    /**
     * Both are null until place(); pos() and centre() then fall back to the config point.
     */
    private static class_243 centre;

    /** Удержание рычага игроком: какой рычаг, чинит ли, последний тик нажатия. */
    private static final class Hold {
        /**
         * Lever index 0..WINGS-1. check is only created for mending holds and stays null for
         * raising.
         */
        final int lever;
        final boolean mending;
        final WorkCheck check;
        /**
         * Server tick of the latest use; tick() drops the hold when now - last exceeds HOLD_GAP.
         */
        long last;

        Hold(int lever, boolean mending, long now, WorkCheck check) {
            this.lever = lever;
            this.mending = mending;
            this.last = now;
            this.check = check;
        }
    }

    /**
     * Default side until place() sets it; yaw() turns it into the model rotation and point() into
     * world offsets.
     */
    private static class_2350 facing = class_2350.field_11043;
    /** Блок над щитком, куда ставится свет при искрах. */
    private static class_2338 glow;

    /** Положение рычагов: 1 — поднят, 0 — опущен. */
    private static final float[] raised = {1f, 1f, 1f, 1f};
    /** Положение, до которого уже доведены ручки. */
    private static final float[] shown = {1f, 1f, 1f, 1f};

    /**
     * Index of the shorted lever, or -1 when there is none; lamps, sparks, onUse() and the hold
     * checks compare lever numbers against it.
     */
    private static int fault = -1;
    /** После скольких рычагов щиток закоротит: 0 — пронесёт. */
    private static int faultAt;
    /** 0..MEND_TICKS — ход починки ремкомплектом. */
    private static int mend;

    /**
     * Null until place() and again after remove(); look() returns early while it is null.
     */
    private static class_8113.class_8122 body;
    /**
     * Slots stay null if spawning failed, so every use checks for null first.
     */
    private static final class_8113.class_8122[] handles = new class_8113.class_8122[Power.WINGS];
    private static final class_8113.class_8122[] lamps = new class_8113.class_8122[Power.WINGS];
    /**
     * Ids of everything this panel spawned. onLoad() kills tagged entities missing from it, and
     * remove() kills by these ids even outside the config bounds.
     */
    private static final Set<UUID> parts = new HashSet<>();

    /**
     * At most one hold per player id; tick() walks this map and removes lapsed entries through the
     * iterator.
     */
    private static final Map<UUID, Hold> holds = new HashMap<>();
    /**
     * Players who tapped since the last tick during a mend; mendTick() consumes each tap with
     * remove().
     */
    private static final Set<UUID> taps = new HashSet<>();
    /**
     * Players who were sent an active progress state; clear() sends the closing state only to
     * them.
     */
    private static final Set<UUID> synced = new HashSet<>();
    /**
     * Last hint tick per player for tell(); up() stores a future tick here to delay the next hint.
     */
    private static final Map<UUID, Long> toldAt = new HashMap<>();

    private PowerPanel() {
    }

    /** Точка щитка на полу; до установки — из конфига. */
    public static class_243 pos() {
        // Before placement a new point is built from the config generator array as x, y, z on each
        // call.
        if (floor != null) return floor;
        double[] g = ManiacManager.config().generator;
        return new class_243(g[0], g[1], g[2]);
    }

    public static class_243 centre() {
        return centre != null ? centre : pos().method_1031(0.0, HEIGHT, 0.0);
    }

    /** Поворот модели по стороне, куда смотрит щиток. */
    static float yaw(class_2350 facing) {
        // Only four facings get a turn; any other side falls to 0 degrees.
        return switch (facing) {
            case field_11034 -> -90f;
            case field_11035 -> 180f;
            case field_11039 -> 90f;
            default -> 0f;
        };
    }

    /**
     * Rotates the local (across, -out) pair by yaw into world x/z and adds up straight to y.
     * Example: yaw 180 gives cos -1 and sin 0, so x = cx - across and z = cz + out.
     */
    private static class_243 point(class_243 centre, class_2350 facing, double across, double up, double out) {
        double r = Math.toRadians(yaw(facing));
        double x = across;
        double z = -out;
        return new class_243(
                centre.field_1352 + x * Math.cos(r) + z * Math.sin(r),
                centre.field_1351 + up,
                centre.field_1350 - x * Math.sin(r) + z * Math.cos(r)
        );
    }

    /** Точка бокса для нажатия на рычаг i. */
    public static class_243 boxAt(class_243 centre, class_2350 facing, int i) {
        return point(centre, facing, ACROSS[i], BOX_BOTTOM, BOX_OUT);
    }

    private static class_243 pivot(int i) {
        // Uses the current centre and facing, so it follows the latest place().
        return point(centre(), facing, ACROSS[i], PIVOT_UP, PIVOT_OUT);
    }

    /**
     * Sets geometry first, because pivot(), look() and sync() all read facing, floor and centre.
     */
    static void place(class_3218 level, class_2338 cell, class_2350 face) {
        // Прежний щиток стираем целиком.
        remove(level);
        facing = face;
        floor = class_243.method_24955(cell);
        // The centre is pulled 0.48 against face, i.e. towards the wall that placeNear() found
        // behind the floor cell.
        centre = floor.method_1031(-face.method_10148() * 0.48, HEIGHT, -face.method_10165() * 0.48);
        glow = cell.method_10084();

        // Поднятыми показываем рубильники крыльев, где свет уже есть.
        float at = Power.isOff() ? 0f : 1f;
        for (int i = 0; i < Power.WINGS; i++) {
            raised[i] = shown[i] = Power.isOff() && (Power.litWings() & (1 << i)) != 0 ? 1f : at;
        }
        // Clears the short and the mending progress but not faultAt, so a short already rolled by
        // onCut() still applies to the new panel.
        fault = -1;
        mend = 0;

        body = display(level, centre, "power_panel");
        for (int i = 0; i < Power.WINGS; i++) {
            handles[i] = display(level, pivot(i), "power_lever");
            lamps[i] = display(level, point(centre, facing, ACROSS[i], LAMP_UP, LAMP_OUT), "power_lamp_off");
            // display() spawns handles untilted, so they are turned to the lever angle here. shown
            // already equals raised, so tick() will not move them again.
            if (handles[i] != null) handles[i].method_48849(turned(tilt(raised[i])));
            // Невидимый бокс, по которому жмут на рычаг.
            class_8150 box = class_1299.field_42623.method_5883(level, class_3730.field_16462);
            if (box != null) {
                class_243 b = boxAt(centre, facing, i);
                box.method_5814(b.field_1352, b.field_1351, b.field_1350);
                box.method_49109(BOX_WIDTH);
                box.method_49113(BOX_HEIGHT);
                box.method_5780(TAG);
                box.method_5780(LEVER_TAG + i);
                parts.add(box.method_5667());
                level.method_8649(box);
            }
        }
        // Lamps and clients need the new entities and centre before play continues.
        look();
        JalvifenManiac.LOGGER.info("[power] panel at {} facing {}", cell.method_23854(), face.method_15434());
        sync(level.method_8503());
    }

    /** Ставит щиток к первой сплошной соседней стене; false — стены нет. */
    static boolean placeNear(class_3218 level, class_2338 cell) {
        // Checks the horizontal directions in the library's order; the first solid neighbour wins,
        // and the panel faces away from it.
        for (class_2350 d : class_2350.class_2353.field_11062) {
            class_2338 n = cell.method_10093(d);
            if (level.method_8320(n).method_26234(level, n)) {
                place(level, cell, d.method_10153());
                return true;
            }
        }
        return false;
    }

    /**
     * Spawns a tagged model at a point, scaled to 0.6 and turned to the panel side. It returns
     * null when creation fails, and callers skip null slots.
     */
    private static class_8113.class_8122 display(class_3218 level, class_243 at, String model) {
        class_8113.class_8122 entity = class_1299.field_42456.method_5883(level,
                class_3730.field_16462);
        if (entity == null) return null;
        entity.method_5780(TAG);
        entity.method_5814(at.field_1352, at.field_1351, at.field_1350);
        entity.method_48897(stack(model));
        entity.method_48861(0.6f);
        entity.method_48849(turned(0f));
        parts.add(entity.method_5667());
        level.method_8649(entity);
        return entity;
    }

    private static class_1799 stack(String model) {
        // The base item gets its model component set to the mod id for the given model name.
        class_1799 stack = new class_1799(class_1802.field_8407);
        stack.method_57379(class_9334.field_54199, PsihNet.id(model));
        return stack;
    }

    /** Поворот модели по стороне щитка и наклон рычага. */
    private static class_4590 turned(float tilt) {
        // The model is turned half a turn beyond yaw(); a non-zero tilt then adds a rotation
        // around X for the lever angle.
        Quaternionf q = new Quaternionf().rotationY((float) Math.toRadians(yaw(facing) + 180f));
        if (tilt != 0f) q.rotateX((float) Math.toRadians(tilt));
        return new class_4590(null, q, null, null);
    }

    /** Угол рычага от положения. */
    private static float tilt(float up) {
        // Linear from DOWN to UP. Example: up 0.25 gives 160 - 140 * 0.25 = 125 degrees.
        return DOWN + (UP - DOWN) * up;
    }

    /**
     * Records the target in shown even if the handle is gone. Zero start delay plus a duration in
     * ticks lets clients animate the swing.
     */
    private static void moveHandle(int i, float up, int ticks) {
        shown[i] = up;
        class_8113.class_8122 h = handles[i];
        if (h == null || h.method_31481()) return;
        h.method_52525(0);
        h.method_52524(ticks);
        h.method_48849(turned(tilt(up)));
    }

    /** Яркость корпуса и ламп по состоянию питания. */
    private static void look() {
        if (body == null) return;
        // A dark panel centre gives the body a fixed dim brightness; otherwise the override is
        // cleared.
        boolean dark = Power.darkAt(centre());
        boolean dead = Difficulty.darkRound();
        body.method_48846(dark ? new class_8104(4, 0) : null);
        int lit = Power.litWings();
        for (int i = 0; i < Power.WINGS; i++) {
            class_8113.class_8122 lamp = lamps[i];
            if (lamp == null) continue;
            boolean on = (lit & 1 << i) != 0;
            // Model choice goes lit first, then fault, then off.
            lamp.method_48897(stack(on ? "power_lamp_on" : i == fault ? "power_lamp_fault" : "power_lamp_off"));
            // Горящая или аварийная лампа светится в полную силу.
            lamp.method_48846(on || i == fault
                    ? new class_8104(15, 15)
                    : dead
                    ? dark
                    ? new class_8104(3, 0)
                    : null
                    : new class_8104(9, 0));
        }
    }

    private static void remove(class_3218 level) {
        // Kills tagged and legacy-tagged entities inside the config bounds, then kills recorded
        // ids wherever they are, and only then clears the references and the spark light.
        for (class_1297 e : level.method_8333(null, ManiacManager.config().bounds(),
                n -> n.method_5752().contains(TAG) || n.method_5752().contains(LEGACY_TAG))) {
            e.method_31472();
        }
        for (UUID id : parts) {
            class_1297 e = level.method_66347(id);
            if (e != null) e.method_31472();
        }
        parts.clear();
        body = null;
        Arrays.fill(handles, null);
        Arrays.fill(lamps, null);
        unglow(level);
    }

    /** Старые и чужие части щитка, найденные при загрузке, удаляются. */
    static void onLoad(class_1297 e) {
        // Legacy parts always go; current-tag parts survive only if this run spawned them.
        if (e.method_5752().contains(LEGACY_TAG)
                || (e.method_5752().contains(TAG) && !parts.contains(e.method_5667()))) {
            e.method_31472();
        }
    }

    /** Номер рычага по тэгу бокса, -1 — чужой interaction. */
    private static int leverOf(class_1297 box) {
        // Checks the tags in lever order and returns the first match, so a box carries one lever
        // tag.
        for (int i = 0; i < Power.WINGS; i++) if (box.method_5752().contains(LEVER_TAG + i)) return i;
        return -1;
    }

    // === тумблеры ===

    /** Питание отрублено: все рычаги вниз, решаем, будет ли замыкание. */
    static void onCut(class_3218 level) {
        // Lowers all targets and clears any old short before rolling a new one.
        Arrays.fill(raised, 0f);
        endFault(level);
        // Dark rounds never short.
        float chance = Difficulty.darkRound() ? 0f : ManiacManager.config().panelFaultChance;
        // Замыкание на третьем или четвёртом поднятом рычаге.
        faultAt = RANDOM.method_43057() < chance ? 3 + RANDOM.method_43048(2) : 0;
        // Staggered drops of 3, 5, 7 and 9 ticks make the handles fall one after another.
        for (int i = 0; i < Power.WINGS; i++) moveHandle(i, 0f, 3 + i * 2);
        look();
    }

    /** Замыкание на следующем поднятом рычаге. false — сейчас нельзя. */
    static boolean forceFault() {
        // Refused outside a cut, in dark rounds, or while a short is active.
        if (!Power.isOff() || Difficulty.darkRound() || fault >= 0) return false;
        int up = 0;
        for (float r : raised) if (r >= 1f) up++;
        // Example: one lever up gives faultAt 2, and up() counts after raising, so the next
        // completed lever shorts.
        faultAt = up + 1;
        return true;
    }

    /** Питание вернулось: все рычаги вверх. */
    static void onRestore(class_3218 level) {
        endFault(level);
        faultAt = 0;
        for (int i = 0; i < Power.WINGS; i++) {
            raised[i] = 1f;
            // Only handles not already shown up are animated, over 6 ticks.
            if (shown[i] < 1f) moveHandle(i, 1f, 6);
        }
        look();
    }

    /** Сбрасывает замыкание и убирает свет искр. */
    private static void endFault(class_3218 level) {
        // mend is cleared together with the fault, so mending progress never carries over to a
        // later short.
        fault = -1;
        mend = 0;
        unglow(level);
    }

    public static class_1269 onUse(class_1657 player, class_1297 entity, class_1268 hand) {
        // Non-player users and any entity other than a panel box fall through with the first
        // result so other handlers can act. Clicks on panel boxes are always answered with the
        // second result.
        if (!(player instanceof class_3222 p)
                || !(entity instanceof class_8150) || !entity.method_5752().contains(TAG)) {
            return class_1269.field_5811;
        }
        int i = leverOf(entity);
        // Tagged entities without a lever tag and off-hand clicks are swallowed without effect.
        if (i < 0 || hand != class_1268.field_5808) return class_1269.field_5812;
        class_3218 level = p.method_51469();
        long now = level.method_8503().method_3780();
        String wing = "«" + Power.WING_NAMES.get(i) + "»";

        // Lever work happens only during a cut on a lever not yet fully up; every other case falls
        // to the hint at the end.
        if (Power.isOff() && !(raised[i] >= 1f)) {
            // Поднимать и чинить может только доктор во время игры.
            if (!ManiacManager.isDoctor(p) || !ManiacManager.gameActive(level.method_8503())) {
                return class_1269.field_5812;
            }
            ManiacConfig cfg = ManiacManager.config();
            // In a dark round a click only gives throttled feedback and noise, and no hold is
            // made.
            if (Difficulty.darkRound()) {
                if (tell(p, now)) {
                    ManiacSounds.at(level, pivot(i), "panel.clunk", class_3417.field_14819,
                            1f, 0.6f);
                    ManiacManager.addNoise(level, centre(), cfg.generatorNoise * 0.6);
                    PlayerNoise.bump(p, 0.6f);
                    p.method_7353(class_2561.method_43470("Нет питания — этой ночью света не будет").method_27692(class_124.field_1061), true);
                }
                return class_1269.field_5812;
            }
            // A shorted lever can only be worked as a mend, and that needs a kit in the held item.
            boolean mending = i == fault;
            if (mending && !Spares.is(p.method_6047(), Spares.Kind.KIT)) {
                if (tell(p, now)) {
                    ManiacSounds.at(level, pivot(i), "panel.zap", class_3417.field_15013, 0.6f, 1.6f);
                    spark(level, i, 10);
                    p.method_7353(class_2561.method_43470("Рубильник " + wing + " искрит · нужен ремкомплект").method_27692(class_124.field_1065), true);
                }
                return class_1269.field_5812;
            }
            Hold h = holds.get(p.method_5667());
            // An existing hold is reused only for the same lever and mode within the gap. Example:
            // clicks at ticks 100 and 110 differ by 10 > 7, so a new hold and a fresh WorkCheck
            // are made. Raising progress itself lives in raised and is not reset.
            if (h == null || h.lever != i || h.mending != mending || now - h.last > HOLD_GAP) {
                h = new Hold(i, mending, now, mending ? new WorkCheck(
                        ManiacSounds.modded(p), RANDOM) : null);
                holds.put(p.method_5667(), h);
            }
            // Refreshing last is what keeps the hold alive; tick() does the actual raising or
            // mending.
            h.last = now;
            return class_1269.field_5812;
        }

        // Reached with power on or with the lever already up.
        if (tell(p, now)) {
            p.method_7353(class_2561.method_43470("Рубильник " + wing + " поднят · свет в крыле есть")
                    .method_27692(class_124.field_1080), true);
        }
        return class_1269.field_5812;
    }

    /** Нажатие игрока во время починки. */
    public static void onTap(class_3222 p) {
        // Deferred to the server task queue so holds and taps are changed on the server thread,
        // like in tick(). Taps without a mending hold are dropped.
        p.method_51469().method_8503().execute(() -> {
            Hold h = holds.get(p.method_5667());
            if (h != null && h.mending) taps.add(p.method_5667());
        });
    }

    /** Подсказки игроку — не чаще раза в 16 тиков. */
    private static boolean tell(class_3222 p, long now) {
        // The -100 default lets the first hint through. Example: told at tick 50, asked again at
        // 60 gives 10 < 16, so it stays silent.
        if (now - toldAt.getOrDefault(p.method_5667(), -100L) < 16) return false;
        toldAt.put(p.method_5667(), now);
        return true;
    }

    // === серверный цикл ===

    static void tick(MinecraftServer server) {
        class_3218 level = server.method_30002();
        long now = server.method_3780();

        // Outside a game every open progress UI is closed and holds and taps are dropped, while
        // toldAt is emptied every 200 ticks.
        if (!ManiacManager.gameActive(server)) {
            for (UUID id : holds.keySet()) {
                class_3222 p = server.method_3760().method_14602(id);
                if (p != null) clear(p);
            }
            holds.clear();
            taps.clear();
            if (now % 200 == 0) toldAt.clear();
            return;
        }
        ManiacConfig cfg = ManiacManager.config();
        // Raise rate per tick. Example: leverSeconds 3 gives 1/60; the 0.5 s floor caps it at 0.1.
        float rate = 1f / (Math.max(0.5f, cfg.leverSeconds) * 20f);

        // Marks levers raised this tick, so two players on one lever do not double the speed.
        boolean[] worked = new boolean[Power.WINGS];
        var it = holds.entrySet().iterator();
        while (it.hasNext()) {
            var e = it.next();
            class_3222 p = server.method_3760().method_14602(e.getKey());
            Hold h = e.getValue();
            // Удерживать незачем, если рычаг уже поднят, выбит или замыкание устранено.
            boolean gone = h.mending ? fault != h.lever : raised[h.lever] >= 1f || fault == h.lever;
            // A hold also ends when its player has left, lapsed past HOLD_GAP, is no longer the
            // doctor, or has put away the kit while mending.
            if (p == null || now - h.last > HOLD_GAP || !ManiacManager.isDoctor(p) || gone
                    || (h.mending && !Spares.is(p.method_6047(), Spares.Kind.KIT))) {
                // Пока показывается итог проверки, удержание не снимаем.
                if (p != null && h.check != null && h.check.shownResult(now) != WorkCheck.NONE) continue;
                it.remove();
                taps.remove(e.getKey());
                if (p != null) clear(p);
                continue;
            }
            if (h.mending) {
                mendTick(level, p, h, now);
            } else {
                // Later holders of a lever already worked this tick get no progress.
                if (worked[h.lever]) continue;
                worked[h.lever] = true;
                raise(level, p, h.lever, rate, now);
            }
        }

        // Отпущенный рычаг медленно опускается обратно.
        for (int i = 0; i < Power.WINGS; i++) {
            // Unheld partial levers sink at half the raise rate. Example: at 1/60 per tick, 0.5
            // falls to 0 in 60 ticks; levers fully down or fully up stay put.
            if (!worked[i] && raised[i] > 0f && raised[i] < 1f) {
                raised[i] = Math.max(0f, raised[i] - rate * 0.5f);
            }
            // Handles are resynced only every 3 ticks and only past a small gap, each with a
            // 3-tick animation.
            if (now % 3 == 0 && Math.abs(raised[i] - shown[i]) > 0.002f) moveHandle(i, raised[i], 3);
        }

        if (fault >= 0) sparks(level, now);

        // Every remaining holder gets a progress update each tick.
        for (var e : holds.entrySet()) {
            class_3222 p = server.method_3760().method_14602(e.getKey());
            if (p != null) bar(p, e.getValue(), now);
        }
    }

    private static void raise(class_3218 level, class_3222 p, int i, float rate, long now) {
        raised[i] = Math.min(1f, raised[i] + rate);

        // Every 6 ticks a creak plays whose pitch climbs with progress: at 0.5 it is 1.0 plus up
        // to 0.08 of random.
        if (now % 6 == 0) {
            class_243 at = pivot(i);
            ManiacSounds.at(level, at, "panel.creak", class_3417.field_15082,
                    0.9f, 0.85f + raised[i] * 0.30f + RANDOM.method_43057() * 0.08f);
            ManiacManager.addNoise(level, at, ManiacManager.config().generatorNoise * 0.6);
            PlayerNoise.bump(p, 0.5f);
        }
        // Без мода на клиенте ход показываем в строке над хотбаром.
        if (!ManiacSounds.modded(p) && now % 5 == 0) {
            // Example: raised 0.46 rounds to 5 filled squares out of 10.
            int bars = Math.round(raised[i] * 10f);
            p.method_7353(class_2561.method_43470("Поднимаю рубильник… " + "■".repeat(bars) + "□".repeat(10 - bars))
                    .method_27692(class_124.field_1054), true);
        }
        if (raised[i] >= 1f) up(level, p, i, now);
    }

    private static void up(class_3218 level, class_3222 p, int i, long now) {
        // Snaps exactly to 1 so later checks of >= 1 hold.
        raised[i] = 1f;
        // После щелчка какое-то время не шлём подсказок.
        toldAt.put(p.method_5667(), now + 30);
        moveHandle(i, 1f, 2);

        ManiacSounds.at(level, pivot(i), "panel.clunk", class_3417.field_14819, 1.2f, 0.7f);
        ManiacManager.addNoise(level, centre(), ManiacManager.config().generatorNoise);
        PlayerNoise.bump(p, 0.9f);

        // The count includes the lever just raised, so a roll of 3 shorts the third lever
        // completed during this cut.
        int up = 0;
        for (float r : raised) if (r >= 1f) up++;
        if (faultAt > 0 && up >= faultAt) {
            shortOut(level, p, i);
            return;
        }

        String wing = "«" + Power.WING_NAMES.get(i) + "»";
        // The wing is restored before the message, and the text depends on whether the cut is over
        // after this wing.
        Power.restoreWing(level, i);
        p.method_7353(class_2561.method_43470(Power.isOff()
                        ? "Свет в крыле " + wing + " вернулся"
                        : "Свет вернулся во всю больницу").method_27692(class_124.field_1060), true);
        look();
        sync(level.method_8503());
    }

    private static void shortOut(class_3218 level, class_3222 p, int i) {
        // Zeroing faultAt means a rolled short happens once; only forceFault() can arm another.
        faultAt = 0;
        fault = i;
        mend = 0;
        // The lever is knocked down, so after mending it must be raised from zero again.
        raised[i] = 0f;
        moveHandle(i, 0f, 3);

        class_243 at = pivot(i);
        ManiacSounds.at(level, at, "panel.zap", class_3417.field_15013, 1.4f, 0.9f);
        ManiacSounds.at(level, at, "panel.drop", class_3417.field_14819, 1.0f, 1.3f);
        spark(level, i, 40);
        level.method_65096(class_2398.field_11237, at.field_1352, at.field_1351 + 0.2, at.field_1350, 4, 0.12, 0.08, 0.12, 0.01);
        ManiacManager.addNoise(level, centre(), ManiacManager.config().generatorNoise * 1.2);

        p.method_7353(class_2561.method_43470("Щиток закоротило! Рубильник «" + Power.WING_NAMES.get(i)
                + "» выбило — нужен ремкомплект").method_27692(class_124.field_1061), true);
        JalvifenManiac.LOGGER.info("[power] panel shorted on {}", Power.WING_NAMES.get(i));
        look();
        sync(level.method_8503());
    }

    private static void spark(class_3218 level, int i, int count) {
        // Sparks come from a point just below the centre line and in front of the lever.
        class_243 at = point(centre(), facing, ACROSS[i], -0.075, 0.21);
        level.method_65096(class_2398.field_29644, at.field_1352, at.field_1351, at.field_1350, count, 0.07, 0.07, 0.07, 0.25);
    }

    private static void sparks(class_3218 level, long now) {
        // Every 3 ticks 1 to 4 sparks fly; a second particle puff comes every 25 ticks and a sound
        // every 40.
        if (now % 3 == 0) spark(level, fault, 1 + RANDOM.method_43048(4));
        class_243 at = pivot(fault);
        if (now % 25 == 0) level.method_65096(class_2398.field_11251, at.field_1352, at.field_1351 + 0.15, at.field_1350, 2, 0.08, 0.05, 0.08, 0.005);
        if (now % 40 == 0) {
            ManiacSounds.at(level, at, "panel.sparks", null, 0.8f, 0.9f + RANDOM.method_43057() * 0.2f);
        }

        if (now % 4 == 0) {
            // Two out of three of these 4-tick steps flash.
            boolean flash = RANDOM.method_43048(3) > 0;
            if (body != null) {
                // Корпус мигает вместе с искрами.
                body.method_48846(new class_8104(flash ? 7 + RANDOM.method_43048(6) : 3, 0));
            }
            // The light is only placed into air or over an earlier light of the same kind, so
            // other blocks above the panel stay untouched.
            if (glow != null && (level.method_8320(glow).method_26215()
                    || level.method_8320(glow).method_27852(class_2246.field_31037))) {
                level.method_8652(glow, class_2246.field_31037.method_9564()
                        .method_11657(class_6089.field_31187,
                                flash ? 4 + RANDOM.method_43048(6) : 1), 0x2);
            }
            class_8113.class_8122 lamp = lamps[fault];
            if (lamp != null) {
                // Shows the fault model on ticks divisible by 8 and the off model on the other
                // multiples of 4, so the lamp blinks every 4 ticks.
                lamp.method_48897(stack(now % 8 == 0 ? "power_lamp_fault" : "power_lamp_off"));
            }
        }
    }

    private static void unglow(class_3218 level) {
        // Only the light block is removed, so anything placed there since stays.
        if (glow != null && level.method_8320(glow).method_27852(class_2246.field_31037)) {
            level.method_8652(glow, class_2246.field_10124.method_9564(), 0x2);
        }
    }

    // === починка ===

    private static void mendTick(class_3218 level, class_3222 p, Hold h, long now) {
        // Progress is measured before this tick's changes, and it feeds the check, noise and bar.
        float frac = mend / (float) MEND_TICKS;
        class_243 at = pivot(h.lever);
        // remove() both reads and consumes the tap, so each tap counts once.
        int verdict = h.check.tick(p, taps.remove(p.method_5667()), frac, now);
        if (verdict == WorkCheck.HIT) {
            // Example: mend 50 on a hit becomes 64, then 65 after the tick's own step.
            mend += HIT_BONUS;
            h.check.quietUntil = now + QUIET_AFTER_HIT;
            ManiacSounds.at(level, at, null, class_3417.field_15131, 0.5f, 1.7f);
        } else if (verdict == WorkCheck.MISS) {
            // Example: mend 50 on a miss becomes 14, then 15.
            mend = Math.max(0, mend - MISS_LOSS);
            ManiacManager.addNoise(level, at, ManiacManager.config().trapNoise * 0.5);
            PlayerNoise.bump(p, 1f);
            ManiacSounds.at(level, at, "panel.zap", class_3417.field_15013, 1f, 1.2f);
            spark(level, h.lever, 25);
        }
        mend++;

        // Раз в 12 тиков шумим, кроме паузы после удачного нажатия.
        if (now % 12 == 0 && now >= h.check.quietUntil) {
            ManiacManager.addNoise(level, at, 5.0 + 9.0 * frac);
            PlayerNoise.bump(p, 0.3f + 0.35f * frac);
            ManiacSounds.at(level, at, null,
                    now % 24 == 0 ? class_3417.field_15082 : class_3417.field_24062,
                    0.45f + 0.4f * frac, 1.3f + RANDOM.method_43057() * 0.4f);
        }
        // Clients without the mod get a text bar instead of the state packet.
        if (!ManiacSounds.modded(p) && now % 5 == 0) {
            int bars = Math.round(frac * 10f);
            p.method_7353(class_2561.method_43470("Чиню щиток… " + "■".repeat(bars) + "□".repeat(10 - bars))
                    .method_27692(class_124.field_1054), true);
        }
        if (mend >= MEND_TICKS) mended(level, p, h.lever);
    }

    private static void mended(class_3218 level, class_3222 p, int i) {
        // One item is taken from the held stack, the kit that tick() checked.
        p.method_6047().method_7934(1);
        // With fault back at -1, tick() drops this hold next tick as gone, and the lever stays
        // down until raised normally.
        endFault(level);

        ManiacSounds.at(level, pivot(i), "panel.clunk", class_3417.field_14819, 0.9f, 1.3f);
        p.method_7353(class_2561.method_43470("Щиток починен — рубильник «" + Power.WING_NAMES.get(i)
                + "» можно поднять").method_27692(class_124.field_1060), true);
        JalvifenManiac.LOGGER.info("[power] panel mended by {}", p.method_7334().name());
        look();
        sync(level.method_8503());
    }

    // === UI игрока-доктора ===

    private static void bar(class_3222 p, Hold h, long now) {
        // Players who cannot receive the state packet get nothing here.
        if (!ServerPlayNetworking.canSend(p, PsihNet.StashState.TYPE)) return;
        String wing = "«" + Power.WING_NAMES.get(h.lever) + "»";
        // Mending sends the mend fraction plus the check's timing and result; raising sends the
        // lever position with MIN_VALUE for "no check".
        PsihNet.StashState s = h.mending
                ? new PsihNet.StashState(true, Math.min(1f, mend / (float) MEND_TICKS),
                h.check.checkIn(now), h.check.shownResult(now), "чиню электрощит…")
                : new PsihNet.StashState(true, raised[h.lever], Integer.MIN_VALUE, 0,
                "поднимаю рубильник " + wing + "…");
        ServerPlayNetworking.send(p, s);
        // Remembered so clear() knows whom to close.
        synced.add(p.method_5667());
    }

    private static void clear(class_3222 p) {
        // The closing state goes only to players that were sent an open one.
        if (synced.remove(p.method_5667()) && ServerPlayNetworking.canSend(p, PsihNet.StashState.TYPE)) {
            ServerPlayNetworking.send(p, new PsihNet.StashState(false, 0, Integer.MIN_VALUE, 0, ""));
        }
    }

    // === экран ===

    /** Рассылает всем игрокам состояние питания и щитка. */
    public static void sync(MinecraftServer server) {
        // Both packets are built once and sent to every player who can receive them. The power
        // state carries only the count of lit wings, while the panel state carries the full mask,
        // the fault and the dark-round flag.
        class_243 c = centre();
        int lit = Power.litWings();
        var power = new PsihNet.PowerState(Power.isOff(), Integer.bitCount(lit), Power.WINGS,
                (float) c.field_1352, (float) c.field_1351, (float) c.field_1350);
        var panel = new PsihNet.PanelState((float) c.field_1352, (float) c.field_1351, (float) c.field_1350,
                facing.method_10161(), lit, fault, Difficulty.darkRound());
        for (class_3222 p : server.method_3760().method_14571()) {
            if (ServerPlayNetworking.canSend(p, PsihNet.PowerState.TYPE)) ServerPlayNetworking.send(p, power);
            if (ServerPlayNetworking.canSend(p, PsihNet.PanelState.TYPE)) ServerPlayNetworking.send(p, panel);
        }
    }

}
