/*
 * Sends scare packets to doctor players during an active round, and each one costs the player some
 * sanity through deliver. tick runs every server tick. It first sends delayed scares whose time
 * has come, then records when the maniac was last chasing. Every 5 ticks it checks for the "just
 * saw him" sting, and every 20 ticks it tries a per-player ambient scare through fire. Most
 * ambient scares go out as a HUSH packet first, with the real scare sent 30 ticks later from the
 * pending list. All timers live in static maps that reset clears.
 */
package ru.jalvifen.maniac;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1632;
import net.minecraft.class_2338;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3959;
import net.minecraft.class_5819;
import net.minecraft.server.MinecraftServer;

import ru.jalvifen.maniac.net.PsihNet;

/**
 * Точечные пугалки для докторов с модом: стингер, когда доктор только что
 * заметил маньяка вблизи, и периодические «просто страшно», пока вокруг тихо.
 *
 * Пакет уходит только тем, кто может его принять; удар по рассудку
 * начисляется при каждой пугалке.
 */
public final class Scares {
    /**
     * Static-only holder; it is never instantiated.
     */
    private Scares() {}

    /**
     * One shared random source for timers, rolls and placement.
     */
    private static final class_5819 RANDOM = class_5819.method_43047();

    /** Ближайшее плановое «просто страшно» — per-player. */
    private static final Map<UUID, Long> next = new HashMap<>();
    /** Когда последний раз жалили (чтобы не было подряд). */
    private static final Map<UUID, Long> lastSting = new HashMap<>();
    /** Видел ли маньяка на прошлом чеке (для фронта «только что увидел»). */
    private static final Map<UUID, Boolean> sawHim = new HashMap<>();
    /** Отложенные пугалки (срабатывают через 30 тиков после вступительного пакета). */
    private static final List<Pending> pending = new ArrayList<>();
    /**
     * -1 means no round is tracked; tick sets it to the first active tick, and the first ambient
     * scare is timed from it.
     */
    private static long roundStart = -1;
    /**
     * Starts far in the past, so a new round counts as calm and the after-chase block on stings
     * does not apply.
     */
    private static long lastChase = -10000;

    /**
     * A scare queued for one player, sent once the server tick reaches at.
     */
    private record Pending(class_3222 player, PsihNet.Scare scare, long at) {}

    /**
     * Must run once per tick, because the % 5 and % 20 checks assume that consecutive tick numbers
     * are seen.
     */
    static void tick(MinecraftServer server) {
        long now = server.method_3780();
        if (!ManiacManager.gameActive(server)) {
            // Runs reset only on the first inactive tick, because reset puts roundStart back to
            // -1.
            if (roundStart >= 0) reset();
            return;
        }
        if (roundStart < 0) roundStart = now;

        // Отложенные пугалки.
        for (int i = pending.size() - 1; i >= 0; i--) {
            Pending p = pending.get(i);
            if (now >= p.at()) {
                pending.remove(i);
                // A due entry is dropped without being sent if the player is no longer a doctor or
                // method_14239 is true at that moment.
                if (ManiacManager.isDoctor(p.player()) && !p.player().method_14239()) {
                    deliver(p.player(), p.scare());
                }
            }
        }

        ManiacBrain brain = ManiacManager.brain();
        class_1632 mob = ManiacManager.active();
        // Without a live maniac, due pending scares still go out above, but nothing new is
        // scheduled.
        if (brain == null || mob == null || mob.method_31481()) return;
        ManiacBrain.State state = brain.state();

        if (state == ManiacBrain.State.CHASE || state == ManiacBrain.State.ATTACK || state == ManiacBrain.State.RECOVER) {
            // CHASE, ATTACK and RECOVER all count as chasing for the calm window and the sting
            // block.
            lastChase = now;
        }
        if (now % 5 == 0) checkStings(mob, state, now);

        if (now % 20 != 0) return;
        // No ambient scares in these states; the next entries are kept and fire once the state
        // changes.
        if (state == ManiacBrain.State.DORMANT || state == ManiacBrain.State.CURED || state == ManiacBrain.State.IDLE) return;
        boolean calm = now - lastChase > 400; // 20с от последней погони
        for (class_3222 p : ((class_3218) mob.method_73183()).method_18456()) {
            if (!ManiacManager.isDoctor(p) || !ManiacSounds.modded(p)) continue;
            UUID id = p.method_5667();
            // The first scare for a player falls 2400 to 3599 ticks after roundStart, that is 2 to
            // just under 3 minutes at 20 ticks a second.
            long at = next.computeIfAbsent(id, k -> roundStart + 2400L + RANDOM.method_43048(1200));
            if (now < at) continue;
            // Each blocking condition only postpones the scare by 200 ticks; pendingFor stops a
            // player from having two queued scares at once.
            if (!calm || Hiding.isHidden(p) || p.method_5739(mob) < 22 || pendingFor(p)) {
                next.put(id, now + 200L); // не сейчас — попробуем через 10 секунд
                continue;
            }
            // late allows the apparition branch in fire.
            boolean late = now - roundStart > 4800L || Sanity.get(p) < 35; // 4 минуты
            if (fire(p, mob, late, now)) {
                // After a success the next scare comes 1800 to 3599 ticks later, scaled by
                // Sanity.scarePace; for example, a roll of 600 with a pace of 0.5 gives now +
                // 1200.
                next.put(id, now + (long) ((1800 + RANDOM.method_43048(1800)) * Sanity.scarePace(p)));
            } else {
                next.put(id, now + 200L);
            }
        }
    }

    /** Скример-прыжок от маньяка. */
    static void jump(class_3222 p, class_1632 mob) {
        class_243 eye = mob.method_33571();
        // Placed at the maniac's method_33571 position, the same point checkStings uses.
        deliver(p, new PsihNet.Scare(PsihNet.Scare.JUMP, (float) eye.field_1352, (float) eye.field_1351, (float) eye.field_1350));
        // Writes the shared lastSting, so a manual jump also starts the 1200-tick automatic sting
        // cooldown.
        lastSting.put(p.method_5667(), (long) mob.method_73183().method_8503().method_3780());
    }

    /** Стингер от маньяка. */
    static void sting(class_3222 p, class_1632 mob) {
        class_243 eye = mob.method_33571();
        deliver(p, new PsihNet.Scare(PsihNet.Scare.STING, (float) eye.field_1352, (float) eye.field_1351, (float) eye.field_1350));
        lastSting.put(p.method_5667(), (long) mob.method_73183().method_8503().method_3780());
    }

    /** «Только что увидел его» — автоматически, с кулдауном. */
    private static void checkStings(class_1632 mob, ManiacBrain.State state, long now) {
        // quiet is false in the chase-type states, in VANISHED, and whenever mob.method_5767() is
        // true.
        boolean quiet = state != ManiacBrain.State.CHASE && state != ManiacBrain.State.ATTACK
                && state != ManiacBrain.State.RECOVER && state != ManiacBrain.State.VANISHED
                && !mob.method_5767();
        for (class_3222 p : ((class_3218) mob.method_73183()).method_18456()) {
            if (!ManiacManager.isDoctor(p) || !ManiacSounds.modded(p) || Hiding.isHidden(p)) continue;
            UUID id = p.method_5667();
            // sees needs quiet, method_5739 below 6, a view dot of at least 0.82 toward the
            // maniac's eye, and a clear line to it.
            boolean sees = quiet && p.method_5739(mob) < 6 && looksAt(p, mob.method_33571(), 0.82) && clear(p, mob.method_33571());
            boolean before = sawHim.getOrDefault(id, false);
            // Stored even when false, so the edge arms again once the player stops seeing him.
            sawHim.put(id, sees);
            if (!sees || before) continue; // только на фронте «увидел»
            // 1200 ticks is 60 seconds; the -10000 default means the first sting is never blocked.
            if (now - lastSting.getOrDefault(id, -10000L) < 1200L) continue; // минута между укусами
            // 200 ticks, or 10 seconds, after the last chasing tick.
            if (now - lastChase < 200) continue; // не сразу после погони
            lastSting.put(id, now);
            class_243 eye = mob.method_33571();
            deliver(p, new PsihNet.Scare(PsihNet.Scare.STING, (float) eye.field_1352, (float) eye.field_1351, (float) eye.field_1350));
        }
    }

    /** Выстрелить одну случайную «просто страшно». true если сработала. */
    private static boolean fire(class_3222 p, class_1632 mob, boolean late, long now) {
        // Поздно в раунде иногда — привидение на одной из точек навигации.
        if (late && RANDOM.method_43057() < 0.35F) {
            // If no waypoint qualifies, this falls through to the ordinary roll instead of
            // failing.
            class_243 at = apparitionSpot(p, mob);
            if (at != null) {
                deliver(p, new PsihNet.Scare(PsihNet.Scare.APPARITION, (float) at.field_1352, (float) at.field_1351, (float) at.field_1350));
                return true;
            }
        }

        class_243 look = horizontal(p.method_5828(1.0F)); // куда смотрит
        // look turned 90 degrees in the horizontal plane, with (x, z) becoming (-z, x).
        class_243 side = new class_243(-look.field_1350, 0, look.field_1352);
        // Bands: below 0.30 STEPS, below 0.52 RATTLE, below 0.66 WHISPER, below 0.80 ABOVE when
        // method_23318 < 4, below 0.90 FLICKER, otherwise SLAM; if the ABOVE height test fails, a
        // roll of 0.66 to 0.80 becomes FLICKER.
        float roll = RANDOM.method_43057();

        PsihNet.Scare scare;
        if (roll < 0.30F) {
            // Позади игрока, в 6 блоках.
            class_243 at = p.method_73189().method_1020(look.method_1021(6));
            // The height comes from the player's method_23318, not from the offset point.
            scare = new PsihNet.Scare(PsihNet.Scare.STEPS, (float) at.field_1352, (float) p.method_23318(), (float) at.field_1350);
        } else if (roll < 0.52F) {
            // Пустой шкаф рядом трясётся.
            Lockers.Locker locker = emptyLockerNear(p);
            // Returning false makes tick try again in 200 ticks.
            if (locker == null) return false;
            // Lockers.rattle is called at once, while the RATTLE packet waits 30 ticks behind the
            // HUSH packet.
            Lockers.rattle(p.method_51469(), locker);
            class_243 center = class_243.method_24955(locker.pos()).method_1031(0, 1, 0);
            scare = new PsihNet.Scare(PsihNet.Scare.RATTLE, (float) center.field_1352, (float) center.field_1351, (float) center.field_1350);
            pending.add(new Pending(p, scare, now + 30));
            deliver(p, new PsihNet.Scare(PsihNet.Scare.HUSH, 0, 0, 0));
            return true;
        } else if (roll < 0.66F) {
            // Сбоку у плеча, чуть позади.
            class_243 at = p.method_33571().method_1019(side.method_1021(RANDOM.method_43056() ? 1.4 : -1.4))
                    .method_1020(look.method_1021(0.6));
            scare = new PsihNet.Scare(PsihNet.Scare.WHISPER, (float) at.field_1352, (float) at.field_1351, (float) at.field_1350);
        } else if (roll < 0.80F && p.method_23318() < 4) {
            // Сверху и сбоку, если игрок на нижнем уровне.
            class_243 at = p.method_73189().method_1019(side.method_1021(3)).method_1031(0, 5.5, 0);
            scare = new PsihNet.Scare(PsihNet.Scare.ABOVE, (float) at.field_1352, (float) at.field_1351, (float) at.field_1350);
        } else if (roll < 0.90F) {
            // Без позиции.
            scare = new PsihNet.Scare(PsihNet.Scare.FLICKER, 0, 0, 0);
        } else {
            // В случайной стороне, в 14 блоках.
            double angle = RANDOM.method_43058() * Math.PI * 2;
            // A random angle on a circle of radius 14, raised by 1.
            class_243 at = p.method_73189().method_1031(Math.cos(angle) * 14, 1, Math.sin(angle) * 14);
            scare = new PsihNet.Scare(PsihNet.Scare.SLAM, (float) at.field_1352, (float) at.field_1351, (float) at.field_1350);
        }
        // HUSH costs no sanity; the real scare's shock is charged when the pending entry is
        // delivered.
        deliver(p, new PsihNet.Scare(PsihNet.Scare.HUSH, 0, 0, 0));
        pending.add(new Pending(p, scare, now + 30));
        return true;
    }

    /**
     * Keeps waypoints 11 to 24 from the player, within 1.5 in height, at least 18 from the maniac,
     * not already looked at, and with clear lines to a head point 1.7 up and a low point 0.4 up.
     */
    private static class_243 apparitionSpot(class_3222 p, class_1632 mob) {
        NavGrid grid = ManiacManager.grid();
        if (grid == null) return null;
        // The result is discarded; the call does not affect the search.
        p.method_33571();
        class_243 best = null;
        double bestScore = Double.MAX_VALUE;
        for (class_2338 waypoint : grid.waypoints) {
            class_243 c = class_243.method_24955(waypoint);
            double d = c.method_1022(p.method_73189());
            if (d < 11 || d > 24) continue;
            if (Math.abs(c.field_1351 - p.method_23318()) > 1.5) continue; // на уровне игрока
            if (c.method_1022(mob.method_73189()) < 18) continue;          // подальше от маньяка
            class_243 head = c.method_1031(0, 1.7, 0);
            if (looksAt(p, head, 0.9)) continue;           // игрок туда уже смотрит
            if (!clear(p, head) || !clear(p, c.method_1031(0, 0.4, 0))) continue; // в прямой видимости
            // Favours a distance near 16, plus up to 6 of random jitter: d = 20 with jitter 1.5
            // scores 5.5 and beats d = 16 with jitter 5.9.
            double score = Math.abs(d - 16) + RANDOM.method_43058() * 6;
            if (score < bestScore) {
                bestScore = score;
                best = c;
            }
        }
        // null when there is no grid or no waypoint passes.
        return best;
    }

    /**
     * Returns the nearest locker 3 to 12 away whose block is not any hidden player's spot.
     */
    private static Lockers.Locker emptyLockerNear(class_3222 p) {
        Lockers.Locker best = null;
        double bestD = Double.MAX_VALUE;
        for (Lockers.Locker locker : Lockers.ALL) {
            double d = class_243.method_24955(locker.pos()).method_1022(p.method_73189());
            // Candidates that are not closer than the current best are skipped before the
            // hidden-player scan.
            if (d < 3 || d > 12 || d >= bestD) continue;
            boolean taken = false;
            for (class_3222 hidden : Hiding.hiddenPlayers(p.method_51469().method_8503())) {
                Hiding.Spot spot = Hiding.spot(hidden);
                if (spot != null && spot.block().equals(locker.pos())) taken = true;
            }
            if (taken) continue;
            bestD = d;
            best = locker;
        }
        return best;
    }

    /**
     * Takes the dot product of method_5828 with the unit direction from the eye to the point; a
     * point closer than 0.001 to the eye never counts.
     */
    private static boolean looksAt(class_3222 p, class_243 point, double minDot) {
        class_243 to = point.method_1020(p.method_33571());
        double len = to.method_1033();
        return len > 0.001 && p.method_5828(1.0F).method_1026(to.method_1021(1.0 / len)) >= minDot;
    }

    /**
     * True only when the block cast from the player's eye to the point returns the
     * class_240.field_1333 type.
     */
    private static boolean clear(class_3222 p, class_243 point) {
        return p.method_51469().method_17742(new class_3959(p.method_33571(), point,
                class_3959.class_3960.field_23142, class_3959.class_242.field_1348, p))
                .method_17783() == class_239.class_240.field_1333;
    }

    /**
     * Drops the vertical part and normalizes; a near-vertical look (squared length below 1e-4)
     * falls back to (0, 0, 1), so the side and behind offsets stay defined.
     */
    private static class_243 horizontal(class_243 vec) {
        class_243 h = new class_243(vec.field_1352, 0, vec.field_1350);
        return h.method_1027() < 1e-4 ? new class_243(0, 0, 1) : h.method_1029();
    }

    /**
     * Compares player objects by reference, not by UUID.
     */
    private static boolean pendingFor(class_3222 p) {
        for (Pending entry : pending) if (entry.player() == p) return true;
        return false;
    }

    /**
     * Sanity is charged even when the packet cannot be sent, because canSend guards only the send
     * call.
     */
    private static void deliver(class_3222 p, PsihNet.Scare s) {
        if (ServerPlayNetworking.canSend(p, PsihNet.Scare.TYPE)) {
            ServerPlayNetworking.send(p, s);
        }
        // Удар по рассудку в зависимости от вида пугалки.
        float shock = switch (s.kind()) {
            case PsihNet.Scare.JUMP -> 20;
            case PsihNet.Scare.STING, PsihNet.Scare.SNAP -> 10;
            case PsihNet.Scare.APPARITION -> 8;
            case PsihNet.Scare.HUSH -> 0;
            // STEPS, RATTLE, WHISPER, ABOVE, FLICKER, SLAM and any other kind cost 5.
            default -> 5;
        };
        Sanity.shock(p, shock);
    }

    /** Принудительно: jump|sting|apparition|random. */
    static boolean force(class_3222 p, String kind) {
        class_1632 mob = ManiacManager.active();
        long now = p.method_51469().method_8503().method_3780();
        switch (kind) {
            case "jump" -> { // прыжок прямо в лицо
                // 1.2 in front of the eyes along method_5828.
                class_243 eye = p.method_33571().method_1019(p.method_5828(1.0F).method_1021(1.2));
                deliver(p, new PsihNet.Scare(PsihNet.Scare.JUMP, (float) eye.field_1352, (float) eye.field_1351, (float) eye.field_1350));
            }
            case "sting" -> deliver(p, new PsihNet.Scare(PsihNet.Scare.STING, (float) p.method_23317(), (float) p.method_23318(), (float) p.method_23321()));
            case "apparition" -> {
                class_243 at = mob != null ? apparitionSpot(p, mob) : null;
                if (at == null) return false;
                ru.jalvifen.maniac.JalvifenManiac.LOGGER.info("[scare] apparition for {} at {}", p.method_5820(), at);
                deliver(p, new PsihNet.Scare(PsihNet.Scare.APPARITION, (float) at.field_1352, (float) at.field_1351, (float) at.field_1350));
            }
            // Passes late = true so the apparition branch can fire, and returns fire's own result.
            case "random" -> { return mob != null && fire(p, mob, true, now); }
            default -> { return false; }
        }
        return true;
    }

    /**
     * Also called by tick on the first tick after the game stops being active.
     */
    static void reset() {
        next.clear();
        lastSting.clear();
        sawHim.clear();
        pending.clear();
        roundStart = -1;
        lastChase = -10000;
    }
}
