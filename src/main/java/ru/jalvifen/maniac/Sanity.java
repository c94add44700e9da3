/*
 * Keeps a 0–100 sanity value for each doctor, keyed by UUID in static maps that only `tick` and
 * the helpers below write, with a missing entry read as full sanity. During an active game, every
 * 10 server ticks `rate` turns light, lamp, hiding, nearby doctors and the active mob into a
 * per-second rate. Losses are scaled by the config, damage since the last sample costs a flat
 * amount, and the clamped result is stored and sent to the client with its trend. `rate` also
 * records a dark flag that `inDark` and `scarePace` read back. When the game stops, all state is
 * dropped once and every player is told sanity is full.
 */
package ru.jalvifen.maniac;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1632;
import net.minecraft.class_1944;
import net.minecraft.class_2338;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3959;
import net.minecraft.server.MinecraftServer;

import ru.jalvifen.maniac.net.PsihNet;

/**
 * Every doctor's sanity rises in light and falls in the dark —
 * slower with a lit lamp — and drops when the doctor sees the monster,
 * is chased by it or gets hurt. Company stops the fall.
 * Everything resets when the game is not running.
 */
public final class Sanity {
    /**
     * Also the value for players with no stored entry; the client receives sanity divided by this,
     * so 0 to 1.
     */
    public static final float MAX = 100F;

    // Server ticks between sanity updates.
    private static final int EVERY = 10;
    // Per-second rates (+ rises, − falls); losses are scaled by the config.
    private static final float DARK = -1.4F;
    private static final float DIM = -0.5F;
    private static final float LAMP_IN_DARK = -0.35F;
    private static final float LIGHT = 0.25F;
    private static final float COMPANY = 0.4F;
    private static final float SEEN = -6F;
    private static final float CHASED = -3F;
    private static final float HIDDEN_NEAR = -2.2F;
    // Flat loss whenever health went down since the last update.
    private static final float HURT = 16F;

    private static final Map<UUID, Float> values = new HashMap<>();
    /**
     * Health at the previous update, used only to notice damage between samples.
     */
    private static final Map<UUID, Float> health = new HashMap<>();
    /**
     * Written as a side effect of `rate`, so it lags by up to one update interval.
     */
    private static final Map<UUID, Boolean> dark = new HashMap<>();
    /**
     * Falling-edge flag, so the reset below runs once when the game stops rather than every tick.
     */
    private static boolean wasActive;

    private Sanity() {
    }

    public static float get(class_3222 player) {
        return values.getOrDefault(player.method_5667(), MAX);
    }

    /** Whether the last update found the player in the dark. */
    static boolean inDark(class_3222 player) {
        return dark.getOrDefault(player.method_5667(), false);
    }

    static void set(class_3222 player, float value) {
        // Clamps to 0..MAX, with no doctor check and no config scaling.
        values.put(player.method_5667(), Math.max(0F, Math.min(MAX, value)));
    }

    /** Instant sanity hit outside the tick. */
    public static void shock(class_3222 player, float amount) {
        if (!ManiacManager.isDoctor(player)) {
            return;
        }
        // Only the lower bound is clamped; amount 10 with loss scale 0.5 removes 5.
        values.put(player.method_5667(), Math.max(0F, get(player) - amount * loss()));
    }

    private static float loss() {
        // A negative scale counts as zero, which turns off every loss, including HURT and `shock`.
        return Math.max(0F, ManiacManager.config().sanityLossScale);
    }

    /**
     * Pace multiplier that shrinks with sanity and further in the dark.
     */
    static float scarePace(class_3222 player) {
        // Sanity 50 gives 0.3 + 0.35 = 0.65, and 0.455 in the dark; the range is 0.3 to 1.
        float pace = 0.3F + 0.7F * get(player) / MAX;
        return inDark(player) ? pace * 0.7F : pace;
    }

    static void tick(MinecraftServer server) {
        boolean active = ManiacManager.gameActive(server);
        if (!active) {
            if (wasActive) {
                values.clear();
                health.clear();
                dark.clear();
                for (class_3222 player : server.method_3760().method_14571()) {
                    send(player, MAX, 0);
                }
            }
            wasActive = false;
            return;
        }
        wasActive = true;
        // Rates are per second, so each update applies half a second's worth: DARK at scale 1 is
        // −0.7 per update.
        if (server.method_3780() % EVERY != 0) {
            return;
        }
        class_1632 mob = ManiacManager.active();
        ManiacBrain brain = ManiacManager.brain();
        for (class_3222 player : server.method_3760().method_14571()) {
            if (!ManiacManager.isDoctor(player)) {
                continue;
            }
            UUID id = player.method_5667();
            float before = get(player);
            float hp = player.method_6032();
            // `put` returns the previous sample; on the first update it is null, so no hurt loss
            // applies.
            Float lastHp = health.put(id, hp);
            float rate = rate(player, mob, brain);
            // Only falls are scaled; gains stay at full rate.
            if (rate < 0) rate *= loss();
            float next = before + rate * EVERY / 20F;
            // The loss is flat however much health went; the 0.01 margin ignores float noise.
            if (lastHp != null && hp < lastHp - 0.01F) {
                next -= HURT * loss();
            }
            next = Math.max(0F, Math.min(MAX, next));
            values.put(id, next);

            // The sign of the change becomes the client's trend byte.
            send(player, next, Float.compare(next, before));
            // 100 is a multiple of EVERY, so this always lands on an update tick.
            if (ManiacManager.config().debug && server.method_3780() % 100 == 0) {
                JalvifenManiac.LOGGER.info("[sanity] {} {} light={} rate={}",
                        player.method_5820(), Math.round(next),
                        player.method_51469().method_8314(class_1944.field_9282, class_2338.method_49638(player.method_33571())),
                        rate);
            }
        }
    }

    private static float rate(class_3222 player, class_1632 mob,
                              ManiacBrain brain) {
        class_3218 world = player.method_51469();
        // Block light at the eye position.
        int light = world.method_8314(class_1944.field_9282, class_2338.method_49638(player.method_33571()));
        boolean lamp = Flashlight.isOn(player);
        boolean hidden = Hiding.isHidden(player);
        // Dark means low block light with no lamp on and not hidden.
        dark.put(player.method_5667(), light <= 4 && !lamp && !hidden);

        float r = 0F;
        if (hidden) {
            r = 0F; // hidden: no change
        } else if (light >= 9) {
            r = LIGHT;
        } else if (light <= 4) {
            r = lamp ? LAMP_IN_DARK : DARK; // unlit: fast fall
        } else {
            r = lamp ? 0F : DIM;
        }

        boolean company = false;
        // Company needs another doctor within 6 blocks with an unblocked ray between their eyes.
        for (class_3222 other : world.method_18456()) {
            if (other != player && ManiacManager.isDoctor(other)
                    && other.method_5739(player) < 6F
                    && clear(player, other.method_33571())) {
                company = true;
            }
        }
        if (company) {
            // A negative rate is floored to zero first, so dark −1.4 becomes +0.4; mob terms below
            // can still push it negative.
            r = Math.max(r, 0F) + COMPANY; // company erases the darkness itself
        }

        // Mob penalties only apply while there is an active mob and a brain.
        if (mob != null && !mob.method_31481() && brain != null) {
            boolean close = player.method_5739(mob) < 10F;
            if (hidden) {
                if (close) {
                    r += HIDDEN_NEAR; // the maniac is close to the hiding spot
                }
            } else if (!mob.method_5767() && player.method_5739(mob) < 20F
                    && looksAt(player, mob.method_33571()) && clear(player, mob.method_33571())) {
                // Seeing needs no hiding, a mob within 20 blocks, this player looking toward it
                // and a clear ray.
                r += SEEN;
            }
            if (brain.state() == ManiacBrain.State.CHASE && brain.target() == player) {
                // Stacks with SEEN: dark, seen and chased give −10.4 per second, −5.2 per update
                // at scale 1.
                r += CHASED;
            }
        }
        return r;
    }

    private static boolean looksAt(class_3222 player, class_243 point) {
        class_243 to = point.method_1020(player.method_33571());
        double len = to.method_1033();
        // Dot product of the look vector and the unit direction must reach 0.6, about 53°
        // off-axis; a zero-length direction returns false.
        return len > 0.001 && player.method_5828(1F).method_1026(to.method_1021(1 / len)) >= 0.6;
    }

    private static boolean clear(class_3222 player, class_243 point) {
        // Ray-casts from the player's eyes to the point with the player passed as the source
        // entity, true only when the result type equals the one constant compared.
        return player.method_51469().method_17742(new class_3959(
                player.method_33571(), point, class_3959.class_3960.field_23142,
                class_3959.class_242.field_1348, player
        )).method_17783() == class_239.class_240.field_1333;
    }

    private static void send(class_3222 player, float value, int trend) {
        // Clients without the payload registered get nothing.
        if (ServerPlayNetworking.canSend(player, PsihNet.SanityState.TYPE)) {
            ServerPlayNetworking.send(player, new PsihNet.SanityState(value / MAX, (byte) trend));
        }
    }
}
