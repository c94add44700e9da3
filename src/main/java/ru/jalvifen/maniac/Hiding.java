/*
 * Tracks which players are hiding in a locker, bed or desk, and handles getting in and out. onUse
 * runs for each right-click on a block. It turns away clicks that don't qualify, builds up a hold
 * from repeated clicks, may jam a locker door, and then calls enter. tick must run once per server
 * tick. It plays the delayed door slams, sends out the hiding list, and forces or allows exits. It
 * also pins hidden players in place. All state lives in static maps keyed by player UUID, which
 * onUse, tick and exit share; enter and exit also report to HidingStats.
 */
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
import net.minecraft.class_1269;
import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1657;
import net.minecraft.class_1922;
import net.minecraft.class_1937;
import net.minecraft.class_2244;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2680;
import net.minecraft.class_2769;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3965;
import net.minecraft.class_5819;
import net.minecraft.server.MinecraftServer;

import ru.jalvifen.maniac.net.PsihNet;

/**
 * Прятки доктора: шкафчики, кровати и столы. Вход — удержание ПКМ, выход — Shift.
 */
public final class Hiding {

    /**
     * Spot.bed() treats every kind other than this one as bed-like, so desks count as beds there.
     */
    public static final int LOCKER = 0;

    /** Вид укрытия: шкафчик, кровать или стол. */
    public static final int BED = 1;
    /**
     * onUse picks DESK only when isDesk matches; any other non-locker becomes BED.
     */
    public static final int DESK = 2;

    /** Сколько тиков держать ПКМ, чтобы спрятаться; зазор между кликами, при котором удержание не прерывается. */
    public static final int HOLD_TICKS = 20;
    /**
     * A pause longer than this restarts the hold. Clicks at ticks 100 and 108 leave a gap of 8, so
     * a new Hold starts at 108.
     */
    private static final int HOLD_GAP = 7;

    /** Дальность от укрытия, с которой можно спрятаться. */
    public static final double REACH = 2.6;

    /** Пауза перед повторной пряткой после выхода. */
    private static final int ENTER_COOLDOWN = 60;

    /** Короткая пауза после заевшей дверцы. */
    private static final int JAM_COOLDOWN = 12;

    /**
     * block is the shared anchor and pos is where the player stood on entry, which tick pins them
     * to. look reaches clients as a horizontal index, since feeds HidingStats.left, and seen
     * records whether the brain was watching at entry.
     */
    public record Spot(class_2338 block, class_243 pos, int kind, class_2350 look,
                       long since, boolean seen) {
        /** Не шкафчик: кровать или стол. */
        public boolean bed() {
            return kind != LOCKER;
        }
    }

    /**
     * Having an entry here is what makes a player hidden. occupied, hiddenPlayers and broadcast
     * all read this map.
     */
    private static final Map<UUID, Spot> hidden = new HashMap<>();
    /**
     * Holds the absolute server tick before which onUse swallows clicks. Both exit and a jam write
     * it; entries are overwritten but never removed.
     */
    private static final Map<UUID, Long> cooldown = new HashMap<>();

    /** Игрок отпустил Shift после входа в спрятку; следующий присед — выход. */
    private static final Map<UUID, Boolean> sneakReleased = new HashMap<>();

    /**
     * start is the first tick of the current click run and last is the newest click. jammed
     * freezes progress until the run breaks.
     */
    private record Hold(class_2338 block, long start, long last, boolean jammed) {}

    /**
     * Cleared on success, on a wrecked or occupied spot, and every 200 ticks for players who are
     * no longer online.
     */
    private static final Map<UUID, Hold> holds = new HashMap<>();

    /** Бросок на заедание дверцы шкафчика. */
    private static final class_5819 JAM_ROLL = class_5819.method_43047();

    /** Кому дверца только что заела: второй раз подряд не заест. */
    private static final Set<UUID> justJammed = new HashSet<>();

    private Hiding() {}

    /**
     * Matches by registry path suffix, so blocks from any namespace whose path ends this way
     * qualify. Lockers are recognised separately through Lockers.at.
     */
    public static boolean isHidingBlock(class_2680 state) {
        String path = net.minecraft.class_7923.field_41175
                .method_10221(state.method_26204()).method_12832();
        return path.endsWith("_bed") || path.endsWith("_desk_cabinet");
    }
    public static boolean isHidingPlace(class_1922 level, class_2338 pos) {
        return Lockers.at(pos) != null || isHidingBlock(level.method_8320(pos));
    }

    /** Якорь спрятки, он же ключ «кто уже здесь» и ключ журнала статистики. */
    public static class_2338 anchor(class_2338 pos) {
        // Unlike the level-aware overload, this one returns a bed foot unchanged. onUse uses it
        // only for the reach check.
        Lockers.Locker l = Lockers.at(pos);
        return l != null ? l.pos() : pos;
    }

    /**
     * Gives one anchor per place, so both halves of a bed share occupancy, wreck state, holds and
     * stats.
     */
    public static class_2338 anchor(class_1922 level, class_2338 pos) {
        Lockers.Locker l = Lockers.at(pos);
        if (l != null) return l.pos();
        class_2680 state = level.method_8320(pos);
        // ПКМ по изголовью и по изножью — одна и та же кровать:
        // якорем считаем изголовье.
        if (isBed(state)
                && "foot".equalsIgnoreCase(String.valueOf(property(state, "part")))
                && property(state, "facing") instanceof class_2350 head) {
            // Steps from the foot along its facing value. The result is used only if that block is
            // the same block and reports part=head; otherwise the clicked position stays the
            // anchor.
            class_2338 top = pos.method_10093(head);
            class_2680 up = level.method_8320(top);
            if (up.method_27852(state.method_26204())
                    && "head".equalsIgnoreCase(String.valueOf(property(up, "part")))) {
                return top.method_10062();
            }
        }
        return pos.method_10062();
    }

    /**
     * Значение свойства блока по имени свойства, или {@code null}, если такого нет.
     */
    private static Object property(class_2680 state, String name) {
        // Scans the properties in order and returns the value of the first one whose name matches.
        // Blocks without the property give null, which the callers' string and instanceof checks
        // reject.
        for (class_2769<?> p : state.method_28501()) {
            if (p.method_11899().equals(name)) return state.method_11654(p);
        }
        return null;
    }

    /** Спрятка занята кем-то другим. */
    public static boolean occupied(class_2338 anchor, UUID self) {
        // A linear scan over the hidden players. The caller's own entry is skipped, so it never
        // counts as someone else.
        for (Map.Entry<UUID, Spot> e : hidden.entrySet()) {
            if (!e.getKey().equals(self) && e.getValue().block().equals(anchor)) return true;
        }
        return false;
    }

    public static boolean isDesk(class_2680 state) {
        return net.minecraft.class_7923.field_41175
                .method_10221(state.method_26204()).method_12832()
                .endsWith("_desk_cabinet");
    }

    public static Spot spot(class_3222 p) {
        return hidden.get(p.method_5667());
    }

    public static boolean isHidden(class_3222 p) {
        return hidden.containsKey(p.method_5667());
    }

    /** Спрятавшиеся игроки, которые сейчас на сервере. */
    public static List<class_3222> hiddenPlayers(MinecraftServer server) {
        List<class_3222> out = new ArrayList<>();
        // Players who are offline are skipped here; tick drops their entries at its end.
        for (UUID id : hidden.keySet()) {
            class_3222 p = server.method_3760().method_14602(id);
            if (p != null) out.add(p);
        }
        return out;
    }

    public static class_1269 onUse(class_1657 player, class_1937 level, class_3965 hit) {
        if (!(player instanceof class_3222 p) || !(level instanceof class_3218 sl)) {
            return class_1269.field_5811;
        }
        if (p.method_68878()) return class_1269.field_5811;

        class_2338 pos = hit.method_17777();
        Lockers.Locker locker = Lockers.at(pos);
        class_2680 state = level.method_8320(pos);
        boolean bed = isBed(state);
        // Only lockers, blocks with hiding suffixes and beds go further; every other click returns
        // field_5811.
        if (locker == null && !isHidingBlock(state) && !bed) return class_1269.field_5811;

        // Refusals on a bed return field_21466, the same result every handled click gets; refusals
        // on other blocks return field_5811, as non-hiding blocks do.
        class_1269 none = bed ? class_1269.field_21466
                              : class_1269.field_5811;

        if (ManiacManager.config().debug) {
            JalvifenManiac.LOGGER.info(
                    "[hide] use {} by {} doctor={} active={}",
                    net.minecraft.class_7923.field_41175.method_10221(state.method_26204()),
                    p.method_5820(), ManiacManager.isDoctor(p),
                    ManiacManager.gameActive(sl.method_8503()));
        }

        if (!ManiacManager.isDoctor(p) || !ManiacManager.gameActive(sl.method_8503())) {
            return none;
        }
        // A player who is already hidden or caught by a trap just has the click swallowed.
        if (isHidden(p) || Traps.caught(p)) return class_1269.field_21466;

        long now = sl.method_8503().method_3780();
        // After an exit at tick 1000, clicks are refused until tick 1060.
        if (now < cooldown.getOrDefault(p.method_5667(), 0L)) return class_1269.field_21466;
        if (Drawers.stillPulling(p, now)) return class_1269.field_21466;

        // Слишком далеко от укрытия
        if (p.method_73189().method_1022(class_243.method_24955(anchor(pos))) > REACH) {
            // Reach is measured from the single-argument anchor, so on a bed the clicked half
            // counts, not the head.
            return none;
        }

        class_2338 block = anchor(level, pos);

        // Разбитое укрытие больше не прячет.
        if (Wrecks.isWrecked(block)) {
            // Dropping the hold means progress can't carry over once the spot is usable again.
            holds.remove(p.method_5667());
            p.method_7353(class_2561.method_43470("Разбито — здесь больше не спрятаться")
                    .method_27692(class_124.field_1054), true);
            return class_1269.field_21466;
        }

        if (occupied(block, p.method_5667())) {
            holds.remove(p.method_5667());
            p.method_7353(class_2561.method_43470("Здесь уже кто-то прячется")
                    .method_27692(class_124.field_1054), true);
            return class_1269.field_21466;
        }

        // Continuing the hold needs the same anchor and a gap of at most HOLD_GAP. Then start and
        // jammed are kept; otherwise a fresh hold begins at now.
        Hold h = holds.get(p.method_5667());
        h = (h == null || !h.block().equals(block) || now - h.last() > HOLD_GAP)
                ? new Hold(block, now, now, false)
                : new Hold(block, h.start(), now, h.jammed());
        holds.put(p.method_5667(), h);

        // A jammed hold stays stuck until a gap longer than HOLD_GAP or a different block starts a
        // new one.
        if (h.jammed()) return class_1269.field_21466;

        long held = now - h.start();
        // The threshold is 18 ticks. With clicks every 4 ticks from tick 500, the click at 518
        // gives held=18 and goes through.
        if (held < HOLD_TICKS - 2) {
            if (!ManiacSounds.modded(p)) {
                // Клиенту без мода — полоса прогресса над хотбаром.
                int done = (int) Math.min(5, 1 + held * 5 / HOLD_TICKS);
                p.method_7353(class_2561.method_43470(
                                "Прячусь " + "■".repeat(done) + "□".repeat(5 - done))
                        .method_27692(class_124.field_1080), true);
            }
            return class_1269.field_21466;
        }

        // Дверца шкафчика может заесть: шум, и дёргать придётся заново.
        // Два раза подряд не заедает.
        if (locker != null && !justJammed.remove(p.method_5667())
                && JAM_ROLL.method_43048(4) == 0) {
            // Reaching here means no jam flag was set (remove returned false) and the roll came
            // out 0. Setting the flag makes the next completed hold skip the jam, and that skip
            // clears it again.
            justJammed.add(p.method_5667());
            if (ManiacManager.config().debug) {
                JalvifenManiac.LOGGER.info(
                        "[hide] {} jammed at {}", p.method_5820(), block);
            }

            Lockers.rattle(sl, locker);
            ManiacSounds.at(sl, class_243.method_24953(block), null,
                    class_3417.field_14731, 1f, 0.7f + sl.method_8409().method_43057() * 0.2f);
            ManiacManager.addNoise(sl, class_243.method_24953(block), 5);
            PlayerNoise.bump(p, ManiacManager.config().noiseHide);

            holds.put(p.method_5667(), new Hold(block, h.start(), now, true));
            // Clicks during these 12 ticks return at the cooldown check without touching the hold,
            // so last stays at now. The first click after that sees a gap of 12 > 7 and starts a
            // fresh hold.
            cooldown.put(p.method_5667(), now + JAM_COOLDOWN);
            p.method_7353(class_2561.method_43470(
                            "Дверцу заело — отпусти и дёрни ещё раз")
                    .method_27692(class_124.field_1054), true);
            return class_1269.field_21466;
        }

        // The hold is used up before entering, so a later hide starts from zero.
        holds.remove(p.method_5667());

        int kind = locker != null ? LOCKER : isDesk(state) ? DESK : BED;
        // Шкафчик — по его направлению; кровать и стол — сторона блока,
        // ближайшая к игроку.
        class_2350 look = locker != null
                ? locker.facing()
                : class_2350.method_10142(
                p.method_23317() - (pos.method_10263() + 0.5),
                0, p.method_23321() - (pos.method_10260() + 0.5));
        // enter gets the anchor, so a bed entered from its foot is recorded at the head. look,
        // though, is measured from the centre of the clicked block.
        enter(sl, p, block, kind, look, now);
        return class_1269.field_21466;
    }

    public static boolean isBed(class_2680 state) {
        // Кровать — это и ванильный класс кровати, и блок с _bed в имени по реестру.
        if (state.method_26204() instanceof class_2244) return true;
        return net.minecraft.class_7923.field_41175
                .method_10221(state.method_26204()).method_12832().endsWith("_bed");
    }

    /** Войти: спрятать, дать невидимость, звук, шум, подсказка. */
    private static void enter(class_3218 level, class_3222 p, class_2338 block,
                              int kind, class_2350 look, long now) {
        // Видел ли маньяк, как игрок прятался.
        ManiacBrain brain = ManiacManager.brain();
        // The brain can be null; in that case seen is false.
        boolean seen = brain != null && brain.watching(p);
        Spot spot = new Spot(block, p.method_73189(), kind, look, now, seen);
        hidden.put(p.method_5667(), spot);

        HidingStats.entered(block);

        // Starts as false, so Shift held while entering doesn't exit at once. tick must first see
        // the player not sneaking.
        sneakReleased.put(p.method_5667(), false);

        // This effect has no ending of its own; exit removes it.
        p.method_6092(new class_1293(class_1294.field_5905, -1, 0, false, false, false));

        creak(level, spot);

        // Шкафчик шумнее кровати и стола.
        ManiacManager.addNoise(level, class_243.method_24953(block),
                kind == LOCKER ? 6 : 4);
        PlayerNoise.bump(p, ManiacManager.config().noiseHide);

        // Sets spotsChanged, so the next tick sends the full list to everyone.
        sync(p, true, spot);

        // Подсказка для клиента без мода.
        if (!ManiacSounds.modded(p)) {
            p.method_7353(class_2561.method_43470((kind == LOCKER
                                            ? "Вы в шкафчике"
                                            : kind == DESK ? "Вы под столом"
                                            : "Вы под кроватью")
                                            + " — Shift, чтобы выйти")
                    .method_27692(class_124.field_1080), true);
        }
    }

    /**
     * tick passes quietly=true when the game stops, the player stops being doctor, or the third
     * check holds; Shift passes false.
     */
    public static void exit(class_3222 p, boolean quietly) {
        // Removing first makes repeated calls do nothing after the first.
        Spot s = hidden.remove(p.method_5667());
        if (s == null) return;

        // Время, проведённое в укрытии, меняет вес места.
        HidingStats.left(p, s, p.method_51469().method_8503().method_3780());

        p.method_6016(class_1294.field_5905);
        // The player must wait 60 ticks before hiding again.
        cooldown.put(p.method_5667(), (long) p.method_51469().method_8503().method_3780() + ENTER_COOLDOWN);

        if (p.method_51469() instanceof class_3218 level) {
            if (!quietly) {
                creak(level, s);
            } else if (s.kind() == LOCKER && Lockers.at(s.block()) != null) {
                // Тихий выход: только пропустить игрока через дверцу шкафчика, без скрипа.
                Lockers.passThrough(level, Lockers.at(s.block()));
            }
        }

        // The removed Spot still supplies kind, block and look, now sent with isHidden=false.
        sync(p, false, s);
    }

    /**
     * Обыск шкафчика
     */
    public static void searchOpen(class_3218 level, class_2338 block, int holdTicks) {
        // Only lockers react; any other block is ignored.
        Lockers.Locker l = Lockers.at(block);
        if (l != null) Lockers.search(level, l, holdTicks);
    }

    /**
     * Отложенные хлопки закрывающихся дверец: срок, уровень, блок, высота звука.
     */
    private static final List<Object[]> closing = new ArrayList<>();

    /**
     * Set by sync and cleared by tick once the list has been broadcast.
     */
    private static boolean spotsChanged;

    /**
     * Used both on entry and on an exit that isn't quiet.
     */
    private static void creak(class_3218 level, Spot s) {
        if (s.kind() != LOCKER) {
            ManiacSounds.at(level, class_243.method_24953(s.block()), null,
                    class_3417.field_15226, 0.5f, 1.3f);
            return;
        }
        Lockers.Locker l = Lockers.at(s.block());
        if (l != null) Lockers.passThrough(level, l);

        // The same random pitch is stored for the slam, so the open and close sounds match; both
        // are scaled by 1.15.
        float pitch = 0.95f + level.method_8409().method_43057() * 0.1f;
        ManiacSounds.at(level, class_243.method_24953(s.block()), "hide.open",
                class_3417.field_14567, 0.8f, pitch * 1.15f);

        // Дверца захлопывается через 14 тиков после открытия.
        closing.add(new Object[]{
                level.method_8503().method_3780() + 14L,
                level, s.block().method_10062(), pitch});
    }

    /** Хлопнуть дверцами, чьё время пришло. */
    private static void slamDue(long now) {
        // Plays and drops every entry whose due tick has passed. An entry due at tick T plays on
        // the first tick with now ≥ T.
        closing.removeIf(c -> {
            // These casts depend on the element order that creak writes.
            if ((Long) c[0] > now) return false;
            ManiacSounds.at((class_3218) c[1], class_243.method_24953((class_2338) c[2]),
                    "hide.close", class_3417.field_14819, 0.8f, (Float) c[3] * 1.15f);
            return true;
        });
    }

    /** Полный список спряток в сеть. */
    private static void broadcast(MinecraftServer server) {
        // Each broadcast sends the whole list, not just the changes.
        List<PsihNet.Hidden> list = new ArrayList<>();
        hidden.forEach((id, s) -> list.add(new PsihNet.Hidden(
                id, s.kind(), s.block(), s.look().method_10146())));
        PsihNet.HiddenSpots payload
                = new PsihNet.HiddenSpots(list);
        for (class_3222 o : server.method_3760().method_14571()) {
            // Clients that can't receive the payload type are skipped.
            if (ServerPlayNetworking.canSend(o, PsihNet.HiddenSpots.TYPE)) {
                ServerPlayNetworking.send(o, payload);
            }
        }
    }

    /** Сообщить игроку, спрятан ли он и где. */
    private static void sync(class_3222 p, boolean isHidden, Spot s) {
        // Marked even when this player can't receive HideState, so the others still get the new
        // list.
        spotsChanged = true;
        if (ServerPlayNetworking.canSend(p, PsihNet.HideState.TYPE)) {
            ServerPlayNetworking.send(p, new PsihNet.HideState(
                    isHidden, s.kind(), s.block(), s.look().method_10146()));
        }
    }

    static void tick(MinecraftServer server) {
        if (!closing.isEmpty()) slamDue(server.method_3780());

        // Чистить holds ушедших игроков
        if (server.method_3780() % 200 == 0) {
            // Every 200 ticks, holds of offline players are dropped.
            holds.keySet().removeIf(id -> server.method_3760().method_14602(id) == null);
        }

        // Список спряток — при изменениях и время от времени, пока кто-то прячется.
        if (spotsChanged || (!hidden.isEmpty() && server.method_3780() % 100 == 0)) {
            // Cleared before broadcasting, so only a sync after this point triggers the next send.
            spotsChanged = false;
            broadcast(server);
        }

        if (hidden.isEmpty()) return;

        boolean active = ManiacManager.gameActive(server);
        // Looping over a separate list lets exit remove entries from hidden inside the loop
        // without disturbing the iteration.
        for (class_3222 p : hiddenPlayers(server)) {
            Spot s = hidden.get(p.method_5667());

            // Any of these conditions forces a quiet exit.
            if (!active || !ManiacManager.isDoctor(p) || p.method_29504()) {
                exit(p, true);
                continue;
            }

            // Выход из прятки по Shift
            boolean sneaking = p.method_5715();

            // After entering with Shift held: ticks while sneaking do nothing; the first tick
            // without sneaking sets the flag, and the next sneaking tick exits.
            if (!sneaking) {
                sneakReleased.put(p.method_5667(), true);
            } else if (sneakReleased.getOrDefault(p.method_5667(), false)) {
                exit(p, false);
                continue;
            }

            // Держать игрока на месте укрытия.
            if (p.method_73189().method_1025(s.pos()) > 0.04) {
                // When the player drifts past the 0.04 threshold from the stored entry position,
                // they are moved back there with their current rotation.
                p.field_13987.method_14363(s.pos().field_1352, s.pos().field_1351,
                        s.pos().field_1350, p.method_36454(), p.method_36455());
            }
        }

        // Offline players are removed without exit, so there is no HidingStats.left or cooldown.
        // The list is flagged for broadcast if anything was removed.
        spotsChanged |= hidden.keySet().removeIf(id -> server.method_3760().method_14602(id) == null);
    }
}
