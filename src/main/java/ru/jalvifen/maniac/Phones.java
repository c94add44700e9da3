package ru.jalvifen.maniac;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_1269;
import net.minecraft.class_1297;
import net.minecraft.class_1923;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_5819;
import net.minecraft.class_8113;
import net.minecraft.class_8150;
import net.minecraft.server.MinecraftServer;

/**
 * Desk phones in the building.
 * <p>
 * A doctor holds the dial on one phone to make the farthest working phone ring as a decoy.
 * If the maniac reaches a ringing decoy while no doctor is near, he smashes it and it stays
 * silent for the rest of the round. Now and then a phone near a player rings by itself;
 * answering it plays a voice on the line and makes noise once the receiver is put back.
 */
public final class Phones {

    private static final String TAG = "psih_phone";

    // Rough spot per room; the phone goes on the nearest surface of the matching floor.
    private static final class_243[] MARKS = {
            new class_243(47.5, 2.0, 47.5), // security post
            new class_243(76.2, 1.0, 60.4), // psychiatrist's office
            new class_243(76.3, 1.0, 50.1), // medical office
            new class_243(76.5, 6.0, 89.6), // chief doctor's office
            new class_243(76.0, 6.0, 99.9), // laboratory
            new class_243(61.5, 12.0, 48.0), // archive
    };

    private static final double MARK_RADIUS = 5.0;

    // Exact spots that skip the search; null = nearest surface within MARK_RADIUS of the mark.
    private static final class_243[] FIXED = { new class_243(47.5, 2.0, 49.5), null, null, null, null, null };

    private static final String[] ROOMS = {
            "пост охраны", "кабинет психиатра", "медкабинет",
            "кабинет главврача", "лаборатория", "архив" };

    private static final int RING_PERIOD = 70; // interval between rings, tick
    private static final int RING_SOUND = 40; // ticks of each period the receiver shakes
    private static final int DIRECTOR_RINGS = 8; // rings of a call by itself
    private static final int DECOY_TICKS = 240; // how long a dialled phone rings
    private static final int DIAL_TICKS = 40; // dialing a call
    private static final int HOLD_GAP = 7; // max ticks between use packets while holding
    private static final int TAP_TICKS = 12; // shorter hold only lifts the receiver
    private static final int SOURCE_COOLDOWN = 1800; // between dials from one phone, tick
    private static final int LINE_COOLDOWN = 60 * 20; // between calls in one building
    private static final int DIRECTOR_FROM = 3 * 60 * 20; // round tick the calls by themselves start
    private static final int DIRECTOR_MAX = 2; // calls by themselves per round
    private static final double LURE_NOISE = 40.0; // noise signal of a ringing phone
    private static final double ANSWER_NOISE = 48.0; // noise after a heard call by itself
    private static final double SMASH_REACH = 3.0; // how close the maniac must be to smash a phone
    private static final double ALONE = 8.0; // a doctor closer than this keeps the phone safe

    private static final class_5819 RANDOM = class_5819.method_43047();

    private static final class Phone {
        final int index; // index in MARKS/ROOMS
        final class_243 at; // spot on the desk
        final float yaw;

        class_8113.class_8122 base; // phone body model
        class_8113.class_8122 receiver; // separate, so it can shake and drop
        class_8150 box; // invisible hitbox to use

        boolean dead; // smashed by the maniac
        long ringUntil = -1; // tick the ring ends
        long ringFrom; // tick the ring began
        boolean decoy; // rings because a player dialled it
        UUID caller; // player who dialled
        int callerPhone = -1; // phone the call came from
        long lureUntil = -1; // until when the maniac can smash it
        UUID holder; // player holding the receiver
        long downAt = -1; // tick the receiver goes back
        long lineAt = -1; // tick of the voice on the line
        boolean line; // answered a call by itself
        /**
         * Half of Long.MIN_VALUE keeps now - dialledAt from overflowing and makes it far larger
         * than SOURCE_COOLDOWN, so a fresh phone can dial at once.
         */
        long dialledAt = Long.MIN_VALUE / 2; // last dial from this phone, for the cooldown

        Phone(int index, class_243 at, float yaw) {
            this.index = index;
            this.at = at;
            this.yaw = yaw;
        }

        boolean ringing(long now) {
            return ringUntil > now;
        }
    }

    private static final class Hold {
        final int phone;
        final long start;
        long last;
        boolean dialSound;
        Hold(int phone, long start) { this.phone = phone; this.start = start; this.last = start; }
    }

    private static final Phone[] phones = new Phone[MARKS.length];
    /**
     * Holds are kept per player and are timed in holds(). onUse only refreshes them.
     */
    private static final Map<UUID, Hold> holds = new HashMap<>();

    private static boolean wasActive;
    private static long roundTicks;
    private static long lastLine = Long.MIN_VALUE / 2;
    private static long nextDirector = -1;
    private static int fooled; // phones the maniac has smashed
    private static int directorCalls;

    private static List<class_243> spots; // desk spots, found once

    private Phones() {
    }

    /**
     * Desk spots of the phones, one per mark (null where no surface was found).
     */
    static List<class_243> spots(class_3218 world) {
        // The first call scans the configured bounds once. Every later call, and every world
        // passed in, gets the same cached list, and its index i always matches MARKS[i].
        if (spots != null) return spots;
        List<class_243> tops = LootShuffle.surfaces(world, ManiacManager.config().bounds());
        List<class_243> out = new ArrayList<>();
        for (int i = 0; i < MARKS.length; i++) {
            class_243 mark = MARKS[i];
            if (FIXED[i] != null) {
                out.add(FIXED[i]);
                continue;
            }
            // The floor is picked from the mark height: 10.5 and up searches surfaces near 13, 4.5
            // and up near 7, otherwise near 2. The archive mark at 12.0 uses 13.0, the laboratory
            // at 6.0 uses 7.0. Surfaces more than 1.2 off that height are ignored.
            double top = mark.field_1351 >= 10.5 ? 13.0 : mark.field_1351 >= 4.5 ? 7.0 : 2.0;
            class_243 best = null;
            // 25 is MARK_RADIUS squared, compared against squared horizontal distance. Only
            // surfaces within 5 blocks across count, and finding none leaves null for that mark.
            double bestD = MARK_RADIUS * MARK_RADIUS;
            for (class_243 s : tops) {
                if (Math.abs(s.field_1351 - top) > 1.2) continue;
                double dx = s.field_1352 - mark.field_1352, dz = s.field_1350 - mark.field_1350;
                double d = dx * dx + dz * dz;
                if (d < bestD) { bestD = d; best = s; }
            }
            out.add(best);
        }
        spots = out;
        return spots;
    }

    /** Whether a spot is too close to a phone's spot. */
    static boolean reserved(class_3218 world, class_243 spot) {
        for (class_243 s : spots(world)) {
            // A spot within 1.4 blocks of any phone's spot counts as taken.
            if (s != null && s.method_1025(spot) < 1.4 * 1.4) return true;
        }
        return false;
    }

    static void tick(MinecraftServer server) {
        class_3218 world = server.method_30002();
        build(world);

        boolean active = ManiacManager.gameActive(server);
        if (active != wasActive) {
            wasActive = active;
            // Runs on both round start and round end, so every phone is whole and quiet in and out
            // of a round.
            reset(world);
        }
        if (!active) return;

        // Pre-increment: the first active tick of a round is 1, not 0.
        long now = ++roundTicks;
        holds(server, world, now);
        for (Phone p : phones) {
            if (p == null || p.base == null) continue;
            ring(world, p, now);
            lift(server, world, p, now);
            lure(world, p, now);
        }
        director(server, world, now);
    }

    /**
     * Once a second, (re)builds the models of phones that are missing, in loaded chunks only.
     */
    private static void build(class_3218 world) {
        // This uses the server tick counter, not roundTicks, so it also runs between rounds.
        if (world.method_8503().method_3780() % 20 != 0) return;
        for (int i = 0; i < MARKS.length; i++) {
            // A phone whose base model still exists is left alone.
            if (phones[i] != null && phones[i].base != null && !phones[i].base.method_31481()) continue;
            if (!world.method_37116(class_1923.method_37232(class_2338.method_49638(MARKS[i])))) continue;
            class_243 at = spots(world).get(i);
            if (at == null) {
                // No desk here: warn once and keep a phone without models.
                if (phones[i] == null) JalvifenManiac.LOGGER.warn("[phone] no desk near {}", ROOMS[i]);
                // This model-less phone is replaced every second while its chunk is loaded. The
                // warning fires only the first time, because phones[i] is no longer null
                // afterwards. Loops that need a spot skip it by its null base.
                phones[i] = new Phone(i, null, 0);
                continue;
            }
            // Leftover models (chunks unloaded or server restart).
            for (class_1297 e : world.method_8333(null,
                    new class_238(at, at).method_1014(1.5),
                    e -> e.method_5752().contains(TAG))) {
                e.method_31472();
            }
            // Face toward open space next to the desk.
            float yaw = facing(world, at, class_5819.method_43049(i * 7919L));
            Phone p = new Phone(i, at, yaw);
            // Only the smashed flag survives a rebuild. Ringing, lure, holder and cooldown start
            // fresh on the new Phone.
            boolean dead = phones[i] != null && phones[i].dead;
            phones[i] = p;

            p.base = display(world, at, "phone", yaw);
            p.receiver = display(world, at, "phone_receiver", yaw);
            class_8150 box = net.minecraft.class_1299.field_42623
                    .method_5883(world, net.minecraft.class_3730.field_16462);
            if (box != null) {
                box.method_5780(TAG);
                box.method_5814(at.field_1352, at.field_1351, at.field_1350);
                box.method_49109(0.55f);
                box.method_49113(0.35f);
                world.method_8649(box);
                p.box = box;
            }
            // A smashed phone is rebuilt in its broken pose.
            if (dead) smashModels(p);
        }
    }

    // Turns the phone toward the first side of the desk with two free blocks, with a little jitter;
    // random if none is free.
    private static float facing(class_3218 world, class_243 at, class_5819 random) {
        class_2338 desk = class_2338.method_49637(at.field_1352, at.field_1351 - 0.5, at.field_1350);
        // The jitter lies within ±0.3 radians.
        float jitter = (random.method_43057() - 0.5f) * 0.6f;
        for (class_2350 d : class_2350.class_2353.field_11062) {
            class_2338 n = desk.method_10093(d);
            if (world.method_8320(n).method_26220(world, n).method_1110()
                    && world.method_8320(n.method_10084()).method_26220(world, n.method_10084()).method_1110()) {
                // The yaw comes from the side's two horizontal offsets, so the phone faces that
                // side.
                return (float) Math.atan2(d.method_10148(), d.method_10165()) + jitter;
            }
        }
        return (float) (random.method_43057() * Math.PI * 2);
    }

    private static class_8113.class_8122 display(class_3218 world, class_243 at, String model, float yaw) {
        class_8113.class_8122 d = net.minecraft.class_1299.field_42456
                .method_5883(world, net.minecraft.class_3730.field_16462);
        if (d == null) return null;
        d.method_5780(TAG);
        // model y = phone centre
        d.method_5814(at.field_1352, at.field_1351 + 0.5, at.field_1350);
        d.method_48897(model(model));
        d.method_48861(0.5f);
        d.method_48849(new net.minecraft.class_4590(null, new org.joml.Quaternionf().rotationY(yaw),
                new org.joml.Vector3f(1.0f, 1.0f, 1.0f), null));
        world.method_8649(d);
        return d;
    }

    private static net.minecraft.class_1799 model(String name) {
        net.minecraft.class_1799 stack = new net.minecraft.class_1799(net.minecraft.class_1802.field_8407);
        stack.method_57379(net.minecraft.class_9334.field_54199, ru.jalvifen.maniac.net.PsihNet.id(name));
        return stack;
    }

    private static Phone phoneOf(class_1297 entity) {
        // Only interaction entities carrying TAG are considered.
        if (!(entity instanceof net.minecraft.class_8150) || !entity.method_5752().contains(TAG)) return null;
        // A phone's own hitbox first, then any tagged hitbox on a phone's spot.
        for (Phone p : phones) if (p != null && p.box == entity) return p;
        for (Phone p : phones) {
            // 0.25 is 0.5 squared: a tagged hitbox within half a block of a phone's spot counts,
            // such as one that is not this phone's own box.
            if (p != null && p.at != null && p.at.method_1025(entity.method_73189()) < 0.25) return p;
        }
        return null;
    }

    // Only main-hand use by a doctor in a running round does anything; other uses on a phone are still consumed.
    public static class_1269 onUse(net.minecraft.class_1657 player, class_1297 entity, net.minecraft.class_1268 hand) {
        if (!(player instanceof class_3222 sp)) return class_1269.field_5811;
        Phone p = phoneOf(entity);
        if (p == null) return class_1269.field_5811;
        MinecraftServer server = sp.method_51469().method_8503();
        if (hand != net.minecraft.class_1268.field_5808 || sp.method_68878()
                || !ManiacManager.gameActive(server) || !ManiacManager.isDoctor(sp)
                || Hiding.isHidden(sp)) {
            return class_1269.field_5812;
        }

        long now = roundTicks;
        if (p.dead) {
            sp.method_7353(net.minecraft.class_2561.method_43470("Аппарат разбит, из трубки торчат провода")
                    .method_27692(net.minecraft.class_124.field_1080), true);
            return class_1269.field_5812;
        }
        // While someone holds the receiver, other doctors' uses do nothing.
        if (p.holder != null) return class_1269.field_5812;

        // Repeated use packets keep the hold going.
        Hold h = holds.get(sp.method_5667());
        // One hold per player, keyed by UUID. A use more than HOLD_GAP (7) ticks after the last
        // one, or on another phone, starts a fresh hold and replaces the old one.
        if (h != null && h.phone == p.index && now - h.last <= HOLD_GAP) {
            h.last = now;
            return class_1269.field_5812;
        }

        // Using a ringing phone answers it at once instead of starting a dial.
        if (p.ringing(now)) {
            answer(server, sp.method_51469(), p, sp, now);
        } else {
            // Start holding the dial.
            holds.put(sp.method_5667(), new Hold(p.index, now));
        }
        return class_1269.field_5812;
    }

    // Holding the dial: use packets only refresh the hold; here it is timed and acted on.
    private static void holds(MinecraftServer server, class_3218 world, long now) {
        Iterator<Map.Entry<UUID, Hold>> it = holds.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Hold> e = it.next();
            class_3222 sp = server.method_3760().method_14602(e.getKey());
            Hold h = e.getValue();
            Phone p = phones[h.phone];
            if (sp == null || p == null || p.dead || !ManiacManager.isDoctor(sp)) {
                if (sp != null) bar(sp, null, 0);
                it.remove();
                continue;
            }
            // Hold length runs from start to the last refresh, not to now. The up to 7 ticks of
            // waiting for the next packet are not counted.
            long held = h.last - h.start;
            if (now - h.last > HOLD_GAP) {
                // Let go: a short tap just lifts the receiver.
                it.remove();
                bar(sp, null, 0);
                // Example: a release after 10 ticks on a quiet phone only plays the lift. A
                // release between 12 and 39 ticks does nothing, and 40 ticks dials.
                if (held < TAP_TICKS && !p.ringing(now)) {
                    ManiacSounds.at(world, p.at, "phone.lift", net.minecraft.class_3417.field_14791, 0.6f, 1.0f);
                    sp.method_7353(net.minecraft.class_2561.method_43470("В трубке тихо гудит линия")
                            .method_27692(net.minecraft.class_124.field_1080), true);
                }
                continue;
            }
            // During the first 4 ticks there is no dial sound, bar or noise, so a tap stays silent
            // apart from the lift.
            if (now - h.start < 4) continue;
            if (!h.dialSound) {
                h.dialSound = true;
                // Dialing is heard and makes the player noisy.
                ManiacSounds.at(world, p.at, "phone.dial", net.minecraft.class_3417.field_14920, 0.7f, 1.0f);
                PlayerNoise.bump(sp, 0.25f);
            }
            bar(sp, "кручу диск…", Math.min(1f, (now - h.start) / (float) DIAL_TICKS));
            // Dialling needs uninterrupted refreshes for DIAL_TICKS (40) ticks. The hold is
            // removed before dial(), so a failed dial does not retry.
            if (now - h.start >= DIAL_TICKS) {
                it.remove();
                bar(sp, null, 0);
                dial(world, p, sp, now);
            }
        }
    }

    private static void bar(class_3222 sp, String label, float frac) {
        if (!net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking.canSend(
                sp, ru.jalvifen.maniac.net.PsihNet.StashState.TYPE)) return;
        // Reuses the stash progress bar; null label hides it.
        net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking.send(sp, label == null
                ? new ru.jalvifen.maniac.net.PsihNet.StashState(false, 0, Integer.MIN_VALUE, 0, "")
                : new ru.jalvifen.maniac.net.PsihNet.StashState(true, frac, Integer.MIN_VALUE, 0, label));
    }

    private static void dial(class_3218 world, Phone from, class_3222 sp, long now) {
        boolean busy = false;
        // Any ringing phone, decoy or by itself, makes the line busy.
        for (Phone p : phones) if (p != null && p.ringing(now)) busy = true; // one ring at a time
        // A busy or cooled-down attempt starts neither cooldown. LINE_COOLDOWN (1200 ticks)
        // applies to all phones, SOURCE_COOLDOWN (1800) only to the dialling phone.
        if (busy || now - lastLine < LINE_COOLDOWN || now - from.dialledAt < SOURCE_COOLDOWN) {
            // Busy tone.
            ManiacSounds.to(sp, from.at, "phone.lift", net.minecraft.class_3417.field_14954, 0.6f, 0.8f);
            sp.method_7353(net.minecraft.class_2561.method_43470("Короткие гудки. Линия занята")
                    .method_27692(net.minecraft.class_124.field_1080), true);
            return;
        }
        // Ring the farthest working phone.
        Phone target = null;
        double far = -1;
        for (Phone p : phones) {
            if (p == null || p == from || p.base == null || p.dead) continue;
            // Squared distance is enough for picking the farthest. A phone with a base model
            // always has a spot, so p.at is set here.
            double d = p.at.method_1025(from.at);
            if (d > far) { far = d; target = p; }
        }
        if (target == null) {
            sp.method_7353(net.minecraft.class_2561.method_43470("Длинный гудок, и никто не отвечает")
                    .method_27692(net.minecraft.class_124.field_1080), true);
            return;
        }
        from.dialledAt = now;
        lastLine = now;
        target.decoy = true;
        target.caller = sp.method_5667();
        target.callerPhone = from.index;
        target.ringFrom = now;
        target.ringUntil = now + DECOY_TICKS;
        // The lure outlasts the ring by 20 × 20 ticks. The window is 240 + 400 = 640 ticks from
        // the dial, so the maniac can still smash a phone that has gone quiet.
        target.lureUntil = now + DECOY_TICKS + 20 * 20;
        sp.method_7353(net.minecraft.class_2561.method_43470("Где-то в здании зазвонил телефон…")
                .method_27695(net.minecraft.class_124.field_1080, net.minecraft.class_124.field_1056), true);
        JalvifenManiac.LOGGER.info("[phone] {} rang the {} from the {} (fooled {})",
                sp.method_5820(), ROOMS[target.index], ROOMS[from.index], fooled);
    }

    // === RING ===

    private static void ring(class_3218 world, Phone p, long now) {
        if (!p.ringing(now)) return;
        long t = now - p.ringFrom;
        // With a 70-tick period, the bell sounds at phase 0, the receiver shakes on even ticks of
        // phases 0 to 39, and rest() runs at phase 40. A decoy (240 ticks) rings at t 0, 70, 140
        // and 210, four times. A call by itself (8 × 70 = 560 ticks) rings eight times.
        long phase = t % RING_PERIOD;
        if (phase == 0) {
            ManiacSounds.at(world, p.at, "phone.ring", net.minecraft.class_3417.field_14793.comp_349(),
                    1.6f, 1.0f);
        }
        // The receiver shakes during the first part of each period.
        if (p.receiver != null && phase < RING_SOUND && t % 2 == 0) {
            float jig = (RANDOM.method_43057() - 0.5f) * 0.3f;
            shake(p, new org.joml.Vector3f(0, 0.01f + Math.abs(jig) * 0.08f, 0),
                    new org.joml.Quaternionf().rotationY(p.yaw).rotateZ(jig));
        } else if (p.receiver != null && phase == RING_SOUND) {
            rest(p);
        }
        // Only decoys make noise, once every 20 ticks while ringing.
        if (p.decoy && (t % 20) == 0) {
            Phone from = p.callerPhone >= 0 ? phones[p.callerPhone] : null;
            if (fooled >= 2 && from != null && from.at != null) {
                // After two smashed phones the noise comes from the caller's phone instead,
                // and a caller still beside it hears breathing.
                ManiacManager.addNoise(world, from.at, LURE_NOISE);
            } else {
                ManiacManager.addNoise(world, p.at, LURE_NOISE);
            }
            // t = 60 is a multiple of 20, so it falls in this block. The breathing plays once per
            // call, and only to a caller within 4 blocks of the calling phone.
            if (fooled >= 2 && t == 60 && p.caller != null) {
                class_3222 caller = world.method_8503().method_3760().method_14602(p.caller);
                if (caller != null && from != null && caller.method_73189().method_1022(from.at) < 4.0) {
                    ManiacSounds.to(caller, caller.method_33571(), "phone.breath", null, 0.5f, 1.0f);
                }
            }
        }
        // This ends the ring on the last tick that ringing() is still true, so the receiver is put
        // back to rest here. Example: ringUntil 240 ends at now 239.
        if (now + 1 >= p.ringUntil) {
            p.ringUntil = -1;
            rest(p);
        }
    }

    private static void rest(Phone p) {
        // Receiver back in place (yaw only, no shaking offset).
        shake(p, null, new org.joml.Quaternionf().rotationY(p.yaw));
    }

    private static void shake(Phone p, org.joml.Vector3f lift, org.joml.Quaternionf rot) {
        class_8113.class_8122 d = p.receiver;
        if (d == null || d.method_31481()) return;
        d.method_52525(0);
        d.method_52524(2);
        d.method_48849(new net.minecraft.class_4590(lift, rot, new org.joml.Vector3f(1, 1, 1), null));
    }

    // === ANSWER AND VOICE ===

    private static void answer(MinecraftServer server, class_3218 world, Phone p, class_3222 sp, long now) {
        // Answering a decoy holds the line for 50 ticks with no voice. A call by itself holds it
        // for 180 ticks, with the voice 40 ticks in.
        boolean director = !p.decoy;
        p.ringUntil = -1;
        p.holder = sp.method_5667();
        // A call by itself holds the line longer and has a voice on it.
        p.downAt = now + (director ? 9 * 20 : 50);
        p.lineAt = director ? now + 2 * 20 : -1;
        p.line = director;
        if (p.receiver != null) {
            // Receiver lifted: hide its model.
            p.receiver.method_48897(net.minecraft.class_1799.field_8037);
            rest(p);
        }
        ManiacSounds.at(world, p.at, "phone.lift", net.minecraft.class_3417.field_14791, 0.7f, 1.0f);
        if (!director) {
            sp.method_7353(net.minecraft.class_2561.method_43470("На том конце тишина")
                    .method_27692(net.minecraft.class_124.field_1080), true);
        }
        JalvifenManiac.LOGGER.info("[phone] {} answered the {} ({})",
                sp.method_5820(), ROOMS[p.index], director ? "line" : "decoy");
    }

    private static void lift(MinecraftServer server, class_3218 world, Phone p, long now) {
        // The call ends when time is up or the holder dies, leaves or walks more than 3.5 m away.
        if (p.holder == null) return;
        class_3222 sp = server.method_3760().method_14602(p.holder);
        boolean gone = sp == null || !sp.method_5805()
                || sp.method_73189().method_1022(p.at) > 3.5;
        if (p.lineAt >= 0 && now >= p.lineAt && !gone) {
            p.lineAt = -1;
            ManiacSounds.to(sp, sp.method_33571(), "phone.line", null, 0.9f, 1.0f);
            Sanity.shock(sp, 8.0f);
        }
        if (now >= p.downAt || gone) {
            // Noise follows only a call by itself whose voice actually played: lineAt drops to -1
            // when it plays. A holder who walks off before the voice leaves lineAt set, and the
            // call ends quietly.
            boolean heard = p.line && p.lineAt < 0;
            p.holder = null;
            p.line = false;
            p.lineAt = -1;
            p.downAt = -1;
            if (p.receiver != null && !p.dead) p.receiver.method_48897(model("phone_receiver"));
            ManiacSounds.at(world, p.at, "phone.lift", net.minecraft.class_3417.field_14954, 0.7f, 0.8f);
            if (heard) {
                // A heard call makes noise.
                ManiacManager.addNoise(world, p.at, ANSWER_NOISE);
            }
            // Clearing decoy also stops the lure, so an answered decoy can no longer be smashed.
            p.decoy = false;
        }
    }

    // === LURE ===

    private static void lure(class_3218 world, Phone p, long now) {
        if (!p.decoy || p.dead || now > p.lureUntil) return;
        class_1297 maniac = ManiacManager.active();
        if (maniac == null || maniac.method_73189().method_1022(p.at) > SMASH_REACH) return;
        // A doctor near the phone keeps it safe for this call.
        for (class_3222 sp : world.method_18456()) {
            if (ManiacManager.isDoctor(sp)
                    && sp.method_73189().method_1022(p.at) < ALONE) {
                // A doctor within ALONE (8) cancels the lure for the rest of this call, not just
                // this tick.
                p.lureUntil = -1;
                return;
            }
        }
        // The maniac smashes the phone; it stays silent for the round.
        fooled++;
        p.dead = true;
        p.ringUntil = -1;
        p.lureUntil = -1;
        p.decoy = false;
        smashModels(p);
        // Drops noise points placed on this phone's spot (within 0.1 block), so the smashed phone
        // no longer draws the maniac.
        ManiacManager.noises().removeIf(n -> n.pos().method_1025(p.at) < 0.01);
        ManiacSounds.at(world, p.at, null,
                net.minecraft.class_3417.field_15075.comp_349(), 1.2f, 0.6f);
        ManiacSounds.at(world, p.at, null, net.minecraft.class_3417.field_14833, 0.5f, 1.6f);
        ManiacSounds.voice(world, maniac.method_73189(), "maniac.roar",
                net.minecraft.class_3417.field_14733, 1.0f, 1.1f, false);
        JalvifenManiac.LOGGER.info("[phone] the maniac smashed the {} (fooled {})", ROOMS[p.index], fooled);
    }

    private static void smashModels(Phone p) {
        if (p.base != null) {
            p.base.method_48897(model("phone_broken"));
            p.base.method_48849(new net.minecraft.class_4590(
                    new org.joml.Vector3f(-0.09f, 0, 0.02f).rotateY(p.yaw),
                    new org.joml.Quaternionf().rotationY(p.yaw + 0.3f),
                    new org.joml.Vector3f(1, 1, 1), null));
        }
        if (p.receiver != null) {
            p.receiver.method_48897(model("phone_receiver"));
            // The receiver lies on its side, dropped off the base and down beside the desk.
            float turn = p.yaw + 1.5707964f - 0.12f;
            org.joml.Vector3f lift = new org.joml.Vector3f(0.31f, 0, -0.02f).rotateY(p.yaw)
                    .sub(new org.joml.Vector3f(0, 0, -0.2156f).rotateY(turn));
            // The height is fixed rather than rotated, to put the receiver below the desk top. The
            // display sits 0.5 above the spot.
            lift.y = -0.498f;
            p.receiver.method_48849(new net.minecraft.class_4590(lift,
                    new org.joml.Quaternionf().rotationY(turn).rotateX(1.5707964f),
                    new org.joml.Vector3f(1, 1, 1), null));
        }
    }

    // === DIRECTOR ===
    // Now and then a phone near a visible player and away from the maniac rings by itself,
    // a couple of times per round and never while the maniac chases or attacks.

    private static void director(MinecraftServer server, class_3218 world, long now) {
        if (directorCalls >= DIRECTOR_MAX || now < DIRECTOR_FROM) return;
        // The first call by itself is scheduled 1200 to 4799 ticks after the first check. Checks
        // start at DIRECTOR_FROM (3600), so the call comes between 4800 and 8399.
        if (nextDirector < 0) nextDirector = now + 60 * 20 + RANDOM.method_43048(3 * 60 * 20);
        if (now < nextDirector) return;
        // While a phone rings or is held, this waits without rescheduling and tries again next
        // tick.
        for (Phone p : phones) if (p != null && (p.ringing(now) || p.holder != null)) return;
        // If nothing fits, it retries in 200 ticks. directorCalls counts only successful rings.
        if (!directorRing(world, now, false)) nextDirector = now + 10 * 20;
    }

    private static boolean directorRing(class_3218 world, long now, boolean force) {
        class_1297 maniac = ManiacManager.active();
        ManiacBrain brain = ManiacManager.brain();
        if (!force && brain != null && (brain.state() == ManiacBrain.State.CHASE
                || brain.state() == ManiacBrain.State.ATTACK)) return false;
        List<Phone> near = new ArrayList<>();
        for (Phone p : phones) {
            if (p == null || p.base == null || p.dead) continue;
            // Unless forced, phones within 35 blocks of the maniac are left out. A phone qualifies
            // when some visible prey is within 10 blocks.
            if (!force && maniac != null && maniac.method_73189().method_1022(p.at) < 35.0) continue;
            for (class_3222 sp : world.method_18456()) {
                if (ManiacManager.isPrey(sp) && !Hiding.isHidden(sp)
                        && sp.method_73189().method_1022(p.at) < 10.0) {
                    near.add(p);
                    break;
                }
            }
        }
        if (near.isEmpty()) return false;
        Phone p = near.get(RANDOM.method_43048(near.size()));
        directorCalls++;
        // After a call by itself, the next one comes 3600 to 7199 ticks later.
        nextDirector = now + 3 * 60 * 20 + RANDOM.method_43048(3 * 60 * 20);
        p.decoy = false;
        p.caller = null;
        p.callerPhone = -1;
        p.ringFrom = now;
        p.ringUntil = now + DIRECTOR_RINGS * RING_PERIOD;
        JalvifenManiac.LOGGER.info("[phone] the {} rings by itself", ROOMS[p.index]);
        return true;
    }

    // === ROUND AND DEBUG ===

    private static void reset(class_3218 world) {
        roundTicks = 0;
        lastLine = Long.MIN_VALUE / 2;
        nextDirector = -1;
        fooled = 0;
        directorCalls = 0;
        holds.clear();
        // Phones with no model are skipped. Only phones with a base model get their smashed state
        // cleared.
        for (int i = 0; i < phones.length; i++) {
            Phone p = phones[i];
            if (p == null || p.base == null) continue;
            // Every phone is whole and quiet again for the new round.
            p.ringUntil = -1;
            p.lureUntil = -1;
            p.holder = null;
            p.decoy = false;
            p.dialledAt = Long.MIN_VALUE / 2;
            p.dead = false;
            p.base.method_48897(model("phone"));
            p.base.method_48849(new net.minecraft.class_4590(null,
                    new org.joml.Quaternionf().rotationY(p.yaw),
                    new org.joml.Vector3f(1, 1, 1), null));
            if (p.receiver != null) {
                p.receiver.method_48897(model("phone_receiver"));
                p.receiver.method_48849(new net.minecraft.class_4590(null,
                        new org.joml.Quaternionf().rotationY(p.yaw),
                        new org.joml.Vector3f(1, 1, 1), null));
            }
        }
    }

    // Debug handler: ring|call|fooled|smash, anything else lists the phones.
    public static String debug(class_3222 sp, String what, int n) {
        class_3218 world = sp.method_51469();
        long now = roundTicks;
        return switch (what) {
            case "ring" -> {
                Phone best = nearest(sp.method_73189());
                if (best == null) yield "no phone";
                best.decoy = false;
                best.ringFrom = now;
                best.ringUntil = now + DIRECTOR_RINGS * RING_PERIOD;
                yield "ringing " + ROOMS[best.index];
            }
            case "call" -> {
                // n must name a phone with a model. Anything else returns without dialling.
                if (n < 0 || n >= phones.length || phones[n] == null || phones[n].base == null) {
                    yield "bad phone";
                }
                // Clears both cooldowns, so a debug dial is blocked only by a phone that is
                // already ringing.
                lastLine = Long.MIN_VALUE / 2;
                phones[n].dialledAt = Long.MIN_VALUE / 2;
                dial(world, phones[n], sp, now);
                yield "dialled from " + ROOMS[n];
            }
            case "fooled" -> {
                fooled = n;
                yield "fooled " + fooled;
            }
            case "smash" -> {
                Phone best = nearest(sp.method_73189());
                if (best == null) yield "no phone";
                best.dead = true;
                smashModels(best);
                yield "smashed " + ROOMS[best.index];
            }
            default -> {
                StringBuilder b = new StringBuilder("round " + roundTicks + " fooled " + fooled
                        + " calls " + directorCalls + "; ");
                for (Phone p : phones) {
                    if (p == null) continue;
                    b.append(p.index).append(' ').append(ROOMS[p.index])
                            .append(p.at == null ? " -" : String.format(" %.1f %.1f %.1f",
                            p.at.field_1352, p.at.field_1351, p.at.field_1350))
                            .append(p.dead ? " dead" : "")
                            .append(p.ringing(now) ? (p.decoy ? " decoy" : " ring") : "")
                            .append("; ");
                }
                yield b.toString();
            }
        };
    }

    private static Phone nearest(class_243 pos) {
        Phone best = null;
        for (Phone p : phones) {
            if (p == null || p.base == null || p.dead) continue;
            // Phones with a base model always have a spot, so at is never null here.
            if (best == null || p.at.method_1025(pos) < best.at.method_1025(pos)) best = p;
        }
        return best;
    }
}
