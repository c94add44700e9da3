package ru.jalvifen.maniac;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;

/**
 * Шум докторов — шаги, приземления, резкие звуки и голос, которые слышит Гончая.
 */
public final class PlayerNoise {
    private PlayerNoise() {}

    /** Итоговый уровень шума: максимум из тела и голоса. */
    private static final Map<UUID, Float> level = new HashMap<>();
    /** Шум тела: шаги и резкие звуки. */
    private static final Map<UUID, Float> body = new HashMap<>();
    /** Сглаженный уровень голоса. */
    private static final Map<UUID, Float> voiced = new HashMap<>();
    /**
     * This holds a one-off loud sound. bump raises it, and tick lowers it by 0.05 per tick.
     */
    private static final Map<UUID, Float> burst = new HashMap<>();
    private static final Map<UUID, net.minecraft.class_243> lastPos = new HashMap<>();
    private static final Map<UUID, Double> speed = new HashMap<>();
    /**
     * Ticks spent off the ground tell a landing apart from a step.
     */
    private static final Map<UUID, Integer> airTicks = new HashMap<>();

    /** uuid → [уровень (биты float), время в мс]. Значение старше {@link #VOICE_HOLD_MS} считается тишиной. */
    private static final Map<UUID, long[]> voice = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * onVoice writes and tick reads. Each update stores a new array, so level and time are always
     * read as a pair.
     */
    private static final long VOICE_HOLD_MS = 250;

    public static float level(net.minecraft.class_3222 p) { return level.getOrDefault(p.method_5667(), 0f); }

    public static double voiceRadius(net.minecraft.class_3222 p) {
        // The radius is the level times noiseMaxRange. For example, 0.5 with a range of 24 gives
        // 12 blocks.
        return voiced.getOrDefault(p.method_5667(), 0f) * ManiacManager.config().noiseMaxRange;
    }

    public static double bodyRadius(net.minecraft.class_3222 p) {
        return body.getOrDefault(p.method_5667(), 0f) * ManiacManager.config().noiseMaxRange;
    }

    public static double speed(net.minecraft.class_3222 p) { return speed.getOrDefault(p.method_5667(), 0.0); }

    /** Разовый громкий звук; из накопленного и нового берётся больший. */
    public static void bump(net.minecraft.class_3222 p, float loudness) {
        burst.merge(p.method_5667(), loudness, Math::max);
    }

    /** Приём уровня голоса; сглаживается с коэффициентом 0.3. */
    public static void onVoice(UUID player, float loudness) {
        long now = System.currentTimeMillis();
        long[] prev = voice.get(player);
        // A sample arriving more than 250 ms after the previous one starts from zero.
        float was = (prev != null && now - prev[1] <= VOICE_HOLD_MS) ? Float.intBitsToFloat((int) prev[0]) : 0f;
        // For example, was 0.5 and loudness 1.0 give 0.65, while a first sample of 1.0 gives only
        // 0.3.
        float smooth = was + (loudness - was) * 0.3f;
        voice.put(player, new long[]{Float.floatToIntBits(smooth), now});
    }

    /** Текущий уровень голоса {@code player}; 0, если данных нет или они устарели. */
    static float voiceLevel(UUID player) {
        long[] v = voice.get(player);
        if (v == null || System.currentTimeMillis() - v[1] > VOICE_HOLD_MS) return 0f;
        return Float.intBitsToFloat((int) v[0]);
    }

    /** Уровень растёт сразу, а спадает не быстрее чем на 0.035 за тик. */
    private static float settle(Map<UUID, Float> map, UUID id, float raw) {
        float cur = map.getOrDefault(id, 0f);
        // Falling from 1.0 to 0 takes about 29 ticks.
        float next = raw >= cur ? raw : Math.max(raw, cur - 0.035f);
        map.put(id, next);
        return next;
    }

    static void tick(MinecraftServer server) {
        boolean active = ManiacManager.gameActive(server);
        ManiacConfig cfg = ManiacManager.config();

        for (net.minecraft.class_3222 p : server.method_3760().method_14571()) {
            UUID id = p.method_5667();
            net.minecraft.class_243 pos = p.method_73189();
            net.minecraft.class_243 prev = lastPos.put(id, pos);
            // Only horizontal distance counts, so a vertical jump or fall is not movement. A
            // player's first tick gives 0.
            double moved = prev == null ? 0
                : Math.hypot(pos.field_1352 - prev.field_1352, pos.field_1350 - prev.field_1350);
            speed.put(id, moved);

            // Шумят только доктора в активной игре, не наблюдатели.
            if (!active || !ManiacManager.isDoctor(p) || p.method_7325()) {
                // lastPos, speed and airTicks are kept, so they stay current for everyone.
                level.remove(id); body.remove(id); voiced.remove(id); burst.remove(id);
                continue;
            }

            // Шаги: только на земле, при движении и не в укрытии.
            float steps = 0;
            boolean hidden = Hiding.isHidden(p);
            if (!hidden && p.method_24828() && moved > 0.03) {
                steps = p.method_5624() ? cfg.noiseSprint
                      : p.method_5715() ? cfg.noiseSneak : cfg.noiseWalk;
            }

            // Приземление после 6 и более тиков в воздухе.
            int air = p.method_24828() ? 0 : airTicks.getOrDefault(id, 0) + 1;
            // The previous tick's airTicks is read before being overwritten, so only the first
            // tick back on the ground counts as a landing.
            if (p.method_24828() && airTicks.getOrDefault(id, 0) >= 6 && !hidden)
                bump(p, cfg.noiseLanding);
            airTicks.put(id, air);

            // Резкий звук затухает на 0.05 за тик.
            float b = burst.getOrDefault(id, 0f);
            burst.put(id, Math.max(0, b - 0.05f));

            // В укрытии голос приглушён.
            float v = voiceLevel(id) * (hidden ? 0.6f : 1f);
            // b is taken before this tick's decay, so a bump counts at full strength: 1.0 fades
            // over 20 ticks.
            float bo = settle(body, id, Math.max(steps, b));
            float vo = settle(voiced, id, v);
            level.put(id, Math.max(bo, vo));
        }
        // Entries for players who have left are dropped.
        level.keySet().removeIf(key -> server.method_3760().method_14602(key) == null);
        body.keySet().removeIf(key -> server.method_3760().method_14602(key) == null);
        voiced.keySet().removeIf(key -> server.method_3760().method_14602(key) == null);
        lastPos.keySet().removeIf(key -> server.method_3760().method_14602(key) == null);
    }
}
