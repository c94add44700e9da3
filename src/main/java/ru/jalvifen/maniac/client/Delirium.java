package ru.jalvifen.maniac.client;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.class_10799;
import net.minecraft.class_1109;
import net.minecraft.class_1113;
import net.minecraft.class_156;
import net.minecraft.class_1657;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3419;
import net.minecraft.class_3532;
import net.minecraft.class_5819;
import net.minecraft.class_9779;
import net.minecraft.class_9848;

import ru.jalvifen.maniac.Delusions;
import ru.jalvifen.maniac.Downed;
import ru.jalvifen.maniac.net.FxNet;
import ru.jalvifen.maniac.net.PsihNet;

/**
 * The manic's hand on the player's senses: condition fx, the loss-of-control
 * cue, the fallen lines (with find-me guidance), your own vignette once
 * you're down, and the hallucination visions.
 */
@Environment(EnvType.CLIENT)
public final class Delirium {
    private static final class_2960 VIGNETTE =
            PsihNet.id("textures/gui/vignette.png");
    private static final class_5819 RANDOM = class_5819.method_43047();
    /** How long the "what's happening to me" cue shows. */
    private static final long CUE_MS = 2600;

    /**
     * A value of -1 means the condition is not set. Every check below compares against it before
     * doing any time arithmetic.
     */
    private static long blindAt = -1, blindUntil = -1;
    private static long hallucAt = -1, hallucUntil = -1;
    /** Millis when the last hallucination actually ended, for its fade-out. */
    private static long hallucEnd = -1;
    private static long nauseaUntil = -1, slowUntil = -1;
    private static long cueAt = -1;
    /** Millis when we may fire the next vision while halluc lasts. */
    private static long nextVision;
    private static String cue = "";
    /**
     * The whole list is replaced on each packet, never edited in place. Readers always see one
     * consistent snapshot.
     */
    private static List<FxNet.Fallen> fallen = List.of();

    private Delirium() {}

    static void register() {
        ClientPlayNetworking.registerGlobalReceiver(FxNet.Debuff.TYPE,
                (p, ctx) -> onDebuff(p));
        ClientPlayNetworking.registerGlobalReceiver(FxNet.FallenList.TYPE,
                (p, ctx) -> {
                    // The list is copied, and the player names are also published as an immutable
                    // set for Downed. Both are rebuilt from the same packet, so they always agree.
                    fallen = List.copyOf(p.list());
                    Set<String> names = new HashSet<>();
                    for (FxNet.Fallen f : p.list()) {
                        names.add(f.name());
                    }
                    Downed.clientFallen = Set.copyOf(names);
                });
        ClientTickEvents.END_CLIENT_TICK.register(Delirium::tick);
        ClientPlayConnectionEvents.DISCONNECT.register(
                (h, c) -> reset());
        HudElementRegistry.attachElementAfter(
                PsihNet.id("threat_overlay"),
                PsihNet.id("delirium_screen"), Delirium::renderScreen);
        HudElementRegistry.attachElementAfter(PsihNet.id("captive"),
                PsihNet.id("delirium"), Delirium::renderHud);
    }

    private static void onDebuff(FxNet.Debuff d) {
        class_310 mc = class_310.method_1551();
        long ms = class_156.method_658();
        // Ticks are converted at 50 ms each, and the cast to long comes before the multiply. For
        // example, 60 ticks gives ms + 3000.
        long until = ms + (long) d.ticks() * 50L;
        // Kinds: 0 slow, 1 nausea, 2 blind, 3 hallucination, 4 stumble.
        if (d.ticks() <= 0) {
            switch (d.kind()) {
                case 0 -> slowUntil = -1;
                case 1 -> nauseaUntil = -1;
                // Blindness is not snapped off. Capping its end at now lets blind() run its 1.2 s
                // fade-out. An end that has already passed is kept.
                case 2 -> blindUntil = Math.min(blindUntil, ms);
                case 3 -> endHalluc();
                default -> { }
            }
            return;
        }
        switch (d.kind()) {
            case 0 -> {
                slowUntil = until;
                cue(ms, "ноги ватные…"); // your legs suddenly heavy
                flat(mc, "heartbeat", 0.9f, 0.7f);
            }
            case 3 -> {
                // Hallucination: a fresh onset starts the fake friends, then
                // a first scare and the voice.
                if (hallucUntil < ms) {
                    hallucAt = ms;
                    FakeFriends.start(ms);
                }
                hallucUntil = until;
                // Every hallucination packet, including a refresh, pushes the first vision 1.5 s
                // out.
                nextVision = ms + 1500;
                cue(ms, "что-то не так…");
                Scares.onScare(new PsihNet.Scare(PsihNet.Scare.HUSH, 0, 0, 0));
                Delusions.voice = 1f;
            }
            case 2 -> {
                blindAt = ms;
                blindUntil = until;
                cue(ms, "в глазах темнеет…");
                flat(mc, "heartbeat", 1.0f, 0.6f);
            }
            case 1 -> {
                nauseaUntil = until;
                cue(ms, "мутит…");
                flat(mc, "heartbeat", 0.8f, 0.8f);
            }
            case 4 -> cue(ms, "ноги подкосились");
            default -> { }
        }
    }

    private static void cue(long ms, String text) {
        cueAt = ms;
        cue = text;
    }

    private static void endHalluc() {
        // Returning here when nothing is active lets the tick and a cancelling packet both call
        // this without stopping FakeFriends twice.
        if (hallucUntil < 0) {
            return;
        }
        hallucEnd = Math.min(hallucUntil, class_156.method_658());
        hallucUntil = -1; // the fade-out does the rest (hallucAt stays)
        Delusions.voice = 0f;
        FakeFriends.stop();
    }

    private static void tick(class_310 mc) {
        if (mc.field_1687 == null || mc.field_1724 == null) {
            return;
        }
        long ms = class_156.method_658();
        // Once the client state is no longer active, the conditions lift.
        if (!ClientState.active() && (hallucUntil >= 0 || blindUntil > ms)) {
            endHalluc();
            blindUntil = Math.min(blindUntil, ms);
        }
        if (hallucUntil >= 0 && ms >= hallucUntil) {
            endHalluc();
        }
        // Visions: a steady stream while the madness lasts, every few
        // seconds.
        if (hallucUntil >= 0 && ms >= nextVision) {
            vision(mc);
            // Visions are spaced roughly 2.2 to 4.5 s apart.
            nextVision = ms + 2200 + RANDOM.method_43048(2300);
        }
        FakeFriends.tick(mc, ms);
    }

    /** One lie: pick a random vision around the player and show it. */
    private static void vision(class_310 mc) {
        // The look vector is flattened onto the horizontal plane. Looking straight up or down
        // leaves it near zero, so the length check falls back to a fixed +Z direction.
        class_243 look = mc.field_1724.method_5828(1).method_18805(1, 0, 1);
        look = look.method_1027() < 1e-4 ? new class_243(0, 0, 1) : look.method_1029();
        // This is the flattened look turned 90° in the horizontal plane: a unit vector to the
        // player's side.
        class_243 side = new class_243(-look.field_1350, 0, look.field_1352);
        float r = RANDOM.method_43057();
        PsihNet.Scare s;
        // The cumulative bands are 32%, 26%, 16%, 12% and the rest. A band whose extra condition
        // fails, such as flash off or being higher than y 4, drops its share into the later
        // branches.
        if (r < 0.32f) {
            // Close by, slightly to one side and a little behind.
            class_243 at = mc.field_1724.method_33571()
                    .method_1019(side.method_1021(RANDOM.method_43056() ? 1.4 : -1.4))
                    .method_1020(look.method_1021(0.6));
            s = new PsihNet.Scare(PsihNet.Scare.WHISPER,
                    (float) at.field_1352, (float) at.field_1351, (float) at.field_1350);
        } else if (r < 0.58f) {
            // A figure six blocks behind you, at your feet's height.
            class_243 at = mc.field_1724.method_73189()
                    .method_1020(look.method_1021(6));
            s = new PsihNet.Scare(PsihNet.Scare.STEPS,
                    (float) at.field_1352, (float) mc.field_1724.method_23318(), (float) at.field_1350);
        } else if (r < 0.74f && ClientState.flashOn) {
            s = new PsihNet.Scare(PsihNet.Scare.FLICKER, 0, 0, 0);
        } else if (r < 0.86f && mc.field_1724.method_23318() < 4) {
            // Low down: a silhouette above you, off to one side.
            class_243 at = mc.field_1724.method_73189()
                    .method_1019(side.method_1021(3)).method_1031(0, 5.5, 0);
            s = new PsihNet.Scare(PsihNet.Scare.ABOVE,
                    (float) at.field_1352, (float) at.field_1351, (float) at.field_1350);
        } else {
            // Somewhere around you, twelve blocks out.
            double a = RANDOM.method_43058() * Math.PI * 2;
            class_243 at = mc.field_1724.method_73189()
                    .method_1031(Math.cos(a) * 12, 1, Math.sin(a) * 12);
            s = new PsihNet.Scare(PsihNet.Scare.SLAM,
                    (float) at.field_1352, (float) at.field_1351, (float) at.field_1350);
        }
        Scares.onScare(s);
    }

    static void reset() {
        cueAt = -1;
        slowUntil = nauseaUntil = hallucUntil = hallucAt = -1;
        blindUntil = blindAt = -1;
        fallen = List.of();
        Downed.clientFallen = Set.of();
        Delusions.reset();
        FakeFriends.reset();
    }

    /** Blindness strength 0..1, ramps in 0.4s / out 1.2s. */
    public static float blind() {
        // Returns 0 when unset or more than 1.2 s past the end.
        if (blindUntil < 0) {
            return 0;
        }
        long ms = class_156.method_658();
        if (ms >= blindUntil + 1200) {
            return 0;
        }
        // The fade-in reaches full strength 400 ms after blindAt. For example, at 200 ms it is
        // 0.5. The fade-out falls from 1 at blindUntil to 0 at blindUntil + 1200, so at +600 it is
        // 0.5. The smaller of the two wins.
        float in = class_3532.method_15363((ms - blindAt) / 400f, 0, 1);
        float out = class_3532.method_15363((blindUntil + 1200 - ms) / 1200f, 0, 1);
        return Math.min(in, out);
    }

    /** Hallucination strength 0..1: 1.5s in, 1.5s out once it ends. */
    private static float halluc(long ms) {
        if (hallucAt < 0) {
            return 0;
        }
        long end = hallucUntil >= 0 ? hallucUntil : hallucEnd;
        // The fade-in is full 1.5 s after onset. For example, at 750 ms it is 0.5.
        float in = class_3532.method_15363((ms - hallucAt) / 1500f, 0, 1);
        float out = class_3532.method_15363((end + 1500 - ms) / 1500f, 0, 1);
        if (hallucUntil < 0 && out <= 0) {
            hallucAt = -1;
        }
        return Math.min(in, out);
    }

    /** Your own fallen entry, if you are down. */
    static FxNet.Fallen self() {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) {
            return null;
        }
        // Fallen entries are matched to players by profile name only.
        String me = mc.field_1724.method_7334().name();
        for (FxNet.Fallen f : fallen) {
            if (f.name().equals(me)) {
                return f;
            }
        }
        return null;
    }

    /** One line per OTHER fallen: who, how far, and which floor. */
    static List<String> fallenLines(class_310 mc) {
        if (mc.field_1724 == null || fallen.isEmpty()) {
            return List.of();
        }
        String me = mc.field_1724.method_7334().name();
        List<String> lines = new ArrayList<>();
        for (FxNet.Fallen f : fallen) {
            if (f.name().equals(me)) {
                continue;
            }
            class_1657 p = null;
            // There is no break here, so if several real players share the name, the last one in
            // the world list is used.
            for (class_1657 o : mc.field_1687.method_18456()) {
                // Fake copies never count as the real player.
                if (!(o instanceof FakeFriends.Copy)
                        && o.method_7334().name().equals(f.name())) {
                    p = o;
                }
            }
            // If the player is not in the loaded world, no distance can be given, so the line only
            // says to search by the shout.
            if (p == null) {
                lines.add(f.name() + " упал · ищите по крику");
                continue;
            }
            double dy = p.method_23318() - mc.field_1724.method_23318();
            // The distance is horizontal only and rounded to whole blocks. Height is reported
            // separately as a floor once it differs by more than 2.5 blocks.
            int dist = (int) Math.round(Math.hypot(
                    p.method_23317() - mc.field_1724.method_23317(),
                    p.method_23321() - mc.field_1724.method_23321()));
            String floor = dy > 2.5 ? " · этажом выше"
                    : dy < -2.5 ? " · этажом ниже" : "";
            lines.add(f.name() + " упал · " + dist + " м" + floor
                    + " · поднимите");
        }
        return lines;
    }

    // --- Screen layer ------------------------------------------------------

    static void renderScreen(class_332 g, class_9779 timer) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null || SecurityCam.active()) {
            return;
        }
        int w = g.method_51421();
        int h = g.method_51443();
        long ms = class_156.method_658();
        // Under a shader pack, hold everything a touch softer.
        float shade = ShaderCompat.shaderPackInUse() ? 0.7f : 1f;

        // Nausea: a greenish vignette that pulses.
        float n = nauseaUntil > ms
                ? class_3532.method_15363((nauseaUntil - ms) / 1500f, 0, 1) : 0;
        if (n > 0) {
            vignette(g, w, h, n * shade * (0.28f + 0.1f * class_3532.method_15374(ms / 900f)),
                    0.16f, 0.22f, 0.04f);
        }

        // Hallucination: a violet vignette that breathes in slow waves.
        float hl = halluc(ms);
        if (hl > 0) {
            // A restlessness pulse added on top of the slow breath.
            float breath = 0.32f + 0.14f * class_3532.method_15374(ms / 520f)
                    + (class_3532.method_15374(ms / 97f) > 0.97f ? 0.12f : 0f);
            vignette(g, w, h, hl * shade * breath,
                    0.22f, 0.04f, 0.30f);
        }

        // Blindness: a pulsing dark fill plus black vignettes.
        float b = blind();
        if (b > 0) {
            float pulse = 0.08f * class_3532.method_15374(ms / 330f);
            // The fill alpha is the strength times 0.42 to 0.58. The two stacked black vignettes
            // darken the edges beyond what one gives.
            g.method_25294(0, 0, w, h, class_9848.method_61318(b * (0.5f + pulse), 0, 0, 0));
            vignette(g, w, h, b, 0, 0, 0);
            vignette(g, w, h, b * 0.8f, 0, 0, 0);
        }

        // Downed (self): a throbbing red vignette over a dim fill.
        if (self() != null) {
            float throb = 0.40f + 0.12f * class_3532.method_15374(ms / 240f);
            vignette(g, w, h, throb, 0.40f, 0.01f, 0.02f);
            g.method_25294(0, 0, w, h, class_9848.method_61318(0.18f, 0, 0, 0));
        }
    }

    /** Stretch the vignette texture to the screen, multiplied by a tint. */
    private static void vignette(class_332 g, int w, int h,
                                 float alpha, float r, float gr, float b) {
        // The alpha is clamped here so callers may pass any product of strengths.
        int tint = class_9848.method_61318(
                class_3532.method_15363(alpha, 0, 1), r, gr, b);
        g.method_25293(class_10799.field_56883, VIGNETTE,
                0, 0, 0f, 0f, w, h, 256, 256, 256, 256, tint);
    }

    // --- HUD layer ---------------------------------------------------------

    static void renderHud(class_332 g, class_9779 timer) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1690.field_1842 || mc.field_1755 != null || SecurityCam.active()) {
            return;
        }
        int cx = g.method_51421() / 2;
        int cy = g.method_51443() / 2;
        long ms = class_156.method_658();
        // Loss-of-control cue: one short line about what is happening to you.
        if (cueAt >= 0 && ms - cueAt < CUE_MS) {
            // The cue fades in over 300 ms and out over its last 700 ms. For example, t = 150
            // gives 0.5, and t = 2250 gives 0.5.
            long t = ms - cueAt;
            float a = Math.min(class_3532.method_15363(t / 300f, 0, 1),
                    class_3532.method_15363((CUE_MS - t) / 700f, 0, 1));
            PsihUi.drawCentered(g, PsihUi.text(cue), cx, cy - 34,
                    PsihUi.alpha(0xFFC9A7E0, a));
        }

        // YOU are down: your banner with the clock and a hint.
        FxNet.Fallen f = self();
        if (f == null) {
            return;
        }
        int y = cy + 12;
        int h = 56;
        String sub = "сами встанете через " + CaptiveHud.clock(f.ticksLeft());
        boolean lifting = f.lift() > 0;
        String hint = lifting ? "вас поднимают…" : "кричите — вас слышат врачи и он";
        // The card is at least 176 px wide, widened to fit the hint plus 10 px padding on each
        // side.
        int w = Math.max(176, PsihUi.width(PsihUi.text(hint)) + 20);
        PsihUi.card(g, cx - w / 2, y, w, h, 1f);
        g.method_25294(cx - w / 2, y, cx - w / 2 + 2, y + h, 0xFFE0463C);
        PsihUi.drawCentered(g, PsihUi.bold("ВЫ УПАЛИ"), cx, y + 6, 0xFFE0463C);
        PsihUi.drawCentered(g, PsihUi.text(sub), cx, y + 18, 0xFF9AA49F);
        PsihUi.drawCentered(g, PsihUi.text(hint), cx, y + 31,
                lifting ? 0xFF7BE0A4 : 0xFFF0B43C);

        // Your own bar: fills while you are being raised, otherwise as your
        // own clock runs down.
        int bx = cx - w / 2 + 10;
        int bw = w - 20;
        int by = y + 44;
        // A clock of 900 ticks counts as an empty bar. For example, 450 ticks left fills half.
        // Larger values are clamped to empty below.
        float p = lifting ? f.lift() : 1f - f.ticksLeft() / (float) Downed.GETUP_TICKS;
        g.method_25294(bx - 1, by - 1, bx + bw + 1, by + 4, 0xEB080B0A);
        g.method_25294(bx, by, bx + bw, by + 3, 0xFF26302D);
        g.method_25294(bx, by, bx + Math.round(bw * class_3532.method_15363(p, 0, 1)), by + 3,
                lifting ? 0xFF7BE0A4 : 0xFFF0B43C);
    }

    private static void flat(class_310 mc, String name, float volume,
                             float pitch) {
        mc.method_1483().method_4873(new class_1109(
                PsihNet.id(name), class_3419.field_15251, volume, pitch,
                RANDOM, false, 0, class_1113.class_1114.field_5478,
                0, 0, 0, true));
    }
}
