/*
 * Runs the main-exit puzzle. The doctor completes six steps at five devices by holding a matching
 * item, and each finished step sets a bit in one shared mask; once every bit is set and the gate
 * has power (or it is a dark round), a shutter rises and the escape opens. onUse turns clicks on
 * tagged click-box entities into per-player holds. tick feeds those holds to work, which adds
 * per-step progress and calls finish at 1, then drives startRaise and raise. All state is static
 * and shared by every player. Display entities in AREA are rebuilt from wanted() by sync whenever
 * dirty is set, and build and sync wait until the chunk at the shutter is loaded.
 */
package ru.jalvifen.maniac;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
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
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1923;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_2388;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3730;
import net.minecraft.class_4590;
import net.minecraft.class_5250;
import net.minecraft.class_5251;
import net.minecraft.class_8104;
import net.minecraft.class_8113;
import net.minecraft.class_8150;
import net.minecraft.class_9334;
import net.minecraft.server.MinecraftServer;

import org.joml.Quaternionf;
import org.joml.Vector3f;

import ru.jalvifen.maniac.net.PsihNet;
import ru.jalvifen.maniac.net.PsihSync;

/**
 * Static-only holder with a private constructor, so every field below is game-wide state that
 * reset() puts back.
 */
public final class ExitScene {

    /// Clickable devices at the main exit.
    public enum Device { SHUTTER, BOX, CONSOLE, READER, KEYPAD }

    /// Fixes needed to open the exit: the device, the time in ticks and the
    /// hint texts. The doctor holds the matching item at the device.
    public enum Step {
        /**
         * Constant order matters: ordinal() indexes progress and PsihSync.INGREDIENTS, bit()
         * derives from it, and notice() hard-codes these indices in its lines and order arrays.
         */
        CHAIN(Device.SHUTTER, 60, "Цепь на ставне", "кусачки", "нужны кусачки", "перекусить цепь", "перекусываю цепь…", "цепь на ставне перекушена"),
        CARD(Device.READER, 30, "Считыватель", "пропуск охраны", "нужен пропуск охраны", "приложить пропуск", "прикладываю пропуск…", "пропуск принят"),
        KEY(Device.CONSOLE, 40, "Пульт охраны", "ключ от пульта", "нужен ключ от пульта", "повернуть ключ", "поворачиваю ключ…", "ключ в пульте повёрнут"),
        CODE(Device.KEYPAD, 80, "Кодовая панель", "записку с кодом", "нужен код из записки", "набрать код с записки", "набираю код…", "код набран"),
        FUSE(Device.BOX, 40, "Щиток", "предохранитель", "нужен предохранитель", "вставить предохранитель", "вставляю предохранитель…", "предохранитель вставлен"),
        BATTERY(Device.BOX, 60, "Щиток", "аккумулятор", "нужен аккумулятор", "подключить аккумулятор", "подключаю аккумулятор…", "аккумулятор подключён");

        public final Device device;
        /**
         * Ticks for one holder to finish; each active holder adds 1/ticks per tick, so two doctors
         * on KEY (40) finish in 20 ticks.
         */
        public final int ticks;
        /// Device name used in hints.
        public final String place;
        public final String thing;    // "кусачки" (goes after "Возьмите в руку")
        public final String need;     // "нужен код из записки"
        public final String verb;     // action name
        public final String doing;    // progress bar
        /**
         * Past-tense result, capitalised by cap() for the finish broadcast.
         */
        public final String done;

        Step(Device device, int ticks, String place, String thing, String need, String verb, String doing, String done) {
            this.device = device;
            this.ticks = ticks;
            this.place = place;
            this.thing = thing;
            this.need = need;
            this.verb = verb;
            this.doing = doing;
            this.done = done;
        }

        /**
         * Mask bit of this step: CHAIN=1, CARD=2, KEY=4, CODE=8, FUSE=16, BATTERY=32.
         */
        public int bit() { return 1 << ordinal(); }

        /**
         * Looked up by ordinal, so the ingredient list must follow this enum's order.
         */
        public class_1792 item() { return PsihSync.INGREDIENTS.get(ordinal()); }

        /// The reader and the keypad only work once the box has fuse and battery.
        public boolean needsPower() { return this == CARD || this == CODE; }
    }

    /**
     * Mask with one bit per step: with six steps 0b111111 = 63; applied == ALL means the exit is
     * ready to raise.
     */
    public static final int ALL = (1 << Step.values().length) - 1;
    /**
     * 16 | 32 = 48; powered() requires both bits.
     */
    public static final int POWER_BITS = Step.FUSE.bit() | Step.BATTERY.bit();

    /// Chain cutting time while sneaking (quiet cutting).
    public static final int QUIET_CHAIN_TICKS = 180;

    /// Keypad code, typed out digit by digit on the LCD.
    public static final String CODE = "4179";

    /**
     * pos is the exact spawn position of a click box, which deviceAt later matches against; width
     * and height size the box in build().
     */
    public record Box(class_243 pos, float width, float height, Device device) {}

    /// Invisible click boxes for the devices.
    public static final List<Box> BOXES = List.of(
            //ставня
            new Box(new class_243(52.5, 1, 43.7), 1.0f, 2.45f, Device.SHUTTER),
            new Box(new class_243(53.5, 1, 43.7), 1.0f, 2.45f, Device.SHUTTER),
            new Box(new class_243(54.5, 1, 43.7), 1.0f, 2.45f, Device.SHUTTER),

            //щиток
            new Box(new class_243(50.55, 1.7, 44.3), 1.0f, 1.3f, Device.BOX),

            //пульт охраны
            new Box(new class_243(49.5, 1, 44.55), 1.1f, 1.4f, Device.CONSOLE),

            //считыватель пропуска
            new Box(new class_243(55.5, 2, 44.15), 0.5f, 0.65f, Device.READER),

            //кодовая панель
            new Box(new class_243(56.45, 1.85, 44.15), 0.7f, 0.95f, Device.KEYPAD)
    );

    /**
     * Anchors where the fixed models are spawned; anchored() adds the vertical lift, and LIFT is
     * how far the shutter rises.
     */
    private static final class_243 A_SHUTTER = new class_243(53.5, 2.5, 43.5);
    private static final class_243 A_CHAIN = new class_243(53.5, 1.5, 43.5);
    private static final class_243 A_BOX = new class_243(50.55, 2.45, 44.5);
    private static final class_243 A_CONSOLE = new class_243(49.5, 1.5, 44.5);
    private static final class_243 A_READER = new class_243(55.5, 2.3, 44.5);
    private static final class_243 A_KEYPAD = new class_243(56.45, 2.3, 44.5);
    private static final float LIFT = 2.46F;
    /**
     * Ticks from the start of the raise until Escape.open is called.
     */
    static final int RAISE_TICKS = 64;

    /**
     * Origins for sounds, noise and particles at each device.
     */
    private static final class_243 CHAIN_AT = new class_243(53.5, 1.25, 43.9);
    private static final class_243 BOX_AT = new class_243(50.55, 2.3, 44.3);
    private static final class_243 CONSOLE_AT = new class_243(49.5, 1.8, 44.5);
    private static final class_243 READER_AT = new class_243(55.5, 2.3, 44.15);
    private static final class_243 KEYPAD_AT = new class_243(56.45, 2.3, 44.1);

    /**
     * Gate point used for the power check, the raise sounds and noise, and the 10-block radius for
     * the no-power hint.
     */
    public static final class_243 GATE = new class_243(53.5, 2, 43.6);

    /**
     * Search box for every entity build, sync and find touch; anything placed outside it is not
     * found again.
     */
    static final class_238 AREA = new class_238(48.5, 0.5, 42.5, 58.0, 5.0, 46.5);

    /**
     * Bit mask of finished steps; progress holds one fraction per step, shared by all players and
     * reset to 0 when the step finishes.
     */
    private static int applied;
    private static final float[] progress = new float[Step.values().length];

    /**
     * Block under the shutter anchor; build and sync do nothing until its chunk is loaded.
     */
    private static final class_2338 CHUNK_AT = class_2338.method_49638(A_SHUTTER);
    /**
     * Display entities are tagged TAG + slot name and click boxes BOX_TAG; slot() strips the
     * prefix back off.
     */
    private static final String TAG = "psih_exit_";
    private static final String BOX_TAG = TAG + "click";
    /**
     * A hold lapses when no click has refreshed it for more than 7 ticks; the same gap bounds the
     * swallow window in spent.
     */
    private static final int HOLD_GAP = 7;

    /**
     * One doctor's ongoing action: last is the tick of the latest click, quiet is recomputed every
     * work tick from sneaking.
     */
    private static final class Hold {
        final Step step;
        long last;
        boolean quiet;

        Hold(Step step) { this.step = step; }
    }

    private static final Map<UUID, Hold> holds = new HashMap<>();
    /// Tick of the last finished step per player; clicks right after it are swallowed.
    private static final Map<UUID, Long> spent = new HashMap<>();
    /**
     * Tick of the last denial hint per player, used to show at most one hint every 15 ticks.
     */
    private static final Map<UUID, Long> deniedAt = new HashMap<>();
    /**
     * Players who were sent a progress bar, so clear() sends the hide packet only to them.
     */
    private static final Set<UUID> synced = new HashSet<>();
    /**
     * -1 when no raise is running, otherwise the tick startRaise ran.
     */
    private static long raiseAt = -1;
    /**
     * Starts far back so the first no-power hint is not held back by the 80-tick gap.
     */
    private static long lastHint = -1000;
    /**
     * True until build() finds the chunk loaded; tick retries each time while it stays true.
     */
    private static boolean pendingBuild = true;
    /**
     * Set by any state change that alters wanted(); tick then calls sync(level), which clears it.
     */
    private static boolean dirty;
    private static boolean beaconOn;
    /**
     * Last seen pair of darkness flags; a change marks dirty because the notice footer depends on
     * them.
     */
    private static int noticeLook;
    /**
     * Code digits currently shown on the LCD, advanced by typeDigits.
     */
    private static int digits;
    private static final int INK = 0x2A2A2E;
    private static final int RED = 0xA81E16;
    private static final int GREEN = 0x1E6E2C;

    /**
     * Shared slot name is the key sync() uses to match a wanted piece with an existing display.
     */
    private sealed interface Want permits Model, Text {String slot();}

    private ExitScene() {}

    public static int applied() { return applied; }

    /**
     * Both power bits must be set: 48 gives true, 16 (fuse only) gives false.
     */
    public static boolean powered(int bits) { return (bits & POWER_BITS) == POWER_BITS; }

    static boolean raising() { return raiseAt >= 0; }

    /**
     * First box whose position lies within the 0.01 distance test, or null for any other entity
     * position.
     */
    public static Device deviceAt(class_243 pos) {
        for (Box b : BOXES)
            if (b.pos().method_1025(pos) < 0.01) return b.device();
        return null;
    }

    /**
     * The first step at this device whose item is in hand; BOX has two steps, so the held item
     * picks FUSE or BATTERY, and null means no match.
     */
    public static Step stepFor(Device device, class_1799 hand) {
        for (Step s : Step.values())
            if (s.device == device && hand.method_31574(s.item())) return s;
        return null;
    }

    /// Handles a click on an exit click box. Clicks on our boxes are always
    /// consumed; either a hold starts/continues or the player is told what
    /// is missing.
    public static class_1269 onUse(class_1657 player, class_1297 entity, class_1268 hand) {
        // Only server players clicking one of our tagged boxes get past here; every other entity
        // is passed through.
        if (!(player instanceof class_3222 p) || p.method_68878()) return class_1269.field_5811;
        if (!(entity instanceof class_8150) || !entity.method_5752().contains(BOX_TAG)) return class_1269.field_5811;

        Device device = deviceAt(entity.method_73189());
        var server = p.method_51469().method_8503();
        // From here the click is consumed even when nothing happens: off hand, no game, exit open
        // or shutter raising.
        if (device == null || hand != class_1268.field_5808 || !ManiacManager.gameActive(server) || Escape.isOpen() || raising())
            return class_1269.field_5812;
        if (!ManiacManager.isDoctor(p) || Hiding.isHidden(p)) return class_1269.field_5812;

        long now = server.method_3780();
        UUID id = p.method_5667();
        // After a finished step, clicks spaced no more than HOLD_GAP apart keep being swallowed
        // and the window slides along, so a held button cannot start the next step at the same
        // box; the doctor must pause first.
        Long last = spent.get(id);
        if (last != null && now - last <= HOLD_GAP) {
            spent.put(id, now);
            return class_1269.field_5812;
        }
        spent.remove(id);

        Step step = stepFor(device, p.method_6047());
        // A step already in applied counts as no match, so the player gets the device's status
        // hint.
        if (step != null && (applied & step.bit()) != 0) step = null;
        String why = null;
        // No matching item gives the missing() hint; a matching reader or keypad step still needs
        // both box bits.
        if (step == null)
            why = missing(device, p);
        else if (step.needsPower() && !powered(applied))
            why = unpowered(device);
        if (why != null) {
            deny(p, why, now);
            return class_1269.field_5812;
        }

        Hold h = holds.get(id);
        // A click for the same step keeps the hold; another step replaces it. Progress lives per
        // step, so switching loses none.
        if (h == null || h.step != step) {
            h = new Hold(step);
            holds.put(id, h);
        }
        h.last = now;
        return class_1269.field_5812;
    }

    /// Hint for what is still missing at this device: missing power first,
    /// then an item the player carries but doesn't hold, then what to find.
    private static String missing(Device device, class_3222 p) {
        // Steps at this device not yet in applied, in enum order.
        List<Step> left = new ArrayList<>();
        for (Step s : Step.values())
            if (s.device == device && (applied & s.bit()) == 0) left.add(s);
        if (left.isEmpty())
            return switch (device) {
                // With every step here done, the shutter text depends on whether everything is
                // finished and on the round type.
                case SHUTTER -> applied != ALL ? "Цепь снята · ставню поднимет мотор, когда всё будет готово"
                        : Difficulty.darkRound()
                        ? "Ставню поднимет мотор от аккумулятора щитка"
                        : "Ставню поднимет мотор, нужен свет — рубильник «Север» на электрощитке";
                case BOX -> "Щиток собран, ток есть";
                case CONSOLE -> "Ключ в пульте уже повёрнут";
                case READER -> "Пропуск уже принят";
                case KEYPAD -> "Код уже набран";
            };
        // Only CARD and CODE need power and each sits alone on its device, so checking the first
        // left step is enough.
        if (left.get(0).needsPower() && !powered(applied)) return unpowered(device);
        // An item carried anywhere in the inventory but not held gets a "take it in hand" hint
        // first.
        for (Step s : left)
            if (has(p, s.item())) return "Возьмите в руку " + s.thing;
        // Only BOX has two steps, so two left means both fuse and battery are missing.
        if (left.size() == 2) return "Щиток: нужны предохранитель и аккумулятор";
        return left.get(0).place + ": " + left.get(0).need;
    }

    /// Hint for the reader or keypad while the box has no power.
    private static String unpowered(Device device) {
        return (device == Device.READER ? "Считыватель" : "Панель") + " не горит: сначала предохранитель и аккумулятор в щиток";
    }

    private static boolean has(class_3222 p, class_1792 item) {
        // Scans every stack of the player's inventory for the item.
        for (var s : p.method_31548())
            if (s.method_31574(item)) return true;
        return false;
    }

    private static void deny(class_3222 p, String why, long now) {
        Long at = deniedAt.get(p.method_5667());
        // Repeated denials within 15 ticks are dropped so held clicks don't spam the hint.
        if (at != null && now - at < 15) return;
        deniedAt.put(p.method_5667(), now);
        // Sent as the same overlay message used for the progress bar.
        p.method_7353(class_2561.method_43470(why).method_27692(class_124.field_1065), true);
    }

    // ---------------- tick

    public static void tick(MinecraftServer server) {
        // Order per tick: pending build, holds, gate raise, darkness check, then one display sync
        // if anything changed.
        class_3218 level = server.method_30002();
        if (pendingBuild) build(level);
        long now = server.method_3780();
        boolean active = ManiacManager.gameActive(server);

        // Holds cannot survive a stopped game, an open exit or a raise; their bars are hidden at
        // once.
        if (!active || Escape.isOpen() || raising()) {
            if (!holds.isEmpty()) clearHolds(server);
        } else if (!holds.isEmpty()) {
            work(server, level, now);
        }

        if (raising())
            raise(level, now);
        else if (active && !Escape.isOpen() && applied == ALL && now % 10 == 0) {
            if (Power.darkAt(GATE) && !Difficulty.darkRound()) {
                if (now - lastHint >= 80) {
                    lastHint = now;
                    class_2561 msg = class_2561.method_43470("Мотор ставни без тока — поднимите рубильник «Север» на электрощитке").method_27692(class_124.field_1061);
                    for (class_3222 p : level.method_18456())
                        if (ManiacManager.isDoctor(p) && p.method_73189().method_1022(GATE) < 10) p.method_7353(msg, true);
                }
            } else startRaise(level, now);
        }

        // Packs the two flags into 0–3, e.g. a dark gate in a normal round gives 1.
        int look = (Power.darkAt(GATE) ? 1 : 0) | (Difficulty.darkRound() ? 2 : 0);
        if (look != noticeLook) {
            noticeLook = look;
            dirty = true;
        }
        if (dirty) sync(level);
    }

    /**
     * Two passes: the first checks each hold and sums its share into add, the second applies the
     * sums per step, so several doctors on one step add together and finish together.
     */
    private static void work(MinecraftServer server, class_3218 level, long now) {
        float[] add = new float[progress.length];
        Map<Step, List<class_3222>> working = new HashMap<>();

        Iterator<Map.Entry<UUID, Hold>> it = holds.entrySet().iterator();
        while (it.hasNext()) {
            var e = it.next();
            class_3222 p = server.method_3760().method_14602(e.getKey());
            Hold h = e.getValue();
            // Drops the hold if the player left, stopped clicking for more than HOLD_GAP, can no
            // longer act, swapped items, or someone else finished the step.
            if (p == null || now - h.last > HOLD_GAP || !able(p)
                    || !p.method_6047().method_31574(h.step.item()) || (applied & h.step.bit()) != 0) {
                it.remove();
                if (p != null) clear(p);
                continue;
            }
            Step s = h.step;
            h.quiet = s == Step.CHAIN && p.method_5715();
            // Quiet cutting adds 1/180 per tick instead of 1/60, so alone it takes three times as
            // long.
            add[s.ordinal()] += 1f / (h.quiet ? QUIET_CHAIN_TICKS : s.ticks);
            working.computeIfAbsent(s, k -> new ArrayList<>()).add(p);
            effects(level, p, h, now);
            // Players without the client mod get a text bar every 5 ticks; it uses progress before
            // this tick's add, e.g. 0.46 gives 5 filled of 10.
            if (!ManiacSounds.modded(p) && now % 5 == 0) {
                int bars = Math.round(Math.min(1f, progress[s.ordinal()]) * 10);
                p.method_7353(class_2561.method_43470(label(h) + " " + "■".repeat(bars) + "□".repeat(10 - bars)
                        + (s == Step.CHAIN ? h.quiet ? "  (тихо, Shift)" : "  (громко)" : "")).method_27692(class_124.field_1054), true);
            }
        }

        for (var e : working.entrySet()) {
            Step s = e.getKey();
            int i = s.ordinal();
            progress[i] += add[i];
            // Runs on every tick the code advances, so LCD digits follow progress.
            if (s == Step.CODE) typeDigits(level);
            if (progress[i] >= 1) finish(level, s, e.getValue(), now);
            else for (class_3222 p : e.getValue()) sync(p, holds.get(p.method_5667()));
        }
    }

    /**
     * The doctor must stay free to act: not hidden, downed, held, tied or carried.
     */
    private static boolean able(class_3222 p) {
        return ManiacManager.isDoctor(p) && !Hiding.isHidden(p) && !Downed.isDowned(p)
                && !Capture.held(p) && !Capture.isTied(p) && !Carry.isCarried(p);
    }

    private static String label(Hold h) {
        return h.step == Step.CHAIN && h.quiet ? "тихо перекусываю цепь…" : h.step.doing;
    }

    /**
     * Sound and noise cadence by step: loud cutting every 10 ticks with noise 28, quiet every 20
     * with noise 4, the reader every 10, the box every 12; the key makes sound only.
     */
    private static void effects(class_3218 level, class_3222 p, Hold h, long now) {
        switch (h.step) {
            case CHAIN -> {
                if (h.quiet && now % 20 == 0) {
                    ManiacSounds.at(level, CHAIN_AT, "exit.cut_quiet", class_3417.field_24064, 0.35f, 1.4f + level.method_8409().method_43057() * 0.2f);
                    ManiacManager.addNoise(level, CHAIN_AT, 4);
                    PlayerNoise.bump(p, 0.15f);
                } else if (!h.quiet && now % 10 == 0) {
                    ManiacSounds.at(level, CHAIN_AT, "exit.cut_loud", class_3417.field_24062, 1f, 0.8f + level.method_8409().method_43057() * 0.2f);
                    ManiacManager.addNoise(level, CHAIN_AT, 28);
                    PlayerNoise.bump(p, 1f);
                }
            }
            case CARD -> {
                if (now % 10 == 0) {
                    ManiacSounds.at(level, READER_AT, "exit.beep", class_3417.field_18311.comp_349(), 0.35f, 1f);
                    ManiacManager.addNoise(level, READER_AT, 4);
                }
            }
            case KEY -> {
                if (now % 12 == 0) ManiacSounds.at(level, CONSOLE_AT, "exit.fiddle", class_3417.field_24064, 0.3f, 1.8f);
            }
            case FUSE, BATTERY -> {
                if (now % 12 == 0) {
                    ManiacSounds.at(level, BOX_AT, "exit.fiddle", class_3417.field_15131, 0.3f, 1.6f);
                    ManiacManager.addNoise(level, BOX_AT, 3);
                }
            }
            default -> {}
        }
    }

    /// One beep + one digit per quarter; four quarters types the code.
    private static void typeDigits(class_3218 level) {
        // n = floor(progress·4 + 0.25), capped at 4: the first digit shows at 0.1875, progress
        // 0.69 gives 3.01 → 3, and the last shows from 0.9375.
        int n = Math.min(CODE.length(), (int) (progress[Step.CODE.ordinal()] * CODE.length() + 0.25f));
        // Beeps and marks dirty only when the digit count changes; pitch rises with each digit.
        if (n == digits) return;
        digits = n;
        dirty = true;
        ManiacSounds.at(level, KEYPAD_AT, "exit.beep", class_3417.field_18311.comp_349(), 0.4f, 0.9f + n * 0.08f);
        ManiacManager.addNoise(level, KEYPAD_AT, 4);
    }

    private static void finish(class_3218 level, Step step, List<class_3222> hands, long now) {
        // Bit set and progress zeroed before anything else, so later checks in this tick see the
        // step as done.
        applied |= step.bit();
        progress[step.ordinal()] = 0;
        dirty = true;

        boolean loud = false;
        // Every worker's hold ends and enters the swallow window; the cut counts as loud if any
        // worker was not sneaking.
        for (class_3222 p : hands) {
            Hold h = holds.remove(p.method_5667());
            if (h != null) loud |= !h.quiet;
            spent.put(p.method_5667(), now);
            clear(p);
        }
        class_3222 user = hands.get(0);
        // Only the first worker loses one item, and only if still holding it.
        if (user.method_6047().method_31574(step.item())) user.method_6047().method_7934(1);

        switch (step) {
            case CHAIN -> {
                ManiacSounds.at(level, CHAIN_AT, "exit.chain_snap", class_3417.field_24065, 1.2f, 0.8f);
                ManiacManager.addNoise(level, CHAIN_AT, loud ? 20 : 8);
                level.method_65096(new class_2388(class_2398.field_11217, class_2246.field_10085.method_9564()),
                        CHAIN_AT.field_1352, CHAIN_AT.field_1351, CHAIN_AT.field_1350, 12, 0.6, 0.1, 0.05, 0.05);
            }
            case CARD -> ManiacSounds.at(level, READER_AT, "exit.accept", class_3417.field_14725.comp_349(), 0.8f, 1.2f);
            case KEY -> ManiacSounds.at(level, CONSOLE_AT, "exit.key", class_3417.field_14962, 0.9f, 0.7f);
            case CODE -> ManiacSounds.at(level, KEYPAD_AT, "exit.accept", class_3417.field_14725.comp_349(), 0.8f, 1f);
            case FUSE -> ManiacSounds.at(level, BOX_AT, "exit.fuse", class_3417.field_14962, 0.8f, 1.4f);
            case BATTERY -> ManiacSounds.at(level, BOX_AT, "exit.battery", class_3417.field_14785, 0.4f, 1.6f);
        }
        // Non-chain steps add noise 6 at the gate, except the battery, which adds it at the box.
        if (step != Step.CHAIN) ManiacManager.addNoise(level, step == Step.BATTERY ? BOX_AT : GATE, 6);

        // True only for the step that completes the fuse and battery pair.
        boolean nowPowered = (step == Step.FUSE || step == Step.BATTERY) && powered(applied);
        if (nowPowered) {
            ManiacSounds.at(level, BOX_AT, "exit.power", class_3417.field_14703, 0.7f, 1.4f);
            level.method_65096(class_2398.field_29644, BOX_AT.field_1352, BOX_AT.field_1351 - 0.4, BOX_AT.field_1350 + 0.1, 10, 0.1, 0.1, 0.05, 0.2);
        }

        // Finished steps counted from the mask, e.g. after CHAIN, FUSE and BATTERY the message
        // ends "(3 из 6)"; at ALL it is replaced by the ready message.
        int count = Integer.bitCount(applied);
        String news = cap(step.done) + (nowPowered ? " — щиток под током, считыватель и панель горят" : "") + " (" + count + " из 6)";
        if (applied == ALL)
            news = cap(step.done) + " — всё готово, ставню поднимет мотор";
        class_2561 msg = class_2561.method_43470("Главный выход: ").method_27692(class_124.field_1065)
                .method_10852(class_2561.method_43470(news).method_27692(applied == ALL ? class_124.field_1060 : class_124.field_1054));
        for (class_3222 p : level.method_18456())
            if (ManiacManager.isDoctor(p)) p.method_7353(msg, false);
        JalvifenManiac.LOGGER.info("[exit] {} done by {}{}, {}/6", step, user.method_5820(),
                step == Step.CHAIN ? loud ? " (loud)" : " (quiet)" : "", count);
    }

    private static String cap(String s) {
        // Uppercases only the first character, using the root locale so the output doesn't vary
        // with the server locale.
        return s.substring(0, 1).toUpperCase(Locale.ROOT) + s.substring(1);
    }

    private static void startRaise(class_3218 level, long now) {
        // raiseAt is set first, so raising() stops onUse, work and this check from running again.
        raiseAt = now;
        beaconOn = true;
        dirty = true;
        ManiacSounds.at(level, GATE, "exit.motor", class_3417.field_15134, 1.2f, 0.5f);
        ManiacSounds.at(level, GATE, "exit.siren", class_3417.field_17265, 3f, 0.6f);
        ManiacManager.addNoise(level, GATE, 60);
        class_8113 shutter = find(level, "shutter");
        if (shutter != null) {
            // Sets the two interpolation timings (0 and 60) before the lifted transform, so the
            // shutter slides up over those ticks instead of jumping.
            shutter.method_52525(0);
            shutter.method_52524(60);
            shutter.method_48849(anchored(A_SHUTTER, LIFT));
        }
        class_2561 msg = class_2561.method_43470("Ставня главного выхода поднимается! Маньяк слышал сирену.").method_27692(class_124.field_1060);
        for (class_3222 p : level.method_18456()) p.method_7353(msg, false);
        JalvifenManiac.LOGGER.info("[exit] shutter going up");
    }

    private static void raise(class_3218 level, long now) {
        // Ticks since the raise began; raise first runs one tick after startRaise.
        long t = now - raiseAt;
        // Beacon flips every 6 ticks, and each flip resyncs its model.
        if (t % 6 == 0) {
            beaconOn = !beaconOn;
            dirty = true;
        }
        if (t == 30) ManiacSounds.at(level, GATE, null, class_3417.field_17265, 3f, 0.7f);
        // At RAISE_TICKS the raise ends and Escape opens; from then on Escape.isOpen() blocks both
        // clicks and a second raise.
        if (t >= RAISE_TICKS) {
            raiseAt = -1;
            beaconOn = false;
            dirty = true;
            ManiacSounds.at(level, GATE, "exit.maglock", class_3417.field_14567, 1.2f, 0.8f);
            Escape.open(level);
        }
    }

    // ---------------- build / sync

    static void reset(class_3218 level) {
        // Clears all progress and holds; build runs now, and if the chunk isn't loaded
        // pendingBuild stays set so tick retries.
        applied = 0;
        Arrays.fill(progress, 0f);
        clearHolds(level.method_8503());
        spent.clear();
        deniedAt.clear();
        raiseAt = -1;
        beaconOn = false;
        digits = 0;
        pendingBuild = true;
        build(level);
    }

    private static void build(class_3218 level) {
        // Leaves pendingBuild set while the shutter's chunk is unloaded.
        if (!level.method_37116(class_1923.method_37232(CHUNK_AT))) return;
        pendingBuild = false;
        // Removes every entity with our tags in AREA, display pieces included, so sync below
        // respawns the full set.
        for (class_1297 e : level.method_8333(null, AREA, ExitScene::ours)) e.method_31472();
        for (Box b : BOXES) {
            class_8150 box = class_1299.field_42623.method_5883(level, class_3730.field_16462);
            // A failed spawn skips that box; its device can't be clicked until the next build.
            if (box == null) continue;
            box.method_5780(BOX_TAG);
            box.method_5814(b.pos.field_1352, b.pos.field_1351, b.pos.field_1350);
            box.method_49109(b.width);
            box.method_49113(b.height);
            level.method_8649(box);
        }
        sync(level);
    }

    private static boolean ours(class_1297 e) {
        for (String t : e.method_5752())
            if (t.startsWith(TAG) || t.startsWith("psih_exitlock") || t.equals("psih_panel")) return true;
        return false;
    }

    private static String slot(class_1297 e) {
        // Slot name of a display; click boxes and untagged entities give null.
        for (String t : e.method_5752())
            if (t.startsWith(TAG) && !t.equals(BOX_TAG)) return t.substring(TAG.length());
        return null;
    }

    private static class_8113 find(class_3218 level, String slot) {
        // First display in AREA whose slot matches, or null.
        for (class_8113 d : level.method_8390(class_8113.class, AREA, e -> slot.equals(slot(e)))) return d;
        return null;
    }

    private record Model(String slot, String model, class_243 pos, class_4590 tf) implements Want {}

    private record Text(String slot, class_2561 text, class_243 pos, float scale, int background, boolean glow) implements Want {}

    private static class_4590 anchored(class_243 anchor, float lift) {
        // Only a lift up and a half-turn about Y; the position comes from the entity itself, set
        // in spawn.
        return new class_4590(new Vector3f(0, lift, 0), new Quaternionf().rotationY((float) Math.PI), new Vector3f(1), null);
    }

    /// Places a model so that its point c (in model pixels, 16 per block)
    /// lands on the target, rotated by q and scaled by s.
    private static Model placed(String slot, String model, class_243 target, Vector3f c, Quaternionf q, float s) {
        // Offset of c from the model centre, in blocks, scaled: c=(8,0,8), s=1 gives (0,-0.5,0);
        // after rotating and negating it becomes (0,0.5,0), so the bottom centre lands on the
        // target.
        Vector3f t = new Vector3f(c).div(16f).sub(0.5f, 0.5f, 0.5f).mul(s);
        q.transform(t).negate();
        return new Model(slot, model, target,
                new class_4590(t, new Quaternionf(q).rotateY((float) Math.PI), new Vector3f(s), null));
    }

    private static Model lamp(String slot, String color, double x, double y, double z, float s) {
        // Point 8 on every axis is the model centre, so the lamp is centred on x, y, z.
        return placed(slot, "exit_lamp_" + color, new class_243(x, y, z), new Vector3f(8), new Quaternionf(), s);
    }

    private static boolean done(Step s) { return (applied & s.bit()) != 0; }

    /**
     * Full list of wanted pieces built on each sync; slot names must be unique because they are
     * the reconcile keys.
     */
    private static List<Want> wanted() {
        boolean open = Escape.isOpen();
        boolean up = open || raising();
        boolean power = powered(applied);
        List<Want> w = new ArrayList<>();

        // fixed pieces; the shutter lifts, the chain and the leads change
        // model once their step is done
        w.add(new Model("frame", "exit_frame", A_SHUTTER, anchored(A_SHUTTER, 0)));
        w.add(new Model("shutter", "exit_shutter", A_SHUTTER, anchored(A_SHUTTER, up ? LIFT : 0)));
        w.add(new Model("chain", done(Step.CHAIN) ? "exit_chain_cut" : "exit_chain", A_CHAIN, anchored(A_CHAIN, 0)));
        w.add(new Model("box", "exit_box", A_BOX, anchored(A_BOX, 0)));
        w.add(new Model("leads", done(Step.BATTERY) ? "exit_leads_on" : "exit_leads_loose", A_BOX, anchored(A_BOX, 0)));
        w.add(new Model("console", "exit_console", A_CONSOLE, anchored(A_CONSOLE, 0)));
        w.add(new Model("reader", "exit_reader", A_READER, anchored(A_READER, 0)));
        w.add(new Model("keypad", "exit_keypad", A_KEYPAD, anchored(A_KEYPAD, 0)));

        // finished steps leave their items on display
        if (done(Step.CHAIN)) w.add(placed("cutters", "loot/cutters", new class_243(52.90, 1.00, 44.55), new Vector3f(8, 0, 8), new Quaternionf().rotationY((float) Math.toRadians(30)), 1f));
        if (done(Step.FUSE)) w.add(placed("fuse", "loot/fuse", new class_243(50.50, 2.69, 44.145), new Vector3f(8, 0.85f, 8), new Quaternionf(), 1f));
        if (done(Step.BATTERY)) w.add(placed("battery", "loot/battery", new class_243(50.40, 1.73, 44.16), new Vector3f(8, 0, 8), new Quaternionf(), 1f));
        if (done(Step.KEY)) w.add(new Model("key", "exit_console_key", A_CONSOLE, anchored(A_CONSOLE, 0)));
        if (done(Step.CARD)) w.add(placed("card", "loot/pass", new class_243(55.50, 2.19, 44.01), new Vector3f(8, 0.125f, 11), new Quaternionf().rotationY((float) Math.PI), 1f));
        if (done(Step.CODE)) w.add(placed("note", "exit_note", new class_243(56.98, 2.30, 44.00), new Vector3f(8), new Quaternionf(), 1f));

        // status lamps; 'amber' = ready or raising
        w.add(lamp("lamp_fuse", done(Step.FUSE) ? "green" : "off", 50.35, 3.08, 44.00, 0.6f));
        w.add(lamp("lamp_battery", done(Step.BATTERY) ? "green" : "off", 50.75, 3.08, 44.00, 0.6f));
        w.add(lamp("lamp_key", done(Step.KEY) ? "green" : "red", 49.30, 2.06, 44.20, 0.6f));
        // Gate lamp: green once open, red while steps remain and nothing is rising, amber when all
        // is done but waiting for power or rising.
        w.add(lamp("lamp_gate", open ? "green" : !up && applied != ALL ? "red" : "amber", 49.70, 2.06, 44.20, 0.6f));
        // Reader lamp is off without power, then red until the card step is done.
        w.add(lamp("lamp_reader", !power ? "off" : done(Step.CARD) ? "green" : "red", 55.50, 2.44, 44.10, 0.4f));
        w.add(lamp("lamp_status", open ? "green" : up ? "amber" : "red", 53.50, 3.70, 43.97, 0.8f));
        w.add(placed("beacon", beaconOn ? "exit_beacon_on" : "exit_beacon_off", new class_243(51.55, 3.78, 44.00), new Vector3f(8), new Quaternionf(), 1f));

        // the notice hangs only while the shutter is down; the LCD only
        // shows while the box has power
        if (!up) w.add(new Text("notice", notice(), new class_243(53.5, 1.6, 43.655), 0.32f, 0xE8D6CEB2, false));
        if (power) w.add(new Text("lcd", lcd(), new class_243(56.45, 2.515, 44.075), 0.36f, 0, true));
        return w;
    }

    private static class_5250 colored(String s, int rgb) {
        return class_2561.method_43470(s).method_27696(class_2583.field_24360.method_27703(class_5251.method_27717(rgb)));
    }

    private static class_2561 notice() {
        class_5250 c = colored("ВЫХОД ЗАБЛОКИРОВАН\n", RED).method_27692(class_124.field_1067);
        // Rows are indexed by step ordinal and tested with 1 << i, matching Step.bit(); column 1
        // is the done text.
        String[][] lines = {
                {"Цепь на ставне — кусачки", "Цепь перекушена"},
                {"Считыватель — пропуск", "Пропуск принят"},
                {"Пульт охраны — ключ", "Ключ повёрнут"},
                {"Кодовая панель — код с записки", "Код набран"},
                {"Щиток — предохранитель", "Предохранитель на месте"},
                {"Щиток — аккумулятор", "Аккумулятор подключён"},
        };
        // display order: chain, fuse, battery, key, card, code
        int[] order = {0, 4, 5, 2, 1, 3};
        for (int i : order) {
            boolean ok = (applied & (1 << i)) != 0;
            c.method_10852(colored(ok ? "✔ " : "✖ ", ok ? GREEN : RED))
                    .method_10852(colored(lines[i][ok ? 1 : 0] + "\n", ok ? GREEN : INK));
        }
        // Footer: the dark-round line first, then a red no-power line only when all is done and
        // the gate is dark.
        if (Difficulty.darkRound())
            c.method_10852(colored("Мотор — от аккумулятора щитка", 0x55565C).method_27692(class_124.field_1056));
        else if (applied == ALL && Power.darkAt(GATE))
            c.method_10852(colored("Нет тока — рубильник «Север»", RED));
        else
            c.method_10852(colored("Ставню поднимет мотор", 0x55565C).method_27692(class_124.field_1056));
        return c;
    }

    private static class_2561 lcd() {
        // Shows the typed digits and "_" for the rest, spaced out; e.g. two typed gives the first
        // two code digits then "_ _". A finished code shows all of them in a brighter green.
        int n = done(Step.CODE) ? CODE.length() : digits;
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < CODE.length(); i++) {
            if (i > 0) s.append(' ');
            s.append(i < n ? CODE.charAt(i) : '_');
        }
        return colored(s.toString(), done(Step.CODE) ? 0x7CFF96 : 0x3FA85A);
    }

    /// Reconcile the display entities with the current state: duplicates and
    /// unwanted ones are removed, the rest updated in place or spawned.
    private static void sync(class_3218 level) {
        // Returning before clearing dirty means tick retries once the chunk loads.
        if (!level.method_37116(class_1923.method_37232(CHUNK_AT))) return;
        dirty = false;

        Map<String, class_8113> have = new HashMap<>();
        // One display per slot; later duplicates found in the same slot are removed.
        for (class_8113 d : level.method_8390(class_8113.class, AREA, e -> slot(e) != null)) {
            if (have.putIfAbsent(slot(d), d) != null) d.method_31472();
        }

        for (Want w : wanted()) {
            class_8113 d = have.remove(w.slot());
            if (w instanceof Model m) {
                // A missing display, or one of the wrong kind, is replaced with a fresh one.
                if (!(d instanceof class_8113.class_8122)) {
                    if (d != null) d.method_31472();
                    d = spawn(level, class_1299.field_42456, w);
                    if (d == null) continue;
                }
                class_8113.class_8122 item = (class_8113.class_8122) d;
                // Item model is changed only when the id differs, so unchanged pieces keep their
                // stack.
                if (!PsihNet.id(m.model()).equals(item.method_48900().method_58694(class_9334.field_54199))) {
                    var stack = new class_1799(class_1802.field_8407);
                    stack.method_57379(class_9334.field_54199, PsihNet.id(m.model()));
                    item.method_48897(stack);
                }
                // leave the shutter alone while it is being raised so its
                // interpolation isn't reset
                if (m.slot().equals("shutter") && raising()) continue;
                // Zero interpolation makes every other transform change snap into place.
                d.method_52524(0);
                d.method_48849(m.tf());
            } else if (w instanceof Text t) {
                if (!(d instanceof class_8113.class_8123)) {
                    if (d != null) d.method_31472();
                    d = spawn(level, class_1299.field_42457, w);
                    if (d == null) continue;
                }
                class_8113.class_8123 text = (class_8113.class_8123) d;
                text.method_48911(t.text());
                text.method_48908(300);
                text.method_48910(t.background());
                text.method_48849(new class_4590(null, null, new Vector3f(t.scale()), null));
                // Glowing text gets a full-brightness override (15, 15); otherwise it is cleared.
                text.method_48846(t.glow() ? new class_8104(15, 15) : null);
            }
        }
        // Whatever is still in have matched no wanted slot.
        for (class_8113 d : have.values()) d.method_31472();  // displays no longer wanted
    }

    private static class_8113 spawn(class_3218 level, class_1299<? extends class_8113> type, Want w) {
        class_8113 d = type.method_5883(level, class_3730.field_16462);
        if (d == null) return null;
        // Position comes from the wanted piece; text uses a smaller value (0.4) than models (1) in
        // the next call.
        class_243 pos = (w instanceof Model m) ? m.pos() : ((Text) w).pos();
        d.method_5780(TAG + w.slot());
        d.method_5814(pos.field_1352, pos.field_1351, pos.field_1350);
        d.method_48861(w instanceof Text ? 0.4f : 1f);
        level.method_8649(d);
        return d;
    }

    private static void sync(class_3222 p, Hold h) {
        if (h == null || !ServerPlayNetworking.canSend(p, PsihNet.StashState.TYPE)) return;
        // Sends the capped progress and label to clients that can receive it, and records the
        // player for clear().
        ServerPlayNetworking.send(p, new PsihNet.StashState(true, Math.min(1f, progress[h.step.ordinal()]), Integer.MIN_VALUE, 0, label(h)));
        synced.add(p.method_5667());
    }

    private static void clear(class_3222 p) {
        // Only players recorded in synced are sent the hide packet; removing them keeps it from
        // being sent twice.
        if (synced.remove(p.method_5667()) && ServerPlayNetworking.canSend(p, PsihNet.StashState.TYPE))
            ServerPlayNetworking.send(p, new PsihNet.StashState(false, 0, Integer.MIN_VALUE, 0, ""));
    }

    private static void clearHolds(MinecraftServer server) {
        // Bars are hidden only for holders still online; the map is emptied either way.
        for (UUID id : holds.keySet()) {
            class_3222 p = server.method_3760().method_14602(id);
            if (p != null) clear(p);
        }
        holds.clear();
    }


}
