package ru.jalvifen.maniac;

import java.util.ArrayList;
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
import net.minecraft.class_1282;
import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1322;
import net.minecraft.class_1632;
import net.minecraft.class_1657;
import net.minecraft.class_2246;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2709;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3730;
import net.minecraft.class_4590;
import net.minecraft.class_5134;
import net.minecraft.class_8103;
import net.minecraft.class_8113;
import net.minecraft.server.MinecraftServer;

import org.joml.Vector3f;

import ru.jalvifen.maniac.net.FxNet;
import ru.jalvifen.maniac.net.PsihNet;

/**
 * A doctor hit by the maniac while above the last heart loses a heart and is chained in ward 67.
 * From there they either break the chains by pressing jump while the needle is in the zone,
 * get freed by a colleague holding use on them, or are killed when the timer runs out.
 * On the last heart the maniac's hit kills outright.
 */
public final class Capture {
    private Capture() {}

    /** Where captives are chained: ward 67. */
    public static final class_243 CELL = new class_243(74.5, 6, 62.5);
    /** Facing given to a captive when teleported in. */
    private static final float CELL_YAW = -135;
    /** Ward name for messages, plain and with the preposition. */
    public static final String PLACE = "палата №67";
    public static final String AT = "в палате №67";
    /** How long a captive stays chained, in ticks. */
    public static final int TIED_TICKS = 2000;
    /** At or below this health a maniac hit kills instead of capturing. */
    private static final float LAST_HEART = 2f;

    /** One heart, in health points. */
    private static final float HEART = 2f;
    /** Ticks since a rescuer's last use that still count as holding on. */
    private static final int HOLD_GAP = 7;
    /** A struggling doctor in the ward is loud. */
    private static final double STRUGGLE_NOISE = 16;
    /** Maniac this close to the cell tightens the chains again. */
    private static final double MANIAC_NEAR = 4;

    private static final class Tied {
        final long until;
        final Difficulty.Escape escape;
        final Needle needle;
        int hits;
        /** Jump held last tick, so only a fresh press counts. */
        boolean jumpHeld = true;
        /** Tap sent by the modded client since the last tick. */
        boolean tapped;
        float rescue;
        long tightenedAt = -1000;
        boolean warned30, warned10;
        /** The shackle display entities spawned at the cell. */
        final List<UUID> chains = new ArrayList<>();
        Tied(long now, Difficulty.Escape e) {
            // 2000 ticks is the 100 seconds given in the capture message.
            until = now + TIED_TICKS;
            escape = e;
            // The needle starts 40 ticks after capture, giving 2 seconds before the first press
            // can count.
            needle = new Needle(e.sweep(), e.zone(), now + 40);
        }
    }

    /** Who each colleague is breaking out, and when they last used it (a gap ends the hold). */
    private record Rescue(UUID captive, long last) {}

    private static final Map<UUID, Tied> tied = new HashMap<>();
    /** Set while the finishing blow is dealt, so allowDamage lets it through. */
    private static boolean finishing;
    /** Rescuers by player, with the captive they are freeing. */
    private static final Map<UUID, Rescue> rescuers = new HashMap<>();
    /** Players shown the rescue bar via payload — who to clear. */
    private static final Set<UUID> synced = new HashSet<>();
    private static boolean dirty;
    /** Whether the game was active on the last tick. */
    private static boolean wasActive;

    /** Names the server tells this client are in the ward — for nametag and crosshair. */
    public static volatile Set<String> clientTied = Set.of();

    public static boolean isTied(class_3222 p) {
        return tied.containsKey(p.method_5667());
    }

    /** Number of captives currently chained. */
    public static int tiedCount() {
        return tied.size();
    }

    /** Chained in the ward or being carried. */
    public static boolean held(class_3222 p) {
        return isTied(p) || Carry.isCarried(p);
    }

    public static boolean held(class_1657 p) {
        return isTied(p) || Carry.isCarried(p);
    }

    /** On the client this relies on the names the server sent. */
    public static boolean isTied(class_1657 p) {
        if (p instanceof class_3222 sp) return isTied(sp);
        // The name set is used only in a client-side world. Anywhere else, a player that is not a
        // server player counts as not tied.
        if (!p.method_73183().method_8608()) return false;
        String name = p.method_7334().name();
        return clientTied.contains(name);
    }

    /** Blocks the actions of held players. */
    public static class_1269 blockTied(class_1657 player) {
        return !player.method_68878() && held(player) ? class_1269.field_5814 : class_1269.field_5811;
    }

    /** Decides whether damage to a doctor goes through; maniac hits capture instead. */
    public static boolean allowDamage(class_1309 entity, class_1282 source, float amount) {
        if (!(entity instanceof class_3222 p) || finishing) return true;
        MinecraftServer server = p.method_51469().method_8503();
        if (!ManiacManager.gameActive(server) || !ManiacManager.isDoctor(p)) return true;
        // While chained or carried, a doctor takes only damage whose source carries this tag.
        // Everything else is cancelled.
        if (held(p)) return source.method_48789(class_8103.field_42242);

        if (!(source.method_5529() instanceof class_1632 mob)
                || !ManiacManager.isActiveManiac(mob)) return true;

        // Above the last heart the hit is always cancelled, whether the maniac starts a carry or
        // the doctor is chained at once. At 2 health or less the hit kills.
        if (p.method_6032() > LAST_HEART) {
            if (!Carry.start(p, mob)) capture(server, p);
            return false;
        }
        // last heart: the hit kills
        JalvifenManiac.LOGGER.info("[capture] {} caught on the last heart", p.method_5820());
        // The damage call below re-enters allowDamage; with this flag set the first check lets the
        // killing blow through. The finally block clears it even if the call throws, so later
        // maniac hits are not all let through.
        finishing = true;
        try {
            p.method_64397(p.method_51469(), source, Float.MAX_VALUE);
        } finally {
            finishing = false;
        }
        return false;
    }

    static String hearts(class_3222 p) {
        // The count is in half hearts, at least one. Health 7 gives "♥♥♥½". Health 0.3 rounds to 0
        // and is raised to 1, giving "½".
        int halves = Math.max(1, Math.round(p.method_6032()));
        return "\u2665".repeat(halves / 2) + (halves % 2 == 1 ? "\u00bd" : "");
    }

    /**
     * Takes a heart, teleports the doctor to ward 67 and chains them there.
     */
    static void capture(MinecraftServer server, class_3222 p) {
        class_3218 level = server.method_30002();
        Hiding.exit(p, true);
        // Health here is above 2, so taking one heart leaves a positive value. The 0.5 floor still
        // keeps the doctor from being set to zero.
        p.method_6033(Math.max(0.5f, p.method_6032() - HEART)); // minus one heart
        p.method_5646();
        p.method_48105(level, CELL.field_1352, CELL.field_1351, CELL.field_1350, Set.of(), CELL_YAW, 15, false);
        bind(p, true);
        Tied t = new Tied(server.method_3780(), Difficulty.escape());
        tied.put(p.method_5667(), t);
        shackle(level, t);
        Sanity.shock(p, 25);
        ManiacSounds.at(level, CELL, null, class_3417.field_24063, 1f, 0.6f);
        ManiacSounds.at(level, CELL, "maniac.mutter", class_3417.field_19151, 0.9f, 0.8f);

        String name = p.method_5820();
        class_2561 all = class_2561.method_43470("Маньяк утащил " + name
                + " в палату №67 (2 этаж) и посадил на цепь. Освободите за 100 с").method_27692(class_124.field_1061);
        for (class_3222 o : level.method_18456())
            if (o != p) o.method_7353(all, false);
        p.method_7353(class_2561.method_43470("Вас приковали " + AT + " — минус сердце, осталось "
                + hearts(p) + ". Ждите помощи или рвите цепи прыжком, когда метка на зелёном, — громко.")
                .method_27692(class_124.field_1061), false);
        dirty = true;
        JalvifenManiac.LOGGER.info("[capture] {} chained in ward 67, health {}", name, p.method_6032());
    }

    /** Applies or removes the tied modifier; removing first keeps it from stacking. */
    static void bind(class_3222 p, boolean on) {
        for (var attr : List.of(class_5134.field_23719, class_5134.field_23728)) {
            var inst = p.method_5996(attr);
            if (inst == null) continue;
            // The modifier is removed by id first, so binding twice never adds it twice and
            // unbinding an unbound player does nothing.
            inst.method_6200(TIED_ID);
            if (on) inst.method_26837(new class_1322(
                    TIED_ID, -1, class_1322.class_1323.field_6331));
        }
    }

    private static final class_2960 TIED_ID = PsihNet.id("tied");

    private static final String CHAIN_TAG = "psih_shackle";

    /** Two tagged block displays at the cell, one on each side. */
    private static void shackle(class_3218 level, Tied t) {
        // Side -1 and 1 give two displays offset ±0.3 on both x and z, diagonally across the cell,
        // 0.85 above it. If creation returns null, that side is skipped and fewer shackles are
        // listed.
        for (int side = -1; side <= 1; side += 2) {
            var d = class_1299.field_42460.method_5883(level, class_3730.field_16462);
            if (d == null) continue;
            d.method_5780(CHAIN_TAG);
            double ox = side * 0.3, oz = side * 0.3;
            d.method_5814(CELL.field_1352 + ox, CELL.field_1351 + 0.85, CELL.field_1350 + oz);
            d.method_48883(class_2246.field_23985.method_9564());
            // The -0.5 offset on x and z centres the stretched block on its position.
            d.method_48849(new class_4590(new Vector3f(-0.5f, 0f, -0.5f), null,
                    new Vector3f(1f, 2.2f, 1f), null));
            d.method_48861(0.6f);
            level.method_8649(d);
            t.chains.add(d.method_5667());
        }
    }

    private static void unshackle(class_3218 level, Tied t) {
        for (UUID id : t.chains) {
            var e = level.method_66347(id);
            if (e != null) e.method_31472();
        }
        // The list is cleared so a second unshackle does nothing. Displays already gone are
        // skipped.
        t.chains.clear();
    }

    /** A free doctor using a tied captive starts or keeps up a rescue. */
    public static class_1269 onUse(class_1657 player, class_1297 entity, class_1268 hand) {
        if (!(player instanceof class_3222 p) || !(entity instanceof class_3222 captive)
                || !isTied(captive)) return class_1269.field_5811;
        // Only a main-hand use by a free doctor starts or refreshes a rescue. Each use stamps the
        // current tick.
        if (hand == class_1268.field_5808 && ManiacManager.isDoctor(p) && !held(p)) {
            rescuers.put(p.method_5667(), new Rescue(captive.method_5667(), p.method_51469().method_8503().method_3780()));
            return class_1269.field_5812;
        }
        // any other use of a captive is swallowed
        return class_1269.field_5812;
    }

    static void tick(MinecraftServer server) {
        class_3218 level = server.method_30002();
        boolean active = ManiacManager.gameActive(server);
        // game over: release everyone
        if (!active) {
            // This runs once when the game ends, or if captives remain while inactive. After reset
            // both conditions are false, so later idle ticks return straight away.
            if (wasActive || !tied.isEmpty()) reset(server);
            wasActive = false;
            return;
        }
        wasActive = true;
        long now = server.method_3780();
        class_1632 mob = ManiacManager.active();

        // rescuers still holding on, counted per captive
        Map<UUID, Integer> hands = new HashMap<>();
        var it = rescuers.entrySet().iterator();
        while (it.hasNext()) {
            var e = it.next();
            class_3222 r = server.method_3760().method_14602(e.getKey());
            class_3222 c = server.method_3760().method_14602(e.getValue().captive());
            // A rescue counts only while the last use is at most HOLD_GAP (7) ticks old. Both
            // players must be online, and the rescuer must be a free doctor within MANIAC_NEAR of
            // the captive. Otherwise the entry is dropped and their bar is cleared.
            boolean here = r != null && c != null && now - e.getValue().last() <= HOLD_GAP
                    && isTied(c) && ManiacManager.isDoctor(r) && !held(r)
                    && r.method_5739(c) <= MANIAC_NEAR;
            if (here) hands.merge(c.method_5667(), 1, Integer::sum);
            else { it.remove(); if (r != null) clearBar(r); }
        }

        var tit = tied.entrySet().iterator();
        while (tit.hasNext()) {
            var e = tit.next();
            class_3222 p = server.method_3760().method_14602(e.getKey());
            Tied t = e.getValue();
            // captive left or is no longer a doctor: release
            if (p == null || !ManiacManager.isDoctor(p)) {
                unshackle(level, t);
                if (p != null) bind(p, false);
                tit.remove(); dirty = true; continue;
            }
            // keep the captive on the spot, rotation stays free
            if (p.method_73189().method_1025(CELL) > 0.04) {
                p.method_48105(level, CELL.field_1352, CELL.field_1351, CELL.field_1350,
                        Set.of(class_2709.field_12397, class_2709.field_12401), 0f, 0f, false);
            }

            // every rescuer holding on adds progress each tick
            String outcome = null;
            class_3222 saver = null;
            int n = hands.getOrDefault(e.getKey(), 0);
            if (n > 0) {
                // Every rescuer still holding adds 1/rescueTicks per tick. With rescueTicks 200,
                // one rescuer needs 200 ticks and two need 100.
                t.rescue += (float) n / t.escape.rescueTicks();
                if (now % 10 == 0) {
                    ManiacSounds.at(level, CELL, null, class_3417.field_24064, 0.4f, 1.3f);
                    ManiacManager.addNoise(level, CELL, 4);
                }
                if (t.rescue >= 1f) {
                    // If several players rescue the same captive, the last one found in the map is
                    // named as the saver. The saver may be null if that player is offline.
                    for (var r : rescuers.entrySet())
                        if (r.getValue().captive().equals(e.getKey()))
                            saver = server.method_3760().method_14602(r.getKey());
                    outcome = "rescued";
                }
                // refresh the captives list now and then
                if (now % 5 == 0) dirty = true;
            }

            // The order sets priority. A finished rescue wins over a struggle, and both win over
            // the timer. So on the tick the time runs out, a rescue or breakout still frees the
            // captive.
            if (outcome == null) outcome = struggle(level, p, t, mob, now);
            if (outcome == null && now >= t.until) outcome = "executed";

            if (outcome == null) {
                warn(level, p, t, now);
                if (!ManiacSounds.modded(p))
                    p.method_7353(t.needle.text("цепи · " + (t.until - now) / 20 + " с ·",
                            progress(t), now), true);
                else sendOwn(p, t, now);
                continue;
            }

            unshackle(level, t);
            bind(p, false);
            // The entry is removed through the iterator before execute or free runs, so the map is
            // not changed while it is being iterated.
            tit.remove();
            dirty = true;
            if (outcome.equals("executed")) execute(server, p);
            else free(level, p, saver);
        }

        // progress bar for each rescuer
        for (var e : rescuers.entrySet()) {
            class_3222 r = server.method_3760().method_14602(e.getKey());
            Tied t = tied.get(e.getValue().captive());
            if (r == null || t == null) continue;
            // modded clients get the bar as a payload, others in the action bar
            if (ServerPlayNetworking.canSend(r, PsihNet.StashState.TYPE)) {
                ServerPlayNetworking.send(r, new PsihNet.StashState(true, Math.min(1f, t.rescue),
                        Integer.MIN_VALUE, 0, "снимаю цепи…"));
                synced.add(r.method_5667());
            } else if (now % 5 == 0) {
                int bars = Math.round(Math.min(1f, t.rescue) * 10);
                r.method_7353(class_2561.method_43470("Снимаю цепи… " + "■".repeat(bars) + "□".repeat(10 - bars))
                        .method_27692(class_124.field_1054), true);
            }
        }

        // drop rescuers whose captive is gone, whatever ended it
        it = rescuers.entrySet().iterator();
        while (it.hasNext()) {
            var e = it.next();
            if (tied.containsKey(e.getValue().captive())) continue;
            it.remove();
            class_3222 r = server.method_3760().method_14602(e.getKey());
            if (r != null) clearBar(r);
        }

        // Clients get the captive list at once after a change, and at least every 20 ticks.
        if (dirty || now % 20 == 0) broadcast(server, now);
    }

    /** Returns outcome: null to continue, or "struggled". */
    private static String struggle(class_3218 level, class_3222 p, Tied t, class_1632 mob, long now) {
        // maniac near the cell wipes the progress, at most once per 100 ticks
        if (mob != null && !mob.method_31481() && mob.method_73189().method_1022(CELL) < MANIAC_NEAR
                && t.hits > 0 && now - t.tightenedAt > 100) {
            t.hits = 0; t.tightenedAt = now; dirty = true;
            ManiacSounds.at(level, CELL, null, class_3417.field_24063, 1f, 0.5f);
            Sanity.shock(p, 10);
            p.method_7353(class_2561.method_43470("Он рядом — цепи затянуты снова").method_27692(class_124.field_1079), true);
        }

        boolean jump = p.method_63562().comp_3163();
        // Modded clients send a tap. Others count only a fresh jump press, found by comparing with
        // the previous tick. Both flags are updated every tick, so one press counts once.
        boolean press = ManiacSounds.modded(p) ? t.tapped : jump && !t.jumpHeld;
        t.jumpHeld = jump;
        t.tapped = false;
        int result = t.needle.tick(now, press, p.field_13987.method_52405());
        if (result == Needle.NONE) return null;

        dirty = true;
        if (result == Needle.CLEAN) {
            t.hits++;
            ManiacSounds.at(level, CELL, null, class_3417.field_24062, 1f,
                    0.7f + level.method_8409().method_43057() * 0.3f);
            ManiacManager.addNoise(level, CELL, STRUGGLE_NOISE);
            PlayerNoise.bump(p, 0.8f);
        } else {
            // a miss loses progress
            t.hits = Math.max(0, t.hits - t.escape.chainMiss());
            ManiacSounds.at(level, CELL, null, class_3417.field_24064, 0.8f, 0.6f);
            ManiacManager.addNoise(level, CELL, 8);
            Sanity.shock(p, 3);
        }

        if (ManiacManager.config.debug)
            JalvifenManiac.LOGGER.info("[capture] {} {} wrench, {}/{}", p.method_5820(),
                    result == Needle.CLEAN ? "clean" : "missed", t.hits, t.escape.chainHits());
        // Breaking free needs chainHits clean presses, net of any misses.
        return t.hits >= t.escape.chainHits() ? "struggled" : null;
    }

    private static float progress(Tied t) {
        // For example, 3 of 5 hits gives 0.6. The value is capped at 1.
        return Math.min(1f, (float) t.hits / t.escape.chainHits());
    }

    /** Tap from a modded client; applied on the server thread. */
    public static void onTap(class_3222 p) {
        // Taps arrive off the server thread. The flag is set on the server thread so the tied map
        // is only touched there. A tap from a player who is not chained is ignored.
        p.method_51469().method_8503().execute(() -> {
            Tied t = tied.get(p.method_5667());
            if (t != null) t.tapped = true;
        });
    }

    /** Sets the aimed hits on every captive's needle. */
    static void aimAll(int hits) {
        for (Tied t : tied.values()) t.needle.aimed = hits;
    }

    private static void sendOwn(class_3222 p, Tied t, long now) {
        if (!ServerPlayNetworking.canSend(p, FxNet.Struggle.TYPE)) return;
        ServerPlayNetworking.send(p, new FxNet.Struggle(t.needle.needle(now),
                t.needle.from(), t.needle.sweep, t.needle.zone, t.needle.shownResult(now)));
    }

    private static void warn(class_3218 level, class_3222 p, Tied t, long now) {
        long left = t.until - now;
        // Each warning fires once: at 600 ticks left (30 s) and at 200 ticks left (10 s). The
        // 10-second one is shown in the more urgent colour.
        boolean at30 = left <= 600 && !t.warned30, at10 = left <= 200 && !t.warned10;
        if (!at30 && !at10) return;
        if (at30) t.warned30 = true;
        if (at10) t.warned10 = true;
        class_2561 msg = class_2561.method_43470(p.method_5820() + " " + AT + ": осталось "
                + left / 20 + " с").method_27692(at10 ? class_124.field_1061 : class_124.field_1065);
        for (class_3222 o : level.method_18456())
            if (o != p && ManiacManager.isDoctor(o)) o.method_7353(msg, false);
    }

    private static void free(class_3218 level, class_3222 p, class_3222 saver) {
        ManiacSounds.at(level, CELL, null, class_3417.field_24065, 1f, 0.8f);
        p.method_6092(new class_1293(class_1294.field_5904, 80, 1, false, false, true));
        String how = saver != null
                ? "Цепи с " + p.method_5820() + " сняты — помог " + saver.method_5820()
                : "Цепи на " + p.method_5820() + " сорваны";
        String left = p.method_6032() > LAST_HEART ? "осталось " + hearts(p)
                : "последнее сердце — следующая поимка убьёт";
        class_2561 msg = class_2561.method_43470(how + ": " + left + ".").method_27692(class_124.field_1060);
        for (class_3222 o : level.method_18456()) o.method_7353(msg, false);
        JalvifenManiac.LOGGER.info("[capture] {} freed ({})", p.method_5820(),
                saver != null ? "by " + saver.method_5820() : "alone");
    }

    private static void execute(MinecraftServer server, class_3222 p) {
        class_3218 level = server.method_30002();
        ManiacSounds.at(level, CELL, "maniac.roar", class_3417.field_19151, 1.4f, 0.7f);
        JalvifenManiac.LOGGER.info("[capture] {} not saved in time", p.method_5820());
        p.method_5768(level);
    }

    private static void broadcast(MinecraftServer server, long now) {
        // The flag is cleared before the list is built, so a change made later sets it again and
        // is sent on a following tick.
        dirty = false;
        List<PsihNet.Captive> list = new ArrayList<>();
        for (var e : tied.entrySet()) {
            class_3222 p = server.method_3760().method_14602(e.getKey());
            if (p == null) continue;
            Tied t = e.getValue();
            list.add(new PsihNet.Captive(p.method_5820(), (int) Math.max(0, t.until - now),
                    progress(t), Math.min(1f, t.rescue)));
        }
        PsihNet.Captives payload = new PsihNet.Captives(list);
        for (class_3222 p : server.method_3760().method_14571())
            if (ServerPlayNetworking.canSend(p, PsihNet.Captives.TYPE)) ServerPlayNetworking.send(p, payload);
    }

    private static void clearBar(class_3222 p) {
        // Only players who were sent the bar payload get a clearing payload, and each gets it
        // once.
        if (!synced.remove(p.method_5667())) return;
        if (ServerPlayNetworking.canSend(p, PsihNet.StashState.TYPE))
            ServerPlayNetworking.send(p, new PsihNet.StashState(false, 0, Integer.MIN_VALUE, 0, ""));
    }

    /** Releases every captive and clears rescuers and leftover shackles. */
    static void reset(MinecraftServer server) {
        class_3218 level = server.method_30002();
        for (var e : tied.entrySet()) {
            unshackle(level, e.getValue());
            class_3222 p = server.method_3760().method_14602(e.getKey());
            if (p != null) bind(p, false);
        }
        tied.clear();
        for (UUID id : rescuers.keySet()) {
            class_3222 r = server.method_3760().method_14602(id);
            if (r != null) clearBar(r);
        }
        rescuers.clear();
        // sweep any shackle displays still standing near the cell
        for (var d : level.method_8390(class_8113.class_8115.class,
                new class_238(CELL, CELL).method_1014(3), e -> e.method_5752().contains(CHAIN_TAG))) d.method_31472();
        // An empty list is sent, so clients drop every captive name.
        broadcast(server, server.method_3780());
    }
}
