/*
 * Keeps the collapse state of doctors on the server: down() records a Fall with a self-recovery
 * deadline and pins two attributes with a -1 modifier, and tick() advances every fall each server
 * tick. Other doctors register a lift by right-clicking a fallen player with the main hand through
 * onUse. tick() counts the fresh lifts for each fallen player, adds their share to the lift
 * progress, and stands the player up when progress reaches 1 or the deadline passes. While down
 * and not being lifted, the player screams at intervals and adds maniac noise. All state lives in
 * static maps shared by these methods, a FallenList snapshot is broadcast to clients (which keep
 * the names in clientFallen), and reset() clears everything when the round stops.
 */
package ru.jalvifen.maniac;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.event.player.AttackBlockCallback;
import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_124;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1297;
import net.minecraft.class_1320;
import net.minecraft.class_1322;
import net.minecraft.class_1324;
import net.minecraft.class_1657;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2767;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3414;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_5134;
import net.minecraft.class_6880;
import net.minecraft.class_7923;
import net.minecraft.server.MinecraftServer;

import ru.jalvifen.maniac.net.FxNet;
import ru.jalvifen.maniac.net.PsihNet;

/**
 * Коллапс врача. Упавший лежит, пока не истечёт срок самоподъёма или пока другой
 * врач не поднимет его, удерживая ПКМ. Лёжа он периодически хрипит — звук слышен
 * вокруг и поднимает шум для маньяка.
 */
public final class Downed {

    private Downed() {}

    /**
     * At 20 ticks per second, 900 ticks give the 45 s deadline; until is set to the collapse tick
     * plus this.
     */
    public static final int GETUP_TICKS = 900; // 45 с — без второго врача встанешь сам
    /**
     * Each tick, every valid lifter adds 1/60 to lift, so one doctor needs 60 ticks and two need
     * 30.
     */
    public static final int LIFT_TICKS = 60;   // 3 с удержания одним врачом
    /**
     * A lift is dropped once more than 7 ticks pass since the doctor's last right-click, so clicks
     * must keep arriving for the lift to keep counting.
     */
    private static final int HOLD_GAP = 7;
    /**
     * The next scream is scheduled 60 ticks ahead with a random shift of -8..+7, so gaps fall
     * between 52 and 67 ticks.
     */
    private static final int SCREAM_EVERY = 60; // хрип раз в 3 с
    /**
     * Amount passed to ManiacManager.addNoise on each scream.
     */
    private static final double SCREAM_NOISE = 34.0;
    /**
     * Players farther than this from the point where the scream is played get no scream packet.
     */
    private static final double SOUND_RANGE = 72.0;
    /**
     * Identifier of the attribute modifier that bind adds and removes, so it can be taken off
     * without touching other modifiers.
     */
    private static final class_2960 DOWN_ID = PsihNet.id("downed");

    /** Состояние упавшего: срок самоподъёма, прогресс подъёма и время следующего хрипа. */
    private static final class Fall {
        final long until; // тик, когда встанет сам
        /**
         * Progress from 0 upward; the fall ends at 1 or more, and the value is clamped to 1
         * wherever it is sent out.
         */
        float lift;
        /**
         * Tick of the next scream; it is only checked while no one is lifting.
         */
        long nextScream;
        /**
         * Set each tick when at least one valid lifter was counted; it silences screams for that
         * tick.
         */
        boolean lifted;
        Fall(long until, long nextScream) { this.until = until; this.nextScream = nextScream; }
    }

    /** Врач держит ПКМ на упавшем; last — тик последнего нажатия. */
    private record Lift(UUID fallen, long last) {}

    /**
     * Fallen doctors by UUID; presence in this map is what isDowned checks on the server.
     */
    private static final Map<UUID, Fall> fallen = new HashMap<>();
    /**
     * Keyed by the lifting doctor, so a doctor lifts at most one fallen player at a time and a new
     * click replaces the old entry.
     */
    private static final Map<UUID, Lift> lifters = new HashMap<>();
    /**
     * Doctors that were sent a visible bar, so clearBar sends the hide packet only to them and
     * only once.
     */
    private static final Set<UUID> barShown = new HashSet<>();
    /**
     * Set when the fallen list changed; tick then broadcasts, and broadcast clears it.
     */
    private static boolean dirty;
    /**
     * Remembers that the last tick had an active game, so reset runs once when the game ends.
     */
    private static boolean wasActive;

    /** Клиентская копия: кто сейчас лежит (ники). */
    public static volatile Set<String> clientFallen = Set.of();

    /**
     * The blocking handlers are registered before the lift handler. A downed player is stopped by
     * the first UseEntityCallback, while a standing doctor gets field_5811 from it and goes on to
     * onUse. The lift handler returns field_5811 on the client side, so lifting is decided only on
     * the server.
     */
    static void register() {
        /* Упавший ничего не использует и не бьёт. */
        UseItemCallback.EVENT.register((p, w, h) -> blockDowned(p));
        UseBlockCallback.EVENT.register((p, w, h, r) -> blockDowned(p));
        UseEntityCallback.EVENT.register((p, w, h, e, r) -> blockDowned(p));
        AttackEntityCallback.EVENT.register((p, w, h, e, r) -> blockDowned(p));
        AttackBlockCallback.EVENT.register((p, w, h, pos, dir) -> blockDowned(p));
        /* но ПКМ по самому упавшему — своя кнопка медика, её мы читаем ниже. */
        UseEntityCallback.EVENT.register((p, w, h, e, r) ->
                w.method_8608() ? class_1269.field_5811 : onUse(p, e, h));
    }

    public static boolean isDowned(class_3222 player) {
        return fallen.containsKey(player.method_5667());
    }

    /** На сервере — по своему списку, на клиенте — по присланным никам. */
    public static boolean isDowned(class_1657 p) {
        // Server players are checked against the fallen map. Any other player is checked by name
        // against clientFallen, and only when its world is client-side.
        if (p instanceof class_3222 sp) return isDowned(sp);
        return p.method_73183().method_8608() && clientFallen.contains(p.method_7334().name());
    }

    public static class_1269 blockDowned(class_1657 p) {
        // Returns field_5814 for a downed player unless method_68878 holds, otherwise field_5811,
        // the same value onUse gives for clicks it ignores.
        return !p.method_68878() && isDowned(p) ? class_1269.field_5814 : class_1269.field_5811;
    }

    // ---------- раунд ----------

    /** Уронить врача; false, если сейчас нельзя. */
    static boolean down(class_3222 p) {
        // Refuses non-doctors, doctors already down, and doctors held by Capture or hidden.
        if (!ManiacManager.isDoctor(p) || isDowned(p) || Capture.held(p) || Hiding.isHidden(p)) return false;
        long now = p.method_51469().method_8503().method_3780();
        // The first scream comes 12 ticks after the collapse, and self-recovery comes 900 ticks
        // after it.
        fallen.put(p.method_5667(), new Fall(now + GETUP_TICKS, now + 12));
        bind(p, true);
        p.method_5728(false);
        class_3218 w = p.method_51469();
        ManiacSounds.at(w, p.method_73189(), null, class_3417.field_14794, 1f, 0.8f);
        // Forces a broadcast at the end of the next tick.
        dirty = true;
        JalvifenManiac.LOGGER.info("[sanity] {} collapsed", p.method_5820());
        return true;
    }

    static void standUp(class_3222 p) {
        // Does nothing for players who are not down; unlike a timed or lifted recovery, it plays
        // no sound and sends no message.
        if (fallen.remove(p.method_5667()) == null) return;
        bind(p, false);
        dirty = true;
    }

    private static void bind(class_3222 p, boolean on) {
        // Any existing DOWN_ID modifier is removed first, so calling with true twice still leaves
        // only one modifier. Attributes the player lacks are skipped.
        for (class_6880<class_1320> attr : java.util.List.of(
                class_5134.field_23719, class_5134.field_23728)) {
            class_1324 inst = p.method_5996(attr);
            if (inst == null) continue;
            inst.method_6200(DOWN_ID);
            if (on) inst.method_26837(new class_1322(DOWN_ID, -1.0,
                    class_1322.class_1323.field_6331));
        }
    }

    /**
     * ПКМ основной рукой по лежащему: врач отмечается как поднимающий.
     * Держать надо непрерывно, иначе подъём сбрасывается.
     */
    public static class_1269 onUse(class_1657 player, class_1297 entity, class_1268 hand) {
        // Only a server-side doctor clicking a downed player counts; clicks on anything else fall
        // through with field_5811.
        if (!(player instanceof class_3222 doctor)) return class_1269.field_5811;
        if (!(entity instanceof class_3222 fallen) || !isDowned(fallen)) return class_1269.field_5811;
        // Off-hand clicks and ineligible clickers return field_5812, like a recorded lift, but
        // record nothing.
        if (hand != class_1268.field_5808) return class_1269.field_5812;
        if (!ManiacManager.isDoctor(doctor) || isDowned(doctor) || Capture.held(doctor)) return class_1269.field_5812;
        // Stores the click tick, which tick() compares against HOLD_GAP; repeated clicks keep
        // refreshing it.
        lifters.put(doctor.method_5667(),
                new Lift(fallen.method_5667(), doctor.method_51469().method_8503().method_3780()));
        return class_1269.field_5812;
    }

    static void tick(MinecraftServer server) {
        // Clears state on the first inactive tick after a round, and on any inactive tick where
        // someone is still down.
        if (!ManiacManager.gameActive(server)) {
            if (wasActive || !fallen.isEmpty()) reset(server);
            wasActive = false;
            return;
        }
        wasActive = true;
        long now = server.method_3780();
        class_3218 w = server.method_30002();

        // сколько врачей сейчас поднимает каждого упавшего
        Map<UUID, Integer> hands = new HashMap<>();
        // First pass: drop stale or invalid lifts and count the rest per fallen player. A lift is
        // kept only if both players are online, the click is at most HOLD_GAP ticks old, the
        // target is still down, and the lifter is a standing, uncaptured doctor within 4 (by
        // method_5739) of the target.
        for (var it = lifters.entrySet().iterator(); it.hasNext(); ) {
            var e = it.next();
            class_3222 doc = server.method_3760().method_14602(e.getKey());
            class_3222 fallen = server.method_3760().method_14602(e.getValue().fallen());
            if (doc == null || fallen == null || now - e.getValue().last() > HOLD_GAP
                    || !Downed.fallen.containsKey(fallen.method_5667())
                    || !ManiacManager.isDoctor(doc) || isDowned(doc) || Capture.held(doc)
                    || doc.method_5739(fallen) > 4) {
                it.remove();
                if (doc != null) clearBar(doc);
                continue;
            }
            // For example, two doctors on one fallen player give a count of 2.
            hands.merge(fallen.method_5667(), 1, Integer::sum);
        }

        for (var it = fallen.entrySet().iterator(); it.hasNext(); ) {
            var e = it.next();
            class_3222 p = server.method_3760().method_14602(e.getKey());
            Fall f = e.getValue();
            // When the player is offline, no longer a doctor or captured, the fall ends without
            // getUp, so there is no message or sound.
            if (p == null || !ManiacManager.isDoctor(p) || Capture.held(p)) {
                // вышел, перестал быть врачом или схвачен — снимаем без подъёма
                if (p != null) bind(p, false);
                it.remove();
                dirty = true;
                continue;
            }
            int h = hands.getOrDefault(e.getKey(), 0);
            f.lifted = h > 0;
            class_3222 saver = null;
            if (h > 0) {
                // каждый поднимающий добавляет свою долю
                f.lift += h / (float) LIFT_TICKS;
                if (now % 10 == 0)
                    ManiacSounds.at(w, p.method_73189(), null,
                            class_3417.field_14581.comp_349(), 0.5f, 0.8f);
                // Every 5 ticks, clients get fresh lift progress in the broadcast.
                if (now % 5 == 0) dirty = true; // обновить шкалу у клиентов
                // Credits the lifter found last in HashMap order; with several lifters, only one
                // is named.
                if (f.lift >= 1f) {
                    // поднят — запоминаем, кто поднимал
                    for (var e2 : lifters.entrySet())
                        if (e2.getValue().fallen().equals(e.getKey()))
                            saver = server.method_3760().method_14602(e2.getKey());
                }
            }
            // The lift is complete or the deadline is reached. Removal happens before getUp, and
            // the lifter's entry is cleared later in this tick.
            if (f.lift >= 1f || now >= f.until) {
                bind(p, false);
                it.remove();
                dirty = true;
                getUp(p, saver);
                continue;
            }
            // Screams are skipped while lifted, but nextScream is not moved, so the first tick
            // without a lifter screams at once if that time has passed.
            if (!f.lifted && now >= f.nextScream) {
                scream(w, p);
                // с разбросом ±8 тиков
                f.nextScream = now + SCREAM_EVERY + w.method_8409().method_43048(16) - 8;
            }
            // Clients without the mod get the hint every 20 ticks. Remaining time is floored, so
            // 899 ticks left shows 44 s.
            if (!ManiacSounds.modded(p) && now % 20 == 0) // без мода — подсказка в строке действия
                p.method_7353(class_2561.method_43470("Вы упали · нужен второй врач (зажать ПКМ) "
                        + "· сами встанете через " + (f.until - now) / 20 + " с")
                        .method_27692(class_124.field_1061), true);
        }

        // шкала подъёма — поднимающему: бар у клиента с модом, иначе строка действия
        for (var e : lifters.entrySet()) {
            // Lifters kept by the first pass get their bar: modded clients every tick, others as
            // text every 5 ticks. A lifter whose target just got up has no Fall and is skipped.
            class_3222 doc = server.method_3760().method_14602(e.getKey());
            Fall f = fallen.get(e.getValue().fallen());
            if (doc == null || f == null) continue;
            if (ServerPlayNetworking.canSend(doc, PsihNet.StashState.TYPE)) {
                ServerPlayNetworking.send(doc, new PsihNet.StashState(
                        true, Math.min(1f, f.lift), Integer.MIN_VALUE, 0, "поднимаю…"));
                barShown.add(doc.method_5667());
            } else if (now % 5 == 0) {
                // текстом, 10 делений
                int n = Math.round(Math.min(1f, f.lift) * 10);
                // n is lift scaled to 10 cells and rounded; for example, lift 0.46 gives 5 filled
                // and 5 empty.
                doc.method_7353(class_2561.method_43470("Поднимаю… "
                        + "■".repeat(n) + "□".repeat(10 - n)).method_27692(class_124.field_1054), true);
            }
        }
        // убрать подъёмы тех, кто уже не лежит
        for (var it = lifters.entrySet().iterator(); it.hasNext(); ) {
            var e = it.next();
            // Removes lifts whose target got up this tick and hides their bar.
            if (fallen.containsKey(e.getValue().fallen())) continue;
            it.remove();
            class_3222 doc = server.method_3760().method_14602(e.getKey());
            if (doc != null) clearBar(doc);
        }

        // Besides changes, the list is re-sent every 20 ticks while anyone is down, which
        // refreshes the remaining time on clients.
        if (dirty || (!fallen.isEmpty() && now % 20 == 0)) broadcast(server, now);
    }

    /**
     * Each nearby player gets one packet with a shared seed. Modded clients hear doctor.scream at
     * volume 1 with pitch 0.92 plus a random share of 0.16; others hear the fallback sound at
     * volume 3 and pitch 0.7.
     */
    private static void scream(class_3218 world, class_3222 p) {
        class_243 at = p.method_33571();
        float pitch = 0.92f + world.method_8409().method_43057() * 0.16f;
        long seed = world.method_8409().method_43055();
        class_6880<class_3414> custom = ManiacSounds.custom("doctor.scream");
        class_6880<class_3414> fb =
                class_7923.field_41172.method_47983(class_3417.field_15115);
        for (class_3222 near : world.method_18456()) {
            if (near.method_73189().method_1022(at) > SOUND_RANGE) continue;
            boolean mod = ManiacSounds.modded(near);
            near.field_13987.method_14364(new class_2767(
                    mod ? custom : fb, class_3419.field_15248,
                    at.field_1352, at.field_1351, at.field_1350, mod ? 1f : 3f, mod ? pitch : 0.7f, seed));
        }
        // хрип поднимает шум для маньяка
        ManiacManager.addNoise(world, p.method_73189(), SCREAM_NOISE);
        PlayerNoise.bump(p, 1f);
    }

    private static void getUp(class_3222 p, class_3222 saver) {
        class_3218 w = p.method_51469();
        ManiacSounds.at(w, p.method_73189(), null, class_3417.field_14581.comp_349(), 0.8f, 1f);
        // With a saver, both players get a message; otherwise only the fallen player is told they
        // rose alone.
        if (saver != null) {
            p.method_7353(class_2561.method_43470("Вас поднял " + saver.method_5820())
                    .method_27692(class_124.field_1060), true);
            saver.method_7353(class_2561.method_43470("Вы подняли " + p.method_5820())
                    .method_27692(class_124.field_1060), true);
        } else
            p.method_7353(class_2561.method_43470("Вы поднялись сами").method_27692(class_124.field_1080), true);
        JalvifenManiac.LOGGER.info("[sanity] {} got up ({})", p.method_5820(),
                saver != null ? "lifted by " + saver.method_5820() : "alone");
    }

    private static void broadcast(MinecraftServer server, long now) {
        // The flag is cleared first, so it reflects only changes after this send. Offline fallen
        // players are left out, remaining ticks are clamped at 0 and lift at 1.
        dirty = false;
        List<FxNet.Fallen> list = new ArrayList<>();
        for (var e : fallen.entrySet()) {
            class_3222 p = server.method_3760().method_14602(e.getKey());
            if (p == null) continue;
            Fall f = e.getValue();
            list.add(new FxNet.Fallen(p.method_5820(),
                    (int) Math.max(0, f.until - now), Math.min(1f, f.lift)));
        }
        var payload = new FxNet.FallenList(list);
        // The same payload goes to every player able to receive it, including an empty list after
        // reset.
        for (class_3222 p : server.method_3760().method_14571())
            if (ServerPlayNetworking.canSend(p, FxNet.FallenList.TYPE))
                ServerPlayNetworking.send(p, payload);
    }

    private static void clearBar(class_3222 p) {
        // Sends the hide state only if a bar was shown, so repeated calls send nothing.
        if (barShown.remove(p.method_5667())
                && ServerPlayNetworking.canSend(p, PsihNet.StashState.TYPE))
            ServerPlayNetworking.send(p, new PsihNet.StashState(
                    false, 0f, Integer.MIN_VALUE, 0, ""));
    }

    static void reset(MinecraftServer server) {
        // Removes the modifiers of online fallen players before the map is cleared.
        for (UUID id : fallen.keySet()) {
            class_3222 p = server.method_3760().method_14602(id);
            if (p != null) bind(p, false);
        }
        fallen.clear();
        for (UUID id : lifters.keySet()) {
            class_3222 p = server.method_3760().method_14602(id);
            if (p != null) clearBar(p);
        }
        lifters.clear();
        // погасить бары у всех, кому их показывали
        for (UUID id : Set.copyOf(barShown)) {
            class_3222 p = server.method_3760().method_14602(id);
            if (p != null) clearBar(p);
        }
        barShown.clear();
        // Sends the now-empty list so clients drop everyone from their fallen view.
        broadcast(server, server.method_3780());
    }
}
