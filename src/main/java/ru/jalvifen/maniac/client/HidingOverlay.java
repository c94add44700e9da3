/*
 * Draws the hidden player's screen overlay: dark gradients along the top and bottom edges and,
 * while hidden, a caption naming the kind of hiding place. Below the caption it shows either a
 * pulsing warning when a threat is near or the exit hint. onState records when the hidden flag
 * changes and passes every state on to HideCam; reset clears both. The fade-in and fade-out are
 * timed from that change.
 */
package ru.jalvifen.maniac.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_156;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_3532;

import ru.jalvifen.maniac.Hiding;
import ru.jalvifen.maniac.net.PsihNet;

/**
 * Экран спрятавшегося: затемнение сверху и снизу и подпись укрытия.
 */
@Environment(EnvType.CLIENT)
public final class HidingOverlay {
    private HidingOverlay() {
    }

    public static boolean hidden;
    public static boolean bed;
    private static long changedAt = -1;

    public static void onState(PsihNet.HideState s) {
        // The time restarts only on a real change, so a repeated message doesn't restart the fade.
        if (s.hidden() != hidden) changedAt = class_156.method_658();
        hidden = s.hidden();
        bed = s.bed();
        HideCam.onState(s);
    }

    public static void reset() {
        hidden = false;
        changedAt = -1;
        HideCam.reset();
    }

    static void render(class_332 g) {
        if (changedAt < 0) return;
        float t = (class_156.method_658() - changedAt) / 1000f;
        /* При входе затемнение появляется с задержкой, при выходе быстро гаснет. */
        float a = hidden ? class_3532.method_15363((t - 0.45f) / 0.4f, 0f, 1f)
                : 1f - class_3532.method_15363(t / 0.20f, 0f, 1f);
        if (a <= 0f) return;
        int w = g.method_51421();
        int h = g.method_51443();
        // Band height is a sixth of the screen but at least 24 px; for example, h = 480 gives 80.
        int edge = Math.max(24, h / 6);
        // Each band is darkest at the screen edge and fades toward the middle, at 55% strength at
        // most.
        g.method_25296(0, 0, w, edge, PsihUi.alpha(-16645373, 0.55f * a), 0);
        g.method_25296(0, h - edge, w, h, 0, PsihUi.alpha(-16645373, 0.55f * a));
        if (hidden) {
            renderLabel(g, class_310.method_1551().field_1772, w, h, a);
        }
    }

    private static void renderLabel(class_332 g, class_327 font, int w, int h, float a) {
        int cy = h - 92;
        // The kind comes from HideCam: locker and desk have their own captions, and any other
        // value reads as a bed.
        int kind = HideCam.kind();
        PsihUi.drawCentered(g,
                PsihUi.caption(kind == Hiding.LOCKER ? "в шкафчике"
                        : kind == Hiding.DESK ? "под столом" : "под кроватью"),
                w / 2, cy, PsihUi.alpha(PsihUi.TEXT, a));
        float near = Math.max(ClientState.near, ClientState.chase);
        // Same 0.35 threat threshold that HideCam uses to switch breathing.
        if (near > 0.35f) {
            // Alpha factor swings between 0.2 and 1.0 on a sine of wall-clock time, with a period
            // of about one second.
            float pulse = 0.6f + 0.4f * class_3532.method_15374(class_156.method_658() / 160f);
            PsihUi.drawCentered(g, PsihUi.text("Он рядом… не шевелитесь и молчите"),
                    w / 2, cy + 12, PsihUi.alpha(PsihUi.DANGER, a * pulse));
        } else {
            InteractPrompt.hint(g, w / 2, cy + 11, "Shift", "выйти", a);
        }
    }

}
