/*
 * Plays the client-side horror audio: tick keeps looping ambience and music beds alive with
 * volumes read live from ClientState, fires heartbeat, sting and distant one-shots, and voices the
 * nearest qualifying entity. Voice and step loudness come from a route cost given by
 * Acoustics.route, which is cached in static fields and refreshed on a tick countdown. FollowSound
 * re-reads that shared route every tick to move and re-level itself. serverVoice and hush let
 * server vocal events replace or pause the local voice through the shared voice and
 * serverLockUntil fields. All state is static and shared between these entry points.
 */
package ru.jalvifen.maniac.client;

import java.util.Set;
import java.util.function.Supplier;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1101;
import net.minecraft.class_1109;
import net.minecraft.class_1113;
import net.minecraft.class_1144;
import net.minecraft.class_1297;
import net.minecraft.class_156;
import net.minecraft.class_1632;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2498;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3414;
import net.minecraft.class_3419;
import net.minecraft.class_3532;
import net.minecraft.class_5819;

import ru.jalvifen.maniac.Acoustics;
import ru.jalvifen.maniac.net.PsihNet;

/**
 * Фоны + голос маньяка.
 *
 * Голос и шаги звучат по СТОИМОСТИ ОБХОДА (Acoustics.route): если путь идёт в обход —
 * звук слышен из видимой точки пути (FollowSound двигает позицию каждый тик), на другом
 * этаже — тише или не слышен, за преградой — приглушён.
 */
@Environment(EnvType.CLIENT)
public final class PsihSounds {

    /**
     * Codes compared with ClientState.maniacState; a value not listed here matches no branch
     * below.
     */
    private static final int DORMANT = 0, PATROL = 1, INVESTIGATE = 2, SEARCH = 3,
            CHASE = 4, ATTACK = 5, STUNNED = 7, RETREAT = 10, STALK = 11, LURK = 12,
            CHECK = 13;
    private static final class_5819 R = class_5819.method_43047();

    /**
     * Looping beds. Each is rebuilt by keep (or the inline check for generator) when null,
     * finished, or not reported playing 3 s after creation. stopAll stops them all and nulls them.
     */
    private static Loop drone, hum, tension, chase, generator;

    /**
     * Heartbeat phase from the previous tick; a drop in phase marks the start of a new beat.
     */
    private static float lastPhase;
    /**
     * Threat from the previous tick, so the spotted sting fires only on the transition into chase.
     */
    private static int lastThreat;
    private static class_243 lastPos;
    /**
     * Horizontal distance walked since the last step sound; reset on each step, and whenever the
     * entity is airborne or its previous position is unknown.
     */
    private static double stride;
    /**
     * Millisecond timestamps on the same clock as now in tick; serverLockUntil blocks new local
     * voice lines until it passes.
     */
    private static long nextHum, nextMutter, nextScrape, nextDistant, nextSting,
            serverLockUntil;

    /**
     * Cached route from the entity to the player; null means none, and gain then falls back to a
     * short linear fade on dist.
     */
    private static Acoustics.Route route;
    private static double dist;
    /**
     * True when the two eye heights differ by more than 3 blocks; gain then penalises indirect
     * routes.
     */
    private static boolean farFloor;
    /**
     * Countdown to the next route refresh; serverVoice zeroes it to force an immediate refresh.
     */
    private static int inTicks;
    /**
     * Packed block keys of the last routed endpoints, used to detect that neither side has moved.
     */
    private static long pathFrom, pathTo;

    /**
     * The current utterance. Hums, mutters and server vocal lines replace it. Scrapes are never
     * stored here, so they never block speech.
     */
    private static PsihSounds.FollowSound voice;

    private PsihSounds() {
    }

    private static class_2960 id(String path) {
        return PsihNet.id(path);
    }

    // =================================================================================
    // фоны
    // =================================================================================

    /** Идёт раунд на сервере с модом — свои звуки вместо ванильных. */
    public static boolean replacesVanilla() {
        // Same condition tick requires before it runs at all.
        return RoundState.onServer && ClientState.inGame > 0f;
    }

    public static void tick(class_310 client) {
        // Without a world, player or active round, every loop is stopped. lastPos is cleared so
        // the first tick back does not count the jump as stride.
        if (client.field_1687 == null || client.field_1724 == null || !RoundState.onServer
                || ClientState.inGame <= 0f) {
            stopAll(client.method_1483());
            lastPos = null;
            return;
        }
        class_1144 sm = client.method_1483();
        // ванильная музыка молчит, пока играют наши фоны
        client.method_1538().method_4859();

        float fear = ClientState.near;
        float hunt = ClientState.chase;

        // keep runs every tick, but the volume suppliers are read by Loop on its own ticks, so
        // levels track ClientState live. Example: inGame 1, chase 1 gives the drone 0.3 times the
        // ambience factor.
        drone = keep(sm, drone, "ambient.drone", class_3419.field_15256,
                () -> ClientState.inGame * (0.55f - 0.25f * ClientState.chase) * Scares.ambience());
        hum = keep(sm, hum, "ambient.lamp_hum", class_3419.field_15256,
                () -> ClientState.inGame * 0.16f * (1f - ClientState.chase) * (1f - ClientState.dark)
                        * Scares.ambience());

        // Гул пульта: молчит, если пульт обесточен или раунд тёмный; громче с каждым
        // поднятым тумблером.
        if (ClientState.hasPanel) {
            // Same restart rule as keep, written inline because the generator hum also needs a
            // position.
            if (generator == null || generator.method_4793()
                    || !sm.method_4877(generator) && class_156.method_658() - generator.created >= 3_000) {
                // Silent when the panel is dead or the round is dark. Otherwise, with 2 switches
                // up: 0.25 + 0.65*2/4 = 0.575.
                generator = new Loop(id("panel.hum"), class_3419.field_15245, () -> ClientState.inGame *
                        (ClientState.panelDead || RoundState.darkRound() ? 0f
                                : 0.25f + 0.65f * ClientState.switchesUp() / 4f));
                // Placed before being queued, so the first frame already plays at the panel.
                generator.place(ClientState.panelX, ClientState.panelY, ClientState.panelZ);
                sm.method_4873(generator);
            }
            // гул следует за пультом
            generator.place(ClientState.panelX, ClientState.panelY, ClientState.panelZ);
        }

        // Tension follows near minus chase, so it fades out as the chase music takes over.
        tension = keep(sm, tension, "music.tension", class_3419.field_15256,
                () -> ClientState.inGame * Math.max(0f, ClientState.near - ClientState.chase) * 0.8f
                        * Scares.ambience());
        chase = keep(sm, chase, "music.chase", class_3419.field_15251,
                () -> ClientState.inGame * ClientState.chase * 0.65f);

        long now = class_156.method_658();
        // The beat rate follows whichever is larger, nearness or chase.
        heartbeat(sm, now, Math.max(fear, hunt));

        // Fires only on the tick threat becomes chase, not right after a scare sting, and at most
        // once per 20 s.
        if (ClientState.threat == ClientState.THREAT_CHASE && lastThreat != ClientState.THREAT_CHASE
                && !Scares.recentSting() && now >= nextSting) {
            plain(sm, "maniac.spotted", class_3419.field_15251, 1f, 1f);
            nextSting = now + 20_000;
        }
        lastThreat = ClientState.threat;

        // The nearest live, non-ghost entity of that type within 72 blocks, or null.
        class_1632 m = findManiac(client);
        if (m != null) maniacVoice(sm, m, client, now);
        else {
            // Clearing these keeps step and gain from using stale data when the entity reappears.
            lastPos = null;
            route = null;
        }

        distant(sm, client.field_1724.method_73189(), now, hunt);
    }

    private static void heartbeat(class_1144 sm, long now, float fear) {
        // Beats per minute scale linearly with fear from 60 to 150; fear 0.5 gives 105.
        float bpm = class_3532.method_16439(fear, 60f, 150f);
        // Fraction of the current beat. At 60 bpm it cycles once per 1000 ms.
        float phase = (now / 60000f * bpm) % 1f;
        // The phase wraps from near 1 to near 0 once per beat. Below fear 0.08 the beat is silent,
        // but the phase is still tracked.
        if (phase < lastPhase && fear > 0.08f)
            plain(sm, "heartbeat", class_3419.field_15251, 0.25f + 0.75f * fear, 1f);
        lastPhase = phase;
    }

    // =================================================================================
    // голос и шаги
    // =================================================================================

    private static void maniacVoice(class_1144 sm, class_1632 m, class_310 client, long now) {
        // When method_5767 holds, the voice is cut and stride tracking reset; FollowSound stops
        // itself on the same check.
        if (m.method_5767()) {
            lastPos = null;
            silence(sm);
            return;
        }
        // Refreshed first, so the step and gain calls below use this tick's route.
        refreshRoute(client, m);

        int s = ClientState.maniacState;
        boolean running = s == CHASE || s == ATTACK;
        class_243 pos = m.method_73189();
        // Steps come every 1.7 blocks when running and 1.25 otherwise. Walking 0.3 blocks per tick
        // gives a step about every 5 ticks.
        if (lastPos != null && m.method_24828()) {
            stride += Math.hypot(pos.field_1352 - lastPos.field_1352, pos.field_1350 - lastPos.field_1350);
            double span = running ? 1.7 : 1.25;
            if (stride >= span) {
                stride = 0;
                step(sm, m, s, running);
            }
        } else stride = 0;
        lastPos = pos;

        // Stunned cuts the voice, unless it is already the server's stunned line, which plays
        // through.
        if (s == STUNNED && !(voice != null && voice.method_4775().equals(id("maniac.stunned"))))
            silence(sm); // оглушён — голос смолкает

        // Редкие звуки присутствия — только когда он близко по пути и не говорит сам.
        boolean singing = speaking(sm) || now < serverLockUntil;
        // With no route the cost is infinite, so none of the cost gates below can pass.
        double cost = route == null ? Double.MAX_VALUE : route.cost();

        // Hum needs a close route (cost under 22). It schedules the next hum at least 18 s away
        // and pushes mutter back 12 s, so the two never stack.
        if (!singing && now >= nextHum
                && (s == PATROL || s == SEARCH || s == INVESTIGATE || s == STALK || s == LURK || s == CHECK)
                && cost < 22) {
            voice = new FollowSound(id("maniac.hum"), m, 0.75f, 0.95f + R.method_43057() * 0.08f, 5);
            sm.method_4873(voice);
            nextHum = now + 18_000 + R.method_43048(10_000);
            nextMutter = Math.max(nextMutter, now + 12_000);
            singing = true;
        }

        // Setting singing above makes a hum and a mutter mutually exclusive within one tick.
        if (!singing && now >= nextMutter
                && (s == PATROL || s == SEARCH || s == INVESTIGATE)
                && cost < 30) {
            voice = new FollowSound(id("maniac.mutter"), m, 0.8f, 0.92f + R.method_43057() * 0.12f, 7);
            sm.method_4873(voice);
            nextMutter = now + 14_000 + R.method_43048(12_000);
            nextHum = Math.max(nextHum, now + 8_000);
        }

        // Scrape ignores speaking. It needs stride above 0.2, meaning the entity moved since its
        // last step.
        if (now >= nextScrape && s == PATROL && cost < 40 && stride > 0.2) {
            sm.method_4873(new FollowSound(id("maniac.scrape"), m, 0.55f, 0.85f + R.method_43057() * 0.2f, 8));
            nextScrape = now + 20_000 + R.method_43048(25_000);
        }
    }

    /**
     * Шаг: основной звук — по пути; вблизи и напрямую — ещё звук блока под ногами,
     * чуть дальше — звон ключей.
     */
    private static void step(class_1144 sm, class_1632 m, int s, boolean running) {
        // Base volume is 1 when running, 0.5 for careful states and 0.8 otherwise.
        boolean careful = s == STALK || s == RETREAT || s == CHECK;
        float base = running ? 1f : careful ? 0.5f : 0.8f;
        float pitch = (running ? 1.05f : 0.92f) + R.method_43057() * 0.1f;

        // With no route, steps are audible only within 7 blocks. At dist 3.5 while walking:
        // 0.8*0.14*0.5 = 0.056.
        if (route == null) {
            if (dist < 7) playFlatAt(sm, "maniac.step", m.method_73189(), base * 0.14f * (float) (1 - dist / 7), pitch * 0.6f);
            return;
        }
        // Reach 6: an open route of cost 6 gives gain 0.5.
        float g = gain(6);
        if (g < 0.02f) return;
        // On an indirect route the step sounds from the route's apparent point, not from the
        // entity.
        class_243 where = where(m, 0.1);

        playFlatAt(sm, "maniac.step", where, base * g, route.muffled() ? pitch * 0.85f : pitch);

        // The block's own step sound is added only when close and on a direct route, using the
        // block state at method_23312.
        if (route.cost() < 7 && route.direct()) {
            class_2498 ss = m.method_73183().method_8320(m.method_23312()).method_26231();
            sm.method_4873(new class_1109(ss.method_10594().comp_3319(),
                    class_3419.field_15251, ss.method_10597() * 0.45f * g, ss.method_10599() * 0.85f,
                    R, false, 0, class_1113.class_1114.field_5478, where.field_1352, where.field_1351, where.field_1350, false));
        }
        // Keys jingle under cost 11, placed 0.9 above the step point.
        if (route.cost() < 11) {
            playFlatAt(sm, "maniac.keys", where.method_1031(0, 0.9, 0), 0.4f * base * g, 0.95f + R.method_43057() * 0.1f);
        }
    }

    /** Маршрут — по таймеру; если оба стоят в тех же блоках, старый служит до четырёх раз. */
    private static void refreshRoute(class_310 client, class_1632 m) {
        // Runs only when the countdown expires: every 6 ticks within 24 blocks, else every 12.
        if (--inTicks > 0) return;
        class_243 from = m.method_33571();
        class_243 to = client.field_1724.method_33571();
        // dist and farFloor update on every refresh, even when the route itself is reused.
        dist = from.method_1022(to);
        farFloor = Math.abs(from.field_1351 - to.field_1351) > 3;
        // Далёкие маршруты пересчитываются реже.
        inTicks = dist < 24 ? 6 : 12;

        long fromKey = class_2338.method_49638(from).method_10063();
        long toKey = class_2338.method_49638(to).method_10063();
        // pathReuse is incremented before the test and hits 4 on the fourth consecutive match. The
        // cached route therefore serves four refreshes in all before it is recomputed.
        if (fromKey == pathFrom && toKey == pathTo && ++pathReuse < 4) return;
        pathFrom = fromKey;
        pathTo = toKey;
        pathReuse = 0;

        // Beyond 44 blocks there is no route. Under 2.5 a route is built from dist and the
        // entity's eye position without searching. Otherwise Acoustics.route searches with the 48
        // and 8000 arguments.
        if (dist > 44) route = null;
        else if (dist < 2.5) route = new Acoustics.Route((int) Math.ceil(dist), from, false, true);
        else route = Acoustics.route(client.field_1687, from, to, 48, 8000);
    }

    private static int pathReuse;

    /**
     * Громкость по стоимости пути: reach — радиус слышимости звука. На другом этаже путь
     * в обход дороже, за преградой звук глуше.
     */
    private static float gain(double reach) {
        // Fallback with no route: 0.08 fading linearly to zero at 7 blocks.
        if (route == null) return dist < 7 ? 0.08f * (float) (1 - dist / 7) : 0f;
        double cost = route.cost();
        // On another floor, an indirect route costs 1.8 times more and is cut at four times reach.
        // With reach 6 and cost 15: 27 > 24, so silent.
        if (farFloor && !route.direct()) {
            cost *= 1.8;
            if (cost > reach * 4) return 0f;
        }
        if (cost > reach * 6) return 0f;
        // Smooth falloff: cost equal to reach gives 0.5; twice reach gives 1/(1+2^1.6) ≈ 0.25.
        // Muffled routes then get 0.55 of that.
        float falloff = (float) (1.0 / (1.0 + Math.pow(cost / reach, 1.6)));
        return route.muffled() ? falloff * 0.55f : falloff;
    }

    private static class_243 where(class_1297 m, double yOffset) {
        // An indirect route returns its apparent point and ignores yOffset.
        return route != null && !route.direct() ? route.apparent() : m.method_73189().method_1031(0, yOffset, 0);
    }

    private static void distant(class_1144 sm, class_243 player, long now, float hunt) {
        // After a reset, the first distant sound waits 15 s.
        if (nextDistant == 0) nextDistant = now + 15_000;
        if (now < nextDistant) return;
        // The next slot is scheduled even when the chase check below skips this one.
        nextDistant = now + 25_000 + R.method_43048(45_000);
        if (hunt > 0.2f) return; // в погоне далёкие звуки не нужны

        // A random point 22 to 40 blocks out horizontally around the player, with a small vertical
        // offset.
        double ang = R.method_43058() * Math.PI * 2;
        double d = 22 + R.method_43058() * 18;
        class_243 at = player.method_1031(Math.cos(ang) * d, R.method_43048(7) - 3, Math.sin(ang) * d);
        // Unlike playFlatAt, playAt does not clamp the volume, so the 1.4 is passed through, and
        // it uses the field_5476 mode.
        playAt(sm, "ambient.distant", at, 1.4f, 0.85f + R.method_43057() * 0.25f);
    }

    private static class_1632 findManiac(class_310 client) {
        class_1632 best = null;
        // Squared distance, so the cut-off is 72 blocks.
        double bestD = 72 * 72;
        for (class_1297 e : client.field_1687.method_18112()) {
            if (e instanceof class_1632 v && v.method_5805() && !Scares.isGhost(v)) {
                double d = v.method_5858(client.field_1724);
                if (d < bestD) {
                    bestD = d;
                    best = v;
                }
            }
        }
        return best;
    }

    // =================================================================================
    // звуки сервера
    // =================================================================================

    private static final Set<String> VOCAL = Set.of(
            "maniac.roar", "maniac.mutter", "maniac.sniff", "maniac.stunned", "maniac.breath");

    /**
     * Голос маньяка с сервера? Играем его СВОИМ (по пути, с дверью и стеной) и возвращаем
     * true. Остальные звуки не трогаем — false.
     */
    public static boolean serverVoice(String path, class_243 at, float volume, float pitch) {
        class_310 client = class_310.method_1551();
        // A false return leaves the sound to the caller: non-vocal path, no world or player, or no
        // tracked entity within 4 blocks of at.
        if (!VOCAL.contains(path) || client.field_1687 == null || client.field_1724 == null) return false;
        class_1632 m = findManiac(client);
        if (m == null || m.method_73189().method_1022(at) > 4) return false;

        class_1144 sm = client.method_1483();
        long now = class_156.method_658();
        boolean loud = path.equals("maniac.roar") || path.equals("maniac.stunned");
        // roar and stunned always interrupt. Other lines play only when nothing is speaking and no
        // lock is active, but they are still swallowed by the true return.
        if (loud || !(speaking(sm) || now < serverLockUntil)) {
            silence(sm);
            inTicks = 0; // маршрут нужен сразу
            refreshRoute(client, m);
            // Volume is capped at 1, but reach keeps growing with it: volume 2 gives reach 14.
            voice = new FollowSound(id(path), m, Math.min(1f, volume), pitch, 7f * Math.max(1f, volume));
            sm.method_4873(voice);
            // Local hum and mutter wait at least 9 s after a server line.
            nextHum = Math.max(nextHum, now + 9_000);
            nextMutter = Math.max(nextMutter, now + 9_000);
        }
        return true;
    }

    /** Сервер говорит сам: свой голос глушим и не начинаем новый ms миллисекунд. */
    public static void hush(long ms) {
        // The lock can only be extended, never shortened, by a later call.
        serverLockUntil = Math.max(serverLockUntil, class_156.method_658() + ms);
        silence(class_310.method_1551().method_1483());
    }

    private static boolean speaking(class_1144 sm) {
        if (voice == null) return false;
        // A fresh sound counts as speaking for 400 ms even before it is reported playing. After
        // that, a finished or non-playing voice is dropped.
        if (voice.method_4793() || !sm.method_4877(voice) && class_156.method_658() - voice.created >= 400)
            voice = null;
        return voice != null;
    }

    private static void plain(class_1144 sm, String path, class_3419 src, float vol, float pitch) {
        // Placed at 0,0,0 with the trailing true flag, unlike playAt and playFlatAt.
        sm.method_4873(new class_1109(id(path), src, vol, pitch, R, false, 0,
                class_1113.class_1114.field_5478, 0, 0, 0, true));
    }

    private static void playAt(class_1144 sm, String path, class_243 at, float vol, float pitch) {
        sm.method_4873(new class_1109(id(path), class_3419.field_15251, vol, pitch, R,
                false, 0, class_1113.class_1114.field_5476, at.field_1352, at.field_1351, at.field_1350, false));
    }

    private static void playFlatAt(class_1144 sm, String path, class_243 at, float vol, float pitch) {
        sm.method_4873(new class_1109(id(path), class_3419.field_15251, Math.min(1f, vol), pitch, R,
                false, 0, class_1113.class_1114.field_5478, at.field_1352, at.field_1351, at.field_1350, false));
    }

    private static Loop keep(class_1144 sm, Loop l, String path, class_3419 src, Supplier<Float> level) {
        if (l == null || l.method_4793()
                || !sm.method_4877(l) && class_156.method_658() - l.created >= 3_000) {
            l = new Loop(id(path), src, level);
            sm.method_4873(l);
        }
        return l;
    }

    private static void silence(class_1144 sm) {
        if (voice != null) sm.method_4870(voice);
        voice = null;
    }

    /**
     * Also resets lastThreat, so the sting can fire again, and nextDistant, which restarts the 15
     * s delay.
     */
    private static void stopAll(class_1144 sm) {
        silence(sm);
        for (Loop l : new Loop[]{drone, hum, tension, chase, generator})
            if (l != null) sm.method_4870(l);
        generator = chase = tension = hum = drone = null;
        lastThreat = 0;
        nextDistant = 0;
        route = null;
    }

    /** Фоновая петля: громкость плавно тянется к заданной. */
    @Environment(EnvType.CLIENT)
    private static final class Loop extends class_1101 {
        /**
         * Read every tick; the volume is stepped toward it by 0.03 and floored at 0.001.
         */
        private final Supplier<Float> target;
        private final long created = class_156.method_658();

        Loop(class_2960 sound, class_3419 source, Supplier<Float> target) {
            super(class_3414.method_47908(sound), source, R);
            this.target = target;
            this.field_5446 = true;
            this.field_18936 = true;
            this.field_5440 = class_1113.class_1114.field_5478;
            // Starts at the target level rather than ramping up from zero.
            this.field_5442 = Math.max(0.001f, target.get());
        }

        /**
         * Switches the loop to the field_5476 mode with absolute coordinates; only generator is
         * placed.
         */
        void place(double x, double y, double z) {
            this.field_18936 = false;
            this.field_5440 = class_1113.class_1114.field_5476;
            this.field_5439 = x;
            this.field_5450 = y;
            this.field_5449 = z;
        }

        @Override
        public boolean method_4785() {
            return true;
        }

        @Override
        public void method_16896() {
            this.field_5442 = class_3532.method_15348(this.field_5442, Math.max(0.001f, target.get()), 0.03f);
        }
    }

    /**
     * Звук, идущий за сущностью: позиция и громкость каждый тик берутся из текущего
     * маршрута.
     */
    @Environment(EnvType.CLIENT)
    private static final class FollowSound extends class_1101 {
        private final class_1297 entity;
        private final float base;
        private final double reach;
        /**
         * Package-visible so speaking can apply its 400 ms grace period.
         */
        final long created = class_156.method_658();

        FollowSound(class_2960 sound, class_1297 entity, float volume, float pitch, double reach) {
            super(class_3414.method_47908(sound), class_3419.field_15251, R);
            this.entity = entity;
            this.base = volume;
            this.reach = reach;
            this.field_5441 = pitch;
            this.field_5440 = class_1113.class_1114.field_5478;
            // Run once here so the first frame already has the route position and gain.
            follow();
        }

        private void follow() {
            // The height offset is method_5751; on an indirect route, where ignores it.
            class_243 at = where(entity, entity.method_5751());
            this.field_5439 = at.field_1352;
            this.field_5450 = at.field_1351;
            this.field_5449 = at.field_1350;
            this.field_5442 = Math.max(0.001f, base * gain(reach));
        }

        @Override
        public boolean method_4785() {
            return true;
        }

        @Override
        public void method_16896() {
            // Stops for good once the entity is removed or method_5767 holds; otherwise it
            // re-positions every tick.
            if (entity.method_31481() || entity.method_5767()) method_24876();
            else follow();
        }
    }

}
