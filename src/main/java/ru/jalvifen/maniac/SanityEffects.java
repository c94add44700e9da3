/*
 * Once per second during an active game, schedules random debuffs for each doctor whose sanity is
 * below THRESHOLD. `next` holds the tick of each doctor's next attempt. When it falls due and the
 * doctor is not `busy`, `pick` draws a weighted kind, `apply` runs it, and the next attempt is set
 * past its end. `active` remembers the running torment so it can be dropped on expiry or ended
 * early when the player stops being a doctor. When the game stops, running torments are ended and
 * all maps cleared. `force` and `withCommands` let a command apply or clear torments directly.
 */
package ru.jalvifen.maniac;

import com.mojang.brigadier.builder.ArgumentBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_124;
import net.minecraft.class_1269;
import net.minecraft.class_1291;
import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1632;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2186;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.class_5819;
import net.minecraft.class_6880;
import net.minecraft.server.MinecraftServer;

import ru.jalvifen.maniac.net.FxNet;

/**
 * Little torments for a battered nerve: below 35 sanity a doctor sometimes
 * gets slowed, nauseated, blinded, hallucinates or falls down — more often
 * as the nerve frays, each kind with its own rest before it can return.
 */
public final class SanityEffects {
    /**
     * At or above this the pending schedule is dropped, so dipping below again starts a fresh
     * wait.
     */
    public static final float THRESHOLD = 35F;

    private enum Kind {
        /**
         * Arguments: client id, relative pick weight, rest in ticks, and the text shown to clients
         * without the payload.
         */
        SLOW((byte) 0, 3F, 1200, "Ноги ватные…"),
        NAUSEA((byte) 1, 3F, 1200, "Мутит…"),
        BLIND((byte) 2, 2.5F, 1500, "В глазах темнеет…"),
        HALLUC((byte) 3, 2F, 2400, "Что-то не так…"),
        FALL((byte) 4, 1.2F, 3000, "Ноги подкосились");

        final byte id;
        final float weight;
        final int rest; // ticks before this one can come around again
        final String line;

        Kind(byte id, float weight, int rest, String line) {
            this.id = id;
            this.weight = weight;
            this.rest = rest;
            this.line = line;
        }
    }

    /**
     * `until` is an absolute server tick.
     */
    private record Active(Kind kind, long until) {
    }

    private static final class_5819 RANDOM = class_5819.method_43047();
    private static final int HALLUC_TICKS = 20 * 20;

    /**
     * Tick at which the next attempt for each player is due.
     */
    private static final Map<UUID, Long> next = new HashMap<>();
    /**
     * Most recently applied kind, excluded from the following pick.
     */
    private static final Map<UUID, Kind> last = new HashMap<>();
    /**
     * Start tick of each kind, indexed by ordinal; 0 means never started.
     */
    private static final Map<UUID, long[]> lastOf = new HashMap<>();
    private static final Map<UUID, Active> active = new HashMap<>();
    private static boolean wasActive;

    private SanityEffects() {
    }

    static void tick(MinecraftServer server) {
        if (!ManiacManager.gameActive(server)) {
            if (wasActive) {
                reset(server);
            }
            wasActive = false;
            return;
        }
        wasActive = true;
        long now = server.method_3780();
        if (now % 20 != 0) {
            return;
        }

        // End what's run its course.
        active.entrySet().removeIf(entry -> {
            class_3222 online = server.method_3760().method_14602(entry.getKey());
            if (online == null) {
                return true;
            }
            if (!ManiacManager.isDoctor(online)) {
                end(online, entry.getValue().kind());
                return true;
            }
            return now >= entry.getValue().until();
        });

        for (class_3222 player : server.method_3760().method_14571()) {
            if (!ManiacManager.isDoctor(player)) {
                continue;
            }
            UUID id = player.method_5667();
            float nerve = Sanity.get(player);
            if (nerve >= THRESHOLD) {
                next.remove(id);
                continue;
            }
            // The first check below the threshold only schedules and does not fire.
            long at = next.computeIfAbsent(id, key -> now + interval(nerve));
            if (now < at) {
                continue;
            }
            // A busy player is retried 200 ticks later instead of losing the turn.
            if (busy(player, now)) {
                next.put(id, now + 200); // try again in 10 s
                continue;
            }
            Kind kind = pick(player, nerve, now);
            // A null kind (empty pool) or a zero duration (failed FALL) also retries in 200 ticks.
            int ticks = kind == null ? 0 : apply(player, kind);
            if (ticks <= 0) {
                next.put(id, now + 200);
                continue;
            }
            // The wait starts after the torment ends.
            next.put(id, now + ticks + interval(nerve));
        }
        // Offline players leave `next` here; `last` and `lastOf` are kept until reset.
        next.keySet().removeIf(uuid -> server.method_3760().method_14602(uuid) == null);
    }

    private static long interval(float nerve) {
        // Pace runs from 0.45 at zero sanity to 1 at the threshold; nerve 17.5 gives 0.725, so a
        // base of 1000 waits 725 ticks.
        float pace = 0.45F + 0.55F * Math.max(0F, nerve) / THRESHOLD;
        return (long) ((800 + RANDOM.method_43048(1000)) * pace);
    }

    /** Whether a torment is already running or the player is in no state to get one. */
    private static boolean busy(class_3222 player, long now) {
        Active current = active.get(player.method_5667());
        if (current != null && now < current.until()) {
            return true;
        }
        if (Capture.held(player) || Hiding.isHidden(player)
                || Downed.isDowned(player) || Traps.caught(player)) {
            return true;
        }
        // Any result other than the one compared counts as busy.
        if (SecurityPost.blockWatching(player) != class_1269.field_5811) {
            return true;
        }
        ManiacBrain brain = ManiacManager.brain();
        // Being the brain's chase or attack target blocks torments.
        return brain != null && brain.target() == player
                && (brain.state() == ManiacBrain.State.CHASE
                || brain.state() == ManiacBrain.State.ATTACK);
    }

    /** Weighted pick with per-kind rests; the FALL is the rare dramatic one. */
    private static Kind pick(class_3222 player, float nerve, long now) {
        UUID id = player.method_5667();
        long[] lastStarts = lastOf.computeIfAbsent(id, key -> new long[Kind.values().length]);
        class_1632 mob = ManiacManager.active();
        // Counts doctors online across the whole server.
        int doctors = 0;
        for (class_3222 other : player.method_51469().method_8503().method_3760().method_14571()) {
            if (ManiacManager.isDoctor(other)) {
                doctors++;
            }
        }
        List<Kind> pool = new ArrayList<>();
        List<Float> weights = new ArrayList<>();
        float total = 0F;
        for (Kind option : Kind.values()) {
            // Together with the rests below, this can empty the pool, and `pick` then returns
            // null.
            if (option == last.get(id)) {
                continue; // no two of a kind back to back
            }
            // Rest is measured from when the kind last started.
            if (lastStarts[option.ordinal()] != 0 && now - lastStarts[option.ordinal()] < option.rest) {
                continue;
            }
            float w = option.weight;
            if (option == Kind.HALLUC && !ManiacSounds.modded(player)) {
                continue; // only for modded clients
            }
            if (option == Kind.FALL) {
                // FALL is skipped while the mob is within 10 blocks.
                if (mob != null && !mob.method_31481() && mob.method_5739(player) < 10F) {
                    continue; // don't hand the maniac a gift
                }
                // FALL weight 1.2 becomes 1.92 below 15 sanity; alone at sanity 10 it is 1.2 × 1.6
                // × 0.3 = 0.576.
                if (nerve < 15F) {
                    w *= 1.6F;
                }
                if (doctors < 2) {
                    w *= 0.3F; // rarer when alone
                }
            }
            pool.add(option);
            weights.add(w);
            total += w;
        }
        if (pool.isEmpty()) {
            return null;
        }
        // Roulette draw. With SLOW 3, NAUSEA 3 and BLIND 2.5 (total 8.5) and r = 4: 4 − 3 = 1,
        // then 1 − 3 < 0, so NAUSEA.
        float r = RANDOM.method_43057() * total;
        for (int i = 0; i < pool.size(); i++) {
            r -= weights.get(i);
            if (r <= 0) {
                return pool.get(i);
            }
        }
        // Fallback for float rounding leaving r just above zero.
        return pool.getLast();
    }

    /** Applies the torment; returns its duration in ticks. */
    private static int apply(class_3222 player, Kind kind) {
        // SLOW runs 160–240 ticks at amplifier 1, NAUSEA 240, BLIND 100–160. HALLUC has no server
        // effect and lives only on the client. FALL lasts 900 ticks only if `Downed.down`
        // succeeds.
        int ticks = switch (kind) {
            case SLOW -> effect(player, class_1294.field_5909,
                    160 + RANDOM.method_43048(81), 1);
            case NAUSEA -> effect(player, class_1294.field_5916, 240, 0);
            case BLIND -> effect(player, class_1294.field_5919,
                    100 + RANDOM.method_43048(61), 0);
            case HALLUC -> HALLUC_TICKS;
            case FALL -> Downed.down(player) ? 900 : 0; // 45 s on the floor
        };
        // Nothing was applied, so no rest, `last` or active entry is recorded.
        if (ticks <= 0) {
            return 0;
        }
        // Same tick clock that `tick` compares against.
        long now = player.method_51469().method_8503().method_3780();
        UUID id = player.method_5667();
        last.put(id, kind);
        lastOf.computeIfAbsent(id, key -> new long[Kind.values().length])[kind.ordinal()] = now;
        active.put(id, new Active(kind, now + ticks));
        // Clients with the payload get the kind id and duration; others get a styled text line
        // instead.
        if (ServerPlayNetworking.canSend(player, FxNet.Debuff.TYPE)) {
            ServerPlayNetworking.send(player, new FxNet.Debuff(kind.id, ticks));
        } else {
            player.method_7353(class_2561.method_43470(kind.line).method_27692(class_124.field_1064), true);
        }
        JalvifenManiac.LOGGER.info("[sanity] {} {} for {} s (nerve {})",
                player.method_5820(), kind.name().toLowerCase(),
                ticks / 20, Math.round(Sanity.get(player)));
        return ticks;
    }

    private static int effect(class_3222 player,
                              class_6880<class_1291> effect, int ticks, int amplifier) {
        player.method_6092(new class_1293(effect, ticks, amplifier, false, false, false));
        return ticks;
    }

    private static void end(class_3222 player, Kind kind) {
        switch (kind) {
            // Removes the matching effect or stands the player up; HALLUC has only the client
            // message.
            case SLOW -> player.method_6016(class_1294.field_5909);
            case NAUSEA -> player.method_6016(class_1294.field_5916);
            case BLIND -> player.method_6016(class_1294.field_5919);
            case FALL -> Downed.standUp(player);
            default -> {
            }
        }
        // Zero ticks tells the client to stop the effect.
        if (ServerPlayNetworking.canSend(player, FxNet.Debuff.TYPE)) {
            ServerPlayNetworking.send(player, new FxNet.Debuff(kind.id, 0));
        }
    }

    private static void reset(MinecraftServer server) {
        long now = server.method_3780();
        for (var entry : active.entrySet()) {
            class_3222 player = server.method_3760().method_14602(entry.getKey());
            // Only torments still running are ended; expired ones are just cleared.
            if (player != null && now < entry.getValue().until()) {
                end(player, entry.getValue().kind());
            }
        }
        active.clear();
        next.clear();
        last.clear();
        lastOf.clear();
    }

    // -- command hooks --

    /** Forces one torment; false if the name is unknown or it can't be applied right now. */
    static boolean force(class_3222 player, String what) {
        UUID id = player.method_5667();
        // Ends every kind whether running or not, so a client with the payload gets a zero message
        // for each.
        if (what.equals("clear")) {
            active.remove(id);
            for (Kind k : Kind.values()) {
                end(player, k);
            }
            return true;
        }
        Kind kind;
        try {
            // Command literals are lowercase enum names; an unknown name returns false.
            kind = Kind.valueOf(what.toUpperCase());
        } catch (IllegalArgumentException ex) {
            return false;
        }
        // FALL is refused when already downed, even though `apply` would check `Downed.down`
        // anyway.
        if (kind == Kind.FALL && Downed.isDowned(player)) {
            return false;
        }
        // Skips the threshold, busy, rest and repeat checks, but still records `last`, rests and
        // the active entry.
        return apply(player, kind) > 0;
    }

    static <T extends ArgumentBuilder<class_2168, T>> T
    withCommands(T targets) {
        for (String what : List.of("slow", "nausea", "blind", "halluc", "fall", "clear")) {
            targets.then(class_2170.method_9247(what).executes(ctx -> {
                int n = 0;
                for (class_3222 player : class_2186.method_9312(ctx, "targets")) {
                    if (force(player, what)) {
                        n++;
                    }
                }
                return n;
            }));
        }
        return targets;
    }
}
