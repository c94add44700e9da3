/*
 * Runs the single carry at a time, in which the maniac holds one doctor, and keeps all of its
 * state in static fields. start mounts the player on the mob and creates a Needle timing game.
 * tick runs every server tick: it reads a jump press, passes it to the Needle, and raises or
 * lowers struggle until it reaches 1. A carry ends through deliver, release, dropped or reset, and
 * each of these runs clear, which wipes the shared state and sets dirty. broadcast sends the name
 * and progress to everyone, and sendOwn sends the needle details only to the carried doctor.
 */
package ru.jalvifen.maniac;

import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_11890;
import net.minecraft.class_124;
import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1632;
import net.minecraft.class_1657;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_5819;
import net.minecraft.server.MinecraftServer;

import ru.jalvifen.maniac.net.FxNet;

/**
 * Маньяк несёт пойманного доктора на плече в палату №667. Доктор вырывается, нажимая прыжок,
 * когда метка в зелёной зоне; набранная полоса 100% — маньяк бросает добычу.
 */
public final class Carry {
    /**
     * 20 * 120 = 2400 ticks, which is two minutes at 20 ticks a second.
     */
    static final int MAX_TICKS = 20 * 120;

    /** Смещение груза относительно маньяка: вбок, назад и вверх. */
    private static final double SIDE = 0.25;
    private static final double BACK = 0.45;
    private static final double UP = 0.45;

    public static final String TO = "в палату №667";

    /**
     * UUID of the carried doctor, or null when nobody is carried; isCarried and active both
     * compare against it.
     */
    private static UUID carried;
    /**
     * Server tick at pickup; the needle starts at since + 30, and tick clears the action bar
     * during the first 6 ticks after it.
     */
    private static long since;
    /**
     * Escape progress: a clean kick adds to it, a miss subtracts but never below 0, and a value of
     * 1 or more frees the doctor; packets cap it at 1.
     */
    private static float struggle;
    /**
     * Jump state from the previous tick, used to find a new press; start sets it to true so a jump
     * already held at pickup counts only after it is released and pressed again.
     */
    private static boolean jumpHeld = true;
    /**
     * Difficulty parameters for kick, spread, slip, sweep and zone, read again on every start.
     */
    private static Difficulty.Escape escape = Difficulty.escape();
    private static Needle needle;
    /** Прыжок, пришедший пакетом с клиента. */
    private static boolean tapped;
    /** Состояние изменилось, а пакет ещё не разослан. */
    private static boolean dirty;
    /**
     * Supplies the random part of each clean kick and the pitch of its sound.
     */
    private static final class_5819 RANDOM = class_5819.method_43047();

    /** Клиент: имя игрока, которого сейчас несут. */
    public static volatile String clientCarried = "";

    /** Клиент: прогресс вырывания. */
    public static volatile float clientStruggle;

    private Carry() {}

    /**
     * True only for a class_11890 whose method_5854 returns a class_1632, the same mob type that
     * start accepts.
     */
    public static boolean onShoulder(class_1297 entity) {
        return entity instanceof class_11890 && entity.method_5854() instanceof class_1632;
    }

    public static boolean isCarried(class_3222 player) {
        return player.method_5667().equals(carried);
    }

    /** Та же проверка для обеих сторон: на клиенте сверяется имя из последнего пакета. */
    public static boolean isCarried(class_1657 player) {
        if (player instanceof class_3222 serverPlayer) return isCarried(serverPlayer);
        // On the client side the player is matched by the name from the last CarryState packet, so
        // clientCarried must hold that exact name.
        return player.method_73183().method_8608() && player.method_7334().name().equals(clientCarried);
    }

    public static boolean active() {
        return carried != null;
    }

    /** Мировая точка на плече маньяка, где висит несомый. */
    public static class_243 shoulder(class_1297 maniac) {
        // Living entities use field_6283 rather than method_36454.
        float yaw = maniac instanceof class_1309 living ? living.field_6283 : maniac.method_36454();
        double r = Math.toRadians(yaw);
        // (lx, lz) is the sideways unit vector and (bx, bz) the backward one; with yaw 0 they are
        // (1, 0) and (0, -1), which gives the offset (0.25, 0.45, -0.45).
        double lx = Math.cos(r), lz = Math.sin(r);
        double bx = Math.sin(r), bz = -Math.cos(r);
        return maniac.method_73189().method_1031(lx * SIDE + bx * BACK, UP, lz * SIDE + bz * BACK);
    }

    /** Поднимает доктора на плечо маньяка. */
    static boolean start(class_3222 player, class_1632 mob) {
        ManiacBrain brain = ManiacManager.brain();
        // Refuses a second carry, a missing brain, a mob other than the brain's mob, or a mob for
        // which method_31481 is true.
        if (carried != null || brain == null || brain.mob() != mob || mob.method_31481()) return false;

        class_3218 level = player.method_51469();
        // Takes the player out of hiding and the downed state before mounting, so those states do
        // not continue during the carry.
        Hiding.exit(player, true);
        Downed.standUp(player);
        player.method_5646();
        player.method_5848();

        // Разворачиваем спиной к маньяку.
        player.method_48105(level, player.method_23317(), player.method_23318(), player.method_23321(), Set.of(),
                mob.method_36454() + 180, 55, false);
        // If mounting fails, the method returns before any carry field is set, so tick still sees
        // no carry.
        if (!player.method_5873(mob, true, false)) return false;

        carried = player.method_5667();
        since = level.method_8503().method_3780();
        struggle = 0;
        jumpHeld = true;
        tapped = false;
        escape = Difficulty.escape();
        // The needle run starts 30 ticks after pickup, which gives the doctor a short delay before
        // presses count.
        needle = new Needle(escape.sweep(), escape.zone(), since + 30);
        Capture.bind(player, true);
        brain.startCarry(player);
        Sanity.shock(player, 20);

        ManiacSounds.at(level, mob.method_73189(), null, class_3417.field_14581.comp_349(), 1, 0.6f);
        ManiacSounds.voice(level, mob.method_73189(), "maniac.mutter", class_3417.field_19151, 1, 0.85f, true);

        String name = player.method_5820();
        class_2561 all = class_2561.method_43470("Маньяк взвалил " + name + " на плечо и несёт " + TO
                + ". Догоните и оглушите его топором — он бросит добычу.").method_27692(class_124.field_1061);
        for (var other : level.method_18456()) {
            if (other != player) other.method_7353(all, false);
        }
        player.method_7353(class_2561.method_43470("Маньяк несёт вас " + TO
                + ". Чтобы вырваться, жмите прыжок, когда метка на зелёном.").method_27692(class_124.field_1061), false);
        // Makes the next tick broadcast the new carry to every client.
        dirty = true;

        JalvifenManiac.LOGGER.info("[carry] {} picked up at {}", name, player.method_24515());
        return true;
    }

    static void tick(MinecraftServer server) {
        // Outside an active game, any leftover carry or pending packet is cleared and sent once.
        if (!ManiacManager.gameActive(server)) {
            if (carried != null || dirty) reset(server);
            return;
        }

        // With no carry, only a pending state from clear is sent, which lets clients drop their
        // bars.
        if (carried == null) {
            if (dirty) broadcast(server);
            return;
        }

        class_3222 player = server.method_3760().method_14602(carried);
        var mob = ManiacManager.active();
        long now = server.method_3780();

        // The doctor left or stopped being a doctor: clear accepts a null player, and no release
        // effects are applied.
        if (player == null || !ManiacManager.isDoctor(player)) {
            JalvifenManiac.LOGGER.info("[carry] carried doctor is gone");
            clear(player);
            ManiacBrain brain = ManiacManager.brain();
            if (brain != null) brain.carryEnded();
            return;
        }
        // The mob is gone or the player is no longer riding it, so the doctor is released with the
        // reason "lost".
        if (mob == null || mob.method_31481() || player.method_5854() != mob) {
            release(player, "lost");
            ManiacBrain brain = ManiacManager.brain();
            if (brain != null) brain.carryEnded();
            return;
        }

        // С модом нажатие приходит пакетом, без мода — по фронту прыжка во вводе.
        boolean modded = ManiacSounds.modded(player);

        class_3218 level = player.method_51469();
        boolean jump = player.method_63562().comp_3163();
        // Without the mod, a press is a rising edge: jump is true now and was false on the last
        // tick, so holding jump across ticks counts only once.
        boolean press = modded ? tapped : jump && !jumpHeld;
        jumpHeld = jump;
        // A packet tap is used up every tick, whether or not it counted, so it never carries over
        // to a later tick.
        tapped = false;
        if (press && ManiacManager.config.debug) {
            JalvifenManiac.LOGGER.info("[carry] press at {} of run (mark {}..{}), latency {} ms",
                    needle.needle(now), needle.from(), needle.from() + needle.zone, player.field_13987.method_52405());
        }
        // Player latency is passed in; any result other than NONE is a kick, and it is clean only
        // when the result is CLEAN.
        int result = needle.tick(now, press, player.field_13987.method_52405());
        if (needle.changed) {
            needle.changed = false;
            dirty = true;
        }
        // When kick reports an escape the carry is already over, so nothing more is sent on this
        // tick.
        if (result != Needle.NONE && kick(player, mob, level, result == Needle.CLEAN)) return;

        // Без мода полоса показывается текстом над хотбаром.
        if (!modded) player.method_7353(needle.text("вырваться", struggle, now), true);
        else if (now - since < 6) player.method_7353(class_2561.method_43473(), true);
        // Доктору — каждый такт, остальным — при изменении или раз в секунду.
        if (!dirty && now % 20 != 0) sendOwn(player, now);
        else broadcast(server);
    }

    /** Засчитывает удачный или промазанный рывок; true — доктор вырвался. */
    private static boolean kick(class_3222 player, class_1632 mob, class_3218 level, boolean clean) {
        if (clean) {
            // For example, kick 0.15 plus RANDOM's value times spread; a struggle of 0.9 that
            // gains 0.15 reaches 1.05 and frees the doctor.
            struggle += escape.kick() + RANDOM.method_43057() * escape.spread();
            ManiacSounds.at(level, mob.method_73189(), null, class_3417.field_14581.comp_349(), 1,
                    0.8f + RANDOM.method_43057() * 0.4f);
            ManiacSounds.at(level, mob.method_73189(), null, class_3417.field_14625, 0.8f, 0.7f);
            PlayerNoise.bump(player, 0.6f);
        } else {
            // A miss subtracts slip and clamps at 0, so a miss at 0.05 with slip 0.1 leaves 0.
            struggle = Math.max(0, struggle - escape.slip());
            ManiacSounds.voice(level, mob.method_73189(), "maniac.mutter", class_3417.field_14735, 1, 0.7f, false);
            Sanity.shock(player, 4);
        }
        if (ManiacManager.config.debug) {
            JalvifenManiac.LOGGER.info("[carry] {} kick, struggle {}%", clean ? "clean" : "missed", Math.round(struggle * 100));
        }
        // At 1 or more the brain drops the doctor; without a brain the doctor is released directly
        // with the reason "struggled".
        if (struggle < 1) return false;
        ManiacBrain brain = ManiacManager.brain();
        if (brain != null) brain.dropCarried(null);
        else release(player, "struggled");
        return true;
    }

    static void aim(int kicks) {
        // Does nothing when no needle exists, that is, outside a carry.
        if (needle != null) needle.aimed = kicks;
    }

    /** Нажатие, пришедшее пакетом с клиента; учитывается в серверном потоке. */
    public static void onTap(class_3222 player) {
        // isCarried is checked inside the scheduled task, so a tap that arrives after the carry
        // has ended is ignored; tick reads and clears tapped.
        player.method_51469().method_8503().execute(() -> {
            if (isCarried(player)) tapped = true;
        });
    }

    static void deliver(MinecraftServer server) {
        class_3222 player = carried != null ? server.method_3760().method_14602(carried) : null;
        // The state is cleared first, and capture happens only if the player is online and still a
        // doctor.
        clear(player);
        if (player != null && ManiacManager.isDoctor(player)) {
            JalvifenManiac.LOGGER.info("[carry] {} delivered", player.method_5820());
            Capture.capture(server, player);
        }
    }

    static void release(class_3222 player, String how) {
        // The level and position are read before clear dismounts the player, so the sound plays
        // where the doctor was hanging.
        class_3218 level = player.method_51469();
        class_243 at = player.method_73189();
        clear(player);
        // Applies field_5904 for 70 ticks at amplifier 1.
        player.method_6092(new class_1293(class_1294.field_5904, 70, 1, false, false, true));
        ManiacSounds.at(level, at, null, class_3417.field_14794, 1, 0.9f);
        JalvifenManiac.LOGGER.info("[carry] {} released ({})", player.method_5820(), how);
    }

    /** Доктора отбили топором или он вырвался сам — сообщаем всем. */
    static void dropped(class_3222 player, class_3222 by) {
        // A null value for by means the doctor struggled free, which selects both the release
        // reason and the message.
        release(player, by != null ? "axe by " + by.method_5820() : "struggled");
        String name = player.method_5820();
        class_2561 msg = by != null
                ? class_2561.method_43470(by.method_5820() + " бьёт маньяка топором — " + name + " на свободе. Бегите!")
                : class_2561.method_43470(name + " вырывается из рук маньяка. Бегите!");
        // Every recipient gets its own copy of the message, styled with field_1060.
        for (var other : player.method_51469().method_18456()) other.method_7353(msg.method_27661().method_27692(class_124.field_1060), false);
    }

    static class_3222 carried(MinecraftServer server) {
        return carried != null ? server.method_3760().method_14602(carried) : null;
    }

    /**
     * The state is always wiped and dirty is set; the effects on the player run only when the
     * player is online.
     */
    private static void clear(class_3222 player) {
        carried = null;
        struggle = 0;
        needle = null;
        tapped = false;
        dirty = true;
        if (player == null) return;
        player.method_5848();
        Capture.bind(player, false);
        player.method_7353(class_2561.method_43473(), true);
    }

    static void reset(MinecraftServer server) {
        if (carried != null) {
            class_3222 player = server.method_3760().method_14602(carried);
            clear(player);
        }
        broadcast(server);
    }

    private static void broadcast(MinecraftServer server) {
        // dirty is cleared before sending, so a later change sets it again and triggers another
        // broadcast.
        dirty = false;
        class_3222 player = carried != null ? server.method_3760().method_14602(carried) : null;
        long now = server.method_3780();
        // Остальным — только имя и прогресс, без положения метки.
        var payload = new FxNet.CarryState(player != null ? player.method_5820() : "",
                Math.min(1, struggle), -1, 0, 0);
        for (var other : server.method_3760().method_14571()) {
            if (other != player && ServerPlayNetworking.canSend(other, FxNet.CarryState.TYPE)) ServerPlayNetworking.send(other, payload);
        }
        if (player != null) sendOwn(player, now);
    }

    private static void sendOwn(class_3222 player, long now) {
        // Needs a live needle, so sendOwn sends nothing after clear.
        if (needle == null) return;
        int run = needle.needle(now), shown = needle.shownResult(now);
        // The two packets are checked separately, so a client that supports only one of them still
        // receives it.
        if (ServerPlayNetworking.canSend(player, FxNet.CarryState.TYPE)) {
            ServerPlayNetworking.send(player, new FxNet.CarryState(player.method_5820(),
                    Math.min(1, struggle), run, needle.from(), shown));
        }
        if (ServerPlayNetworking.canSend(player, FxNet.Struggle.TYPE)) {
            ServerPlayNetworking.send(player, new FxNet.Struggle(run, needle.from(), needle.sweep, needle.zone, shown));
        }
    }
}
