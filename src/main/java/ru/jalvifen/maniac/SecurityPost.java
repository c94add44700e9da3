package ru.jalvifen.maniac;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_124;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1923;
import net.minecraft.class_2246;
import net.minecraft.class_2259;
import net.minecraft.class_2323;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2551;
import net.minecraft.class_2561;
import net.minecraft.class_2625;
import net.minecraft.class_2680;
import net.minecraft.class_2756;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3730;
import net.minecraft.class_4590;
import net.minecraft.class_6089;
import net.minecraft.class_7923;
import net.minecraft.class_7924;
import net.minecraft.class_8104;
import net.minecraft.class_8113;
import net.minecraft.class_8150;
import net.minecraft.class_8242;
import net.minecraft.class_9334;
import net.minecraft.server.MinecraftServer;

import org.joml.Quaternionf;
import org.joml.Vector3f;

import ru.jalvifen.maniac.net.PsihNet;

/**
 * The security room: a chair at a console with monitors, and cameras across
 * the map. A doctor who takes the chair watches through them, steps between
 * them with A/D, leaves with shift, and can speak over the PA.
 *
 * <p>This owns the seat, the click guard, the PA noise and listeners, the
 * camera models and their pan, and the room's screens.
 */
public final class SecurityPost {

    private SecurityPost() {
    }

    /** One camera: where the eye is, where it looks, and where the prop hangs. */
    public record Cam(String name, class_243 eye, float yaw, float pitch, class_243 mount) {
    }

    // Where the room's props are placed.
    private static final class_243 CONSOLE = new class_243(43.5, 2.5, 46.64);
    private static final class_243 WALL = new class_243(43.5, 3.25, 46.85);
    private static final class_243 DESK_END = new class_243(43.5, 2.5, 48.3);
    private static final class_243 RACK = new class_243(46.5, 2.5, 45.0);
    private static final class_243 RACK_CABLE = new class_243(46.5, 4.0, 44.75);
    private static final class_243 DUCT = new class_243(44.5, 3.5, 44.75);
    private static final class_243 CHAIR = new class_243(44.55, 1.5, 46.85);
    private static final class_243 MIC = new class_243(43.75, 2.3, 45.4);

    /** The seat's spot, a step behind the console. */
    private static final class_243 SEAT = new class_243(44.55, 1.45, 46.85);

    /** Where the clickable boxes stand: the chair, and three along the desk. */
    private static final java.util.List<class_243> BOXES = java.util.List.of(
            new class_243(44.55, 1.0, 46.85),
            new class_243(43.5, 2.0, 45.85),
            new class_243(43.5, 2.0, 46.85),
            new class_243(43.5, 2.0, 47.85));

    /** The room, for finding and clearing its entities. */
    private static final class_238 AREA = new class_238(42.5, 0.5, 43.5, 48.5, 5.0, 50.5);

    /** Where the old room used to be. */
    private static final class_238 OLD_AREA = new class_238(47.5, 1.0, 46.5, 51.5, 5.0, 50.5);

    private static final class_2338 DOOR = new class_2338(48, 1, 47);
    private static final class_2338 SIGN = new class_2338(49, 3, 47);
    private static final class_2338 GLOW = new class_2338(44, 3, 47);
    private static final class_2338 OLD_GLOW = new class_2338(44, 3, 48);

    private static final String DESK_BLOCK = "skniro_furniture:pale_oak_wood_desk_cabinet[facing=east]";

    private static final String BANK_TAG = "psih_post";
    private static final String BOX_TAG = "psih_post_box";
    private static final String CAM_TAG = "psih_cctv";
    /** The monitor screens, so they can be blanked when the power goes. */
    private static final String FEED_TAG = "psih_post_feed";
    private static final String MAIN_TAG = "psih_post_main";
    /** The seat itself, so a stray one can be cleared. */
    private static final String SEAT_TAG = "psih_post_seat";
    /** Prefix of the tag that remembers a display's model. */
    private static final String MODEL_TAG = "psih_model.";

    /** Ticks within which a repeated click is ignored. */
    private static final int HOLD_GAP = 7;

    private static final int PA_NOISE_EVERY = 10 * 20;

    /** The main screen moves to the next camera this often while no one watches. */
    private static final int MAIN_CYCLE = 100;

    /** How much noise the PA makes. */
    private static final double PA_NOISE = 40.0;

    /** The usual downward pitch of a camera. */
    private static final float PITCH = 26f;

    /**
     * The map's cameras. Each hangs just under the ceiling at the given height;
     * the model faces the same yaw as the eye.
     */
    public static final List<Cam> CAMS = List.of(
            cam("Холл",               53.5, 56.5,  5, 180f,  14f),
            cam("Западный коридор",   37.5, 54.5,  5, 0f,    PITCH),
            cam("Восточный коридор",  69.5, 54.5,  5, 0f,    PITCH),
            cam("Крыло палат",        26.5, 77.5,  5, 90f,   PITCH),
            cam("Западное крыло",      7.5, 44.5,  5, 0f,    18f),
            cam("Двор",               53.5, 88.5,  4, 180f,  15f),
            cam("Столовая",           61.5, 107.5, 5, 135f,  PITCH),
            cam("Кухня",              80.5, 109.5, 5, 135f,  PITCH),
            cam("Прачечная",          72.5, 89.5,  5, 315f,  PITCH),
            cam("Гараж",              97.5, 70.5,  5, 330f,  22f),
            cam("2 этаж · запад",     37.5, 62.5, 10, 0f,    PITCH),
            cam("2 этаж · палата 67", 69.5, 62.5, 10, 0f,    PITCH),
            cam("2 этаж · лестница",  55.5, 62.5, 10, 165f,  22f),
            cam("2 этаж · библиотека",46.5, 44.5, 10, 315f,  22f),
            cam("2 этаж · спортзал",  61.5, 96.5, 10, 45f,   20f),
            cam("2 этаж · лаборатория",72.5,96.5, 10, 315f,  PITCH)
    );

    private static volatile java.util.UUID guardId;

    /** The camera they are on, 0..CAMS.size()-1. */
    private static int index;

    /** Edge-detection for the A/D steps, so holding a key moves once. */
    private static boolean leftHeld;
    private static boolean rightHeld;
    private static boolean shiftHeld;
    private static float guardHp;
    /** Where the guard stood when they sat down — stepping away unseats them. */
    private static class_243 guardAt = class_243.field_1353;

    /** The display entity the guard rides as a seat. */
    private static class_8113.class_8122 seat;

    /** Last click (or leave) tick per player, to ignore repeated clicks. */
    private static final java.util.Map<java.util.UUID, Long> lastClickTick = new java.util.HashMap<>();

    /** Guards who went offline while seated, and whether their night vision was ours to take off. */
    private static final Map<UUID, Boolean> unseated = new HashMap<>();

    /** Whether the room has been furnished. */
    private static boolean built;

    /** Whether night vision was given on entry (so it can be taken off). */
    private static boolean nightVision;

    /** Whether the monitors are showing, so a change can be pushed once. */
    private static boolean feedsOn = true;

    /** Was a game running last tick — to close the door when a game starts. */
    private static boolean wasActive;

    /** The placed camera models, re-found if removed. */
    private static final class_8113.class_8122[] camModels = new class_8113.class_8122[CAMS.size()];

    /** Whether each position's model has been placed since the last world load. */
    private static final boolean[] camBuilt = new boolean[CAMS.size()];

    /** Old camera positions whose models are taken down. */
    private static final List<class_243> RETIRED = List.of(
            new class_243(53.5, 4.5625, 91.85)
    );

    /** Whether each retired camera has been taken down yet. */
    private static final boolean[] retiredGone = new boolean[RETIRED.size()];
    private static class_8113.class_8122 main;
    /** The camera the main screen is showing, -1 while the power is off. */
    private static int mainShown = -2;

    private static volatile long paSpokeAt;
    private static long lastPaNoise = -PA_NOISE_EVERY;

    private static boolean sentTalking;
    private static String sentGuard = "";

    /** Who can hear the PA. */
    private static volatile List<java.util.UUID> listeners = List.of();

    /** Whether this client is on the console right now; read by blockWatching on the client side. */
    public static volatile boolean clientWatching;

    /** Размах панорамирования направо-налево вокруг базового направления, в градусах. */
    public static final float SWEEP = 28f;

    /** Целых тиков на полный цикл сканирования. */
    private static final int PERIOD = 360;

    /** Ticks between camera pan updates; the display interpolates in between. */
    private static final int SWEEP_EVERY = 4;

    private static boolean dark() {
        return Power.darkAt(CONSOLE);
    }

    /** Офсеты фаз по позиции, чтобы камеры не двигались синхронно. */
    public static float sweep(int cam, double ticks) {
        // Cam i is shifted 97 ticks along the 360-tick cycle. Cam 1 at tick 0 gives s = 97/360 ≈
        // 0.269, on the rise: smooth(0.393) ≈ 0.342, x ≈ -0.316, a pan of about -8.8°.
        double s = (ticks + cam * 97) % PERIOD / PERIOD;
        double x;
        // Удерживаем крайние положения дольше, чем проходим центр.
        if (s < 0.12) x = -1.0;
        else if (s < 0.50) x = -1.0 + 2.0 * smooth((s - 0.12) / 0.38);
        else if (s < 0.62) x = 1.0;
        else x = 1.0 - 2.0 * smooth((s - 0.62) / 0.38);
        return (float) (x * SWEEP);
    }

    private static double smooth(double t) {
        // Smoothstep: 0 maps to 0, 0.5 to 0.5 and 1 to 1, with zero slope at both ends, so a pan
        // starts and stops gently instead of jerking out of the hold.
        return t * t * (3 - 2 * t);
    }

    /** The display rotation that faces a camera's yaw. */
    private static Quaternionf camRotation(float yaw) {
        // Yaw 180 gives no rotation and yaw 0 a half turn, so the model faces the same way as the
        // eye's yaw.
        return new Quaternionf().rotationY((float) (Math.PI - Math.toRadians(yaw)));
    }

    /** Pans every placed camera head. */
    private static void sweepModels(class_3218 level) {
        long t = level.method_75260();
        // Only every SWEEP_EVERY ticks; the re-find test below also needs t % 40 == 0, which falls
        // on these ticks because 40 is a multiple of 4.
        if (t % SWEEP_EVERY != 0) return;
        for (int i = 0; i < CAMS.size(); i++) {
            Cam c = CAMS.get(i);
            class_8113.class_8122 d = camModels[i];
            if (d == null || d.method_31481()) {
                // Only ever re-found a camera that should be there.
                if (!camBuilt[i] || t % 40 != 0 || !loaded(level, c.mount())) continue;
                d = camModels[i] = level.method_8390(class_8113.class_8122.class,
                        new class_238(c.mount(), c.mount()).method_1014(1.0),
                        e -> e.method_5752().contains(CAM_TAG)).stream().findFirst().orElse(null);
                if (d == null) continue;
            }
            // Казённый скан взад-вперёд: по часовой, стоп, против, стоп.
            d.method_52525(0);
            d.method_52524(SWEEP_EVERY);
            // The target is the pan due SWEEP_EVERY ticks from now, so each glide ends just as the
            // next update arrives.
            d.method_48849(new class_4590(null,
                    camRotation(c.yaw() + sweep(i, t + SWEEP_EVERY)),
                    new Vector3f(1, 1, 1), null));
        }
    }

    private static Cam cam(String name, double x, double z, int ceiling, float yaw, float pitch) {
        // Forward vector for the yaw: yaw 0 faces +z (fx 0, fz 1) and yaw 180 faces -z.
        double fx = -Math.sin(Math.toRadians(yaw));
        double fz = Math.cos(Math.toRadians(yaw));
        // The mount is set back from the lens, just under the ceiling.
        class_243 mount = new class_243(x - fx * 0.35, ceiling - 0.4375, z - fz * 0.35);
        // The lens sits just below and in front of the mount.
        class_243 eye = mount.method_1031(fx * 0.50, -0.22, fz * 0.50);
        return new Cam(name, eye, yaw, pitch, mount);
    }

    /** Whether a position is one of the room's clickable boxes. */
    public static boolean isBox(class_243 pos) {
        // A squared distance under 0.01 means within 0.1 blocks of a box position.
        for (class_243 b : BOXES) if (b.method_1025(pos) < 0.01) return true;
        return false;
    }

    public static boolean isGuard(class_3222 p) {
        // False whenever no one is on the console, since guardId is then null.
        return p.method_5667().equals(guardId);
    }

    /** The guard, and only while the power is on — no light, no console. */
    static boolean paLive(java.util.UUID id) {
        // guardId is volatile because this is read from the threads that carry PA speech. id must
        // not be null.
        return id.equals(guardId) && !dark();
    }

    /** Stamps the moment the guard last spoke over the PA. */
    static void onPaSpeech() {
        // Wall-clock milliseconds, not ticks, because it is stamped from the speech threads.
        // tick() counts them as talking for 400 ms after this.
        paSpokeAt = System.currentTimeMillis();
    }

    /** Snapshot of who hears the PA. Thread-safe to read. */
    static List<java.util.UUID> paListeners() {
        // The list is only ever replaced whole with an immutable copy, so a reader never sees it
        // change under it.
        return listeners;
    }

    /**
     * Blocks block interaction while watching the cameras, on either side;
     * creative players are never blocked.
     */
    public static class_1269 blockWatching(class_1657 player) {
        if (player.method_68878()) return class_1269.field_5811;
        // On the server, the guard is known from guardId. A client knows only about itself, so it
        // is only ever checked against the client-side flag.
        boolean watching = player instanceof class_3222 sp ? isGuard(sp)
                : player.method_73183().method_8608() && clientWatching;
        return watching ? class_1269.field_5814 : class_1269.field_5811;
    }

    /** Right-click on a box: a doctor in a running game takes the chair. */
    public static class_1269 onUse(class_1657 player, class_1297 entity, class_1268 hand) {
        if (!(player instanceof class_3222 p)) return class_1269.field_5811;
        // Anything but a tagged box passes, so other handlers still get the click.
        if (!(entity instanceof class_8150) || !entity.method_5752().contains(BOX_TAG)) {
            return class_1269.field_5811;
        }
        MinecraftServer server = p.method_51469().method_8503();
        // Off-hand clicks on a box are consumed without acting, so one click cannot seat someone
        // twice.
        if (hand != class_1268.field_5808 || p.method_68878()) return class_1269.field_5812;

        // One click per click: a repeat within HOLD_GAP ticks, or right after
        // leaving, is ignored.
        long now = server.method_3780();
        // The stamp is renewed on every click, including ignored ones, so clicks fired less than
        // HOLD_GAP ticks apart never get through.
        Long last = lastClickTick.put(p.method_5667(), now);
        if (last != null && (now - last) <= HOLD_GAP) return class_1269.field_5812;
        if (!ManiacManager.gameActive(server) || !ManiacManager.isDoctor(p)
                || Capture.held(p) || Hiding.isHidden(p) || p.method_5765()) return class_1269.field_5812;

        // No power, no monitors.
        if (dark()) {
            p.method_7353(class_2561.method_43470("Мониторы погасли — в здании нет света")
                    .method_27692(class_124.field_1080), true);
            return class_1269.field_5812;
        }

        // Only one guard at a time.
        UUID other = guardId;
        // A guard clicking again falls through here and is not entered a second time.
        if (other != null && !other.equals(p.method_5667())) {
            class_3222 o = server.method_3760().method_14602(other);
            p.method_7353(class_2561.method_43470("За мониторами уже "
                    + (o != null ? o.method_5820() : "кто-то"))
                    .method_27692(class_124.field_1080), true);
            return class_1269.field_5812;
        }
        if (other == null) enter(server, p);
        return class_1269.field_5812;
    }

    private static void enter(MinecraftServer server, class_3222 p) {
        guardId = p.method_5667();
        index = 0;
        var in = p.method_63562();
        // Key state is seeded from what is held now. Otherwise a shift still held from the click
        // would count as a fresh press, and watch() would unseat them on the first tick.
        leftHeld = in.comp_3161();
        rightHeld = in.comp_3162();
        shiftHeld = in.comp_3164();

        // Baseline health; any drop below it later counts as an attack.
        guardHp = p.method_6032();

        // Seat them on the chair.
        sit(p.method_51469(), p);
        // Read after sitting. It is only used if mounting failed and there is no seat to check.
        guardAt = p.method_73189();

        Capture.bind(p, true);
        // Night vision is only given, and later taken, when they did not already have it, so an
        // effect from elsewhere survives leaving.
        nightVision = !p.method_6059(class_1294.field_5925);
        // Duration -1 is endless; the three false flags hide the effect's particles and icon.
        if (nightVision) p.method_6092(new class_1293(
                class_1294.field_5925, -1, 0, false, false, false));

        ManiacSounds.at(p.method_51469(), MIC, null, class_3417.field_14791, 0.6f, 0.7f);
        send(p, true);
        JalvifenManiac.LOGGER.info("[post] {} at the monitors", p.method_5820());
    }

    /** Puts the guard into the seat. */
    private static void sit(class_3218 level, class_3222 p) {
        class_8113.class_8122 s = class_1299.field_42456.method_5883(level, class_3730.field_16462);
        if (s == null) return;
        s.method_5780(SEAT_TAG);
        s.method_5780(BANK_TAG);
        s.method_5814(SEAT.field_1352, SEAT.field_1351, SEAT.field_1350);
        level.method_8649(s);
        // If mounting is refused, the seat is removed and seat stays null; watch() then judges
        // "away" by distance from guardAt.
        if (p.method_5873(s, true, false)) seat = s;
        else s.method_31472();
    }

    /** Takes them out of the seat. */
    private static void stand(class_3222 p) {
        class_8113.class_8122 s = seat;
        // Cleared before removal, so a second call does nothing. The entity is removed even when
        // the player is offline (p null).
        seat = null;
        if (s == null) return;
        if (p != null && p.method_5854() == s) p.method_5848();
        s.method_31472();
    }

    private static void leave(MinecraftServer server, String why) {
        java.util.UUID id = guardId;
        // guardId is cleared first, so a repeat call returns early and the PA stops at once.
        guardId = null;
        listeners = List.of();
        if (id == null) return;

        class_3222 p = server.method_3760().method_14602(id);
        stand(p);
        if (p == null) return;
        // Keep the handcuffs if they are tied.
        Capture.bind(p, Capture.isTied(p));

        if (nightVision) p.method_6016(class_1294.field_5925);
        nightVision = false;
        // Stamped so a right-click right after leaving is ignored by onUse.
        lastClickTick.put(id, (long) server.method_3780());
        send(p, false);

        if (why != null) p.method_7353(
                class_2561.method_43470(why).method_27692(class_124.field_1065), true);
        JalvifenManiac.LOGGER.info("[post] {} left the monitors ({})",
                p.method_5820(), why == null ? "shift" : why);
    }

    static void tick(MinecraftServer server) {
        class_3218 level = server.method_30002();
        build(level);
        sweepModels(level);
        // The monitors black out with the lights — and come back with them.
        if (built && feedsOn == dark()) feeds(level, !dark());
        if (built) mainScreen(level);

        // Shut the door when a game starts.
        boolean active = ManiacManager.gameActive(server);
        // Only on the tick a game goes from inactive to active.
        if (built && active && !wasActive) closeDoor(level);
        wasActive = active;

        java.util.UUID id = guardId;
        if (id != null) watch(server, level, id);

        // A guard who went offline while seated has the seat's effects taken off once back.
        for (var it = unseated.entrySet().iterator(); it.hasNext(); ) {
            var e = it.next();
            class_3222 back = server.method_3760().method_14602(e.getKey());
            if (back == null || e.getKey().equals(guardId)) continue;
            it.remove();
            Capture.bind(back, Capture.isTied(back));
            if (e.getValue()) back.method_6016(class_1294.field_5925);
        }

        // Clear stray seats once a second.
        long now = server.method_3780();
        if (now % 20 == 0) strays(level);

        // Speaking over the PA makes noise at the mic, at most every
        // PA_NOISE_EVERY ticks.
        boolean talking = guardId != null
                && System.currentTimeMillis() - paSpokeAt < 400;
        // lastPaNoise starts at -PA_NOISE_EVERY, so the first speech from tick 0 on makes noise at
        // once.
        if (talking && now - lastPaNoise >= PA_NOISE_EVERY) {
            lastPaNoise = now;
            ManiacManager.addNoise(level, MIC, PA_NOISE);
        }

        // Everyone is told who is on the mic: on a change, and every 40 ticks
        // so a player who came in late is caught up.
        class_3222 guard = guardId == null ? null
                : server.method_3760().method_14602(guardId);
        String name = guard == null ? "" : guard.method_5820();
        // Both sides are compared as strings; with no guard the name is the empty string.
        if (talking != sentTalking || !name.equals(sentGuard) || now % 40 == 0) {
            sentTalking = talking;
            sentGuard = name;
            var state = new PsihNet.PostState(name, talking);
            for (class_3222 o : server.method_3760().method_14571()) {
                if (ServerPlayNetworking.canSend(o, PsihNet.PostState.TYPE)) {
                    ServerPlayNetworking.send(o, state);
                }
            }
        }
    }

    private static void watch(MinecraftServer server, class_3218 level, java.util.UUID id) {
        class_3222 p = server.method_3760().method_14602(id);
        // They went offline: the state is reset directly, since there is no player to message;
        // the effects are taken off when they come back.
        if (p == null) {
            unseated.put(id, nightVision);
            nightVision = false;
            guardId = null;
            listeners = List.of();
            stand(null);
            return;
        }

        // Reasons to be taken off the monitors: the game or the role is over,
        // the power went, they were attacked, or they hid or left the seat.
        String why = null;
        // Unseated means away when there is a seat. Without one, away means more than 1 block from
        // where they sat (squared distance 1.0).
        boolean away = seat != null ? p.method_5854() != seat
                : p.method_73189().method_1025(guardAt) > 1.0;
        // The first matching reason wins. An empty reason means leaving without a message.
        if (!ManiacManager.gameActive(server) || !ManiacManager.isDoctor(p)) {
            why = "";
        } else if (dark()) {
            why = "Свет отключили — мониторы погасли";
        } else if (Capture.held(p) || p.method_6032() < guardHp - 0.01f) {
            why = "На вас напали!";
        } else if (Hiding.isHidden(p) || away) {
            why = "";
        }
        if (why != null) {
            leave(server, why.isEmpty() ? null : why);
            return;
        }
        // Healing raises the baseline, so a later hit that still leaves them above the old value
        // is caught.
        guardHp = Math.max(guardHp, p.method_6032());

        var in = p.method_63562();

        // Shift is the way out.
        if (in.comp_3164() && !shiftHeld) {
            leave(server, null);
            return;
        }
        shiftHeld = in.comp_3164();

        // A/D step the camera, on the press only.
        int step = 0;
        if (in.comp_3161() && !leftHeld) step = -1;
        // With A and D both pressed on the same tick, D wins.
        if (in.comp_3162() && !rightHeld) step = 1;
        leftHeld = in.comp_3161();
        rightHeld = in.comp_3162();
        if (step != 0) {
            // Wraps both ways: stepping left from 0 goes to 15.
            index = Math.floorMod(index + step, CAMS.size());
            send(p, true);
        }

        // Everyone but the guard hears the PA. One snapshot, read by the
        // speaking threads — never the server's list.
        java.util.List<java.util.UUID> ids = new java.util.ArrayList<>();
        for (class_3222 o : server.method_3760().method_14571()) {
            // Compared by identity, so the guard is left out of their own PA.
            if (o != p) ids.add(o.method_5667());
        }
        listeners = java.util.List.copyOf(ids);
    }

    /** Clears seats that are not the current one. */
    private static void strays(class_3218 level) {
        // Nothing is searched while the seat's chunk is unloaded.
        if (!loaded(level, SEAT)) return;
        for (class_1297 e : level.method_8333(null, AREA,
                e -> e.method_5752().contains(SEAT_TAG) && e != seat)) {
            e.method_5772();
            e.method_31472();
        }
    }

    private static void send(class_3222 p, boolean on) {
        // The camera list never changes, so it is built once.
        clientCams();
        if (ServerPlayNetworking.canSend(p, PsihNet.CameraView.TYPE)) {
            // The full camera list goes with every view message, together with the current index.
            ServerPlayNetworking.send(p, new PsihNet.CameraView(on, index, CAM_LIST));
        }
    }

    private static java.util.List<PsihNet.Cam> CAM_LIST;

    private static void clientCams() {
        // Built once, on first send, from the fixed CAMS.
        if (CAM_LIST != null) return;
        java.util.List<PsihNet.Cam> list = new java.util.ArrayList<>();
        for (Cam c : CAMS) {
            list.add(new PsihNet.Cam(c.name(),
                    (float) c.eye().field_1352, (float) c.eye().field_1351, (float) c.eye().field_1350,
                    c.yaw(), c.pitch()));
        }
        CAM_LIST = java.util.List.copyOf(list);
    }

    /** Whether the chunk a position is in is loaded. */
    private static boolean loaded(class_3218 level, class_243 at) {
        return level.method_37116(class_1923.method_37232(class_2338.method_49638(at)));
    }

    private static void build(class_3218 level) {
        // Cameras first, each as soon as its own chunk is loaded; the room
        // itself waits for the console below.
        for (int i = 0; i < CAMS.size(); i++) {
            Cam c = CAMS.get(i);
            if (camBuilt[i]) continue;
            if (!loaded(level, c.mount())) continue;
            // Set before spawning, so each mount gets one attempt per world load even if the spawn
            // fails.
            camBuilt[i] = true;
            // Clear any old model at the mount before placing the current one.
            for (class_1297 e : level.method_8333(null, new class_238(c.mount(), c.mount()).method_1014(1.5),
                    e -> e.method_5752().contains(CAM_TAG))) e.method_31472();
            camModels[i] = display(level, c.mount(), "cctv_camera",
                    camRotation(c.yaw()), null, CAM_TAG);
        }

        // Take down the retired cameras.
        for (int i = 0; i < RETIRED.size(); i++) {
            class_243 at = RETIRED.get(i);
            // Each retired spot is cleared once, when its chunk first loads.
            if (retiredGone[i] || !loaded(level, at)) continue;
            retiredGone[i] = true;
            for (class_1297 e : level.method_8333(null, new class_238(at, at).method_1014(0.5),
                    e -> e.method_5752().contains(CAM_TAG))) e.method_31472();
        }
        if (built) return;
        // The room is furnished only when both the console's and the rack's chunks are loaded, and
        // once only: built is set before anything is placed.
        if (!loaded(level, CONSOLE) || !loaded(level, RACK)) return;
        built = true;

        // Wipe the old room first.
        for (class_238 area : List.of(OLD_AREA, AREA)) {
            // Cameras carry neither BANK_TAG nor BOX_TAG, so this wipe never removes a camera
            // model inside AREA.
            for (class_1297 e : level.method_8333(null, area,
                    e -> e.method_5752().contains(BANK_TAG) || e.method_5752().contains(BOX_TAG))) {
                e.method_5772();
                e.method_31472();
            }
        }
        room(level);

        Quaternionf world = new Quaternionf().rotationY((float) Math.PI);
        class_8104 glow = new class_8104(15, 15);
        display(level, CONSOLE, "cctv_console", world, null, BANK_TAG);
        display(level, WALL, "cctv_wall", world, null, BANK_TAG);
        display(level, DESK_END, "cctv_desk_end", world, null, BANK_TAG);
        display(level, RACK, "cctv_rack", world, null, BANK_TAG);
        display(level, RACK_CABLE, "cctv_rack_cable", world, null, BANK_TAG);
        display(level, DUCT, "cctv_duct", world, null, BANK_TAG);
        display(level, CHAIR, "cctv_chair", world, null, BANK_TAG);
        // The lit screen layers, blanked when the power goes.
        display(level, CONSOLE, "cctv_console_feed", world, glow, FEED_TAG);
        display(level, WALL, "cctv_wall_feed", world, glow, FEED_TAG);
        display(level, RACK, "cctv_rack_leds", world, glow, FEED_TAG);
        // The main screen, showing one camera at a time.
        main = display(level, CONSOLE, "cctv_main_0", world, glow, MAIN_TAG);
        // Matches the cctv_main_0 model just placed.
        mainShown = 0;

        // Clickable boxes: one for the chair, the rest along the desk.
        for (class_243 b : BOXES) {
            class_8150 box = class_1299.field_42623.method_5883(level, class_3730.field_16462);
            if (box == null) continue;
            // Only the chair box stands below y 1.5.
            boolean chair = b.field_1351 < 1.5;
            box.method_5780(BOX_TAG);
            box.method_5814(b.field_1352, b.field_1351, b.field_1350);
            box.method_49109(chair ? 0.8f : 1.0f);
            box.method_49113(chair ? 1.2f : 0.9f);
            level.method_8649(box);
        }

        JalvifenManiac.LOGGER.info("[post] security room furnished");
    }

    /** Fixes up the room's blocks: back wall, desk, pillar, light, door and sign. */
    private static void room(class_3218 w) {
        // The back wall.
        for (int x = 43; x <= 47; x++) {
            put(w, new class_2338(x, 1, 49), class_2246.field_10325.method_9564());
            put(w, new class_2338(x, 2, 49), class_2246.field_10325.method_9564());
            put(w, new class_2338(x, 3, 49), class_2246.field_10611.method_9564());
        }
        // Clear the old sofa and counter out of the way.
        for (class_2338 p : List.of(new class_2338(44, 1, 48), new class_2338(46, 1, 48), new class_2338(47, 1, 48))) {
            // Only these two known pieces are removed; anything else at those spots is left.
            String id = class_7923.field_41175.method_10221(w.method_8320(p).method_26204()).method_12832();
            if (id.equals("cyan_sofa") || id.equals("cyan_kitchen_counter_drawer")) {
                put(w, p, class_2246.field_10124.method_9564());
            }
        }

        // The desk is the furniture mod's block, so it is written by id, and
        // only into air — never over whatever the map already had there.
        try {
            // A missing desk block only skips the desk; the rest of the room is still set up.
            class_2680 desk = class_2259.method_41957(
                            w.method_45448(class_7924.field_41254), DESK_BLOCK, false)
                    .comp_622();
            for (int z = 45; z <= 48; z++) {
                class_2338 p = new class_2338(43, 1, z);
                // Only into air, and the same rule holds for the pillar below.
                if (w.method_8320(p).method_26215()) put(w, p, desk);
            }
        } catch (CommandSyntaxException ex) {
            JalvifenManiac.LOGGER.warn("[post] no desk block {}", DESK_BLOCK, ex);
        }

        // A pillar under the rack.
        for (int y = 1; y <= 2; y++) for (int z = 44; z <= 45; z++) {
            class_2338 p = new class_2338(46, y, z);
            if (w.method_8320(p).method_26215()) put(w, p, class_2246.field_10499.method_9564());
        }

        // With the power on, a light block lights the room; the old one goes.
        if (!dark()) {
            if (w.method_8320(OLD_GLOW).method_27852(class_2246.field_31037)) {
                put(w, OLD_GLOW, class_2246.field_10124.method_9564());
            }
            if (w.method_8320(GLOW).method_26215()) {
                put(w, GLOW,
                        class_2246.field_31037.method_9564().method_11657(class_6089.field_31187, 6));
            }
        }
        closeDoor(w);

        // Placed only into air, with a solid block to its west to hang on.
        if (w.method_8320(SIGN).method_26215()
                && w.method_8320(SIGN.method_10067()).method_51367()) {
            put(w, SIGN, class_2246.field_54721.method_9564()
                    .method_11657(class_2551.field_11726, class_2350.field_11034)); // faces east
            if (w.method_8321(SIGN) instanceof class_2625 sign) {
                sign.method_49840(new class_8242()
                        .method_49857(1, class_2561.method_43470("ПОСТ"))
                        .method_49857(2, class_2561.method_43470("ОХРАНЫ")), true);
                sign.method_49849(true);
                w.method_8413(SIGN, w.method_8320(SIGN), w.method_8320(SIGN), 3);
            }
        }
    }

    private static void put(class_3218 w, class_2338 p, class_2680 state) {
        // Flag 3 updates neighbours and sends the change to clients. Writing only on a change
        // keeps repeat runs quiet.
        if (w.method_8320(p) != state) w.method_8652(p, state, 3);
    }

    /** Shuts the room's door unless it is barricaded. */
    private static void closeDoor(class_3218 w) {
        class_2680 s = w.method_8320(DOOR);
        // Only the lower half of a door is acted on.
        if (!(s.method_26204() instanceof class_2323 door)
                || s.method_11654(class_2323.field_10946) != class_2756.field_12607) return;
        // Only an open door that is not barricaded is shut.
        if (door.method_30841(s) && !Barricades.isBarricaded(DOOR)) {
            door.method_10033(null, w, s, DOOR, false);
        }
    }

    /** Spawns a tagged item display showing one model. */
    private static class_8113.class_8122 display(class_3218 level, class_243 at, String model, Quaternionf rot,
                                                 class_8104 light, String tag) {
        class_8113.class_8122 d = class_1299.field_42456.method_5883(level, class_3730.field_16462);
        if (d == null) return null;
        d.method_5780(tag);
        // Records the model name so feeds() can restore the model after blanking it.
        d.method_5780(MODEL_TAG + model);
        // Camera models do not get BANK_TAG, so the room wipe in build() leaves them alone.
        if (!tag.equals(CAM_TAG)) d.method_5780(BANK_TAG);
        d.method_5814(at.field_1352, at.field_1351, at.field_1350);
        d.method_48897(model(model));
        d.method_48861(0.8f);
        d.method_48849(new class_4590(null, rot, new Vector3f(1, 1, 1), null));
        if (light != null) d.method_48846(light);
        level.method_8649(d);
        return d;
    }

    private static class_1799 model(String model) {
        class_1799 stack = new class_1799(class_1802.field_8407);
        stack.method_57379(class_9334.field_54199, PsihNet.id(model));
        return stack;
    }

    /** Blanks the monitor screens, or lights them again. */
    private static void feeds(class_3218 level, boolean on) {
        feedsOn = on;
        for (class_8113.class_8122 d : level.method_8390(class_8113.class_8122.class, AREA,
                e -> e.method_5752().contains(FEED_TAG))) {
            String model = null;
            // A display without a model tag stays blank even when the power returns.
            for (String t : d.method_5752()) if (t.startsWith(MODEL_TAG)) model = t.substring(MODEL_TAG.length());
            d.method_48897(on && model != null ? model(model) : class_1799.field_8037);
        }
    }

    /**
     * The main screen: the guard's camera, or a slow cycle through all of them
     * while no one watches; blank without power.
     */
    private static void mainScreen(class_3218 level) {
        class_8113.class_8122 d = main;
        if (d == null || d.method_31481()) {
            // Re-find it now and then once the console is loaded again.
            if (level.method_75260() % 40 != 0 || !loaded(level, CONSOLE)) return;
            d = main = level.method_8390(class_8113.class_8122.class,
                    AREA, e -> e.method_5752().contains(MAIN_TAG)).stream().findFirst().orElse(null);
            // -2 matches neither -1 (dark) nor any index, so the re-found screen is always
            // redrawn.
            mainShown = -2;
            if (d == null) return;
        }
        int want = dark() ? -1 : guardId != null ? index
                : (int) ((level.method_75260() / MAIN_CYCLE) % CAMS.size());
        // The model is only swapped when the camera to show changes.
        if (want == mainShown) return;
        mainShown = want;
        d.method_48897(want < 0 ? class_1799.field_8037 : model("cctv_main_" + want));
    }

}
