package ru.jalvifen.maniac.client.model;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10035;
import net.minecraft.class_1306;
import net.minecraft.class_156;
import net.minecraft.class_3532;
import net.minecraft.class_3881;
import net.minecraft.class_3882;
import net.minecraft.class_4587;
import net.minecraft.class_5601;
import net.minecraft.class_5603;
import net.minecraft.class_5605;
import net.minecraft.class_5606;
import net.minecraft.class_5607;
import net.minecraft.class_5609;
import net.minecraft.class_5610;
import net.minecraft.class_583;
import net.minecraft.class_630;

import ru.jalvifen.maniac.client.ClientState;
import ru.jalvifen.maniac.net.PsihNet;

/**
 * Maniac body model on a 64x64 texture: masked head, body, coat, sleeved arms
 * and legs, animated from the render state and ClientState.maniacState.
 */
@Environment(EnvType.CLIENT)
public final class ManiacModel extends class_583<class_10035> implements class_3881<class_10035>, class_3882 {
    /**
     * ManiacRenderer bakes its model from this layer.
     */
    public static final class_5601 LAYER = new class_5601(PsihNet.id("maniac"), "main");

    // Values of ClientState.maniacState used by the animation.
    private static final int DORMANT = 0, PATROL = 1, CHASE = 4;
    /**
     * PATROL and any unlisted state get only the base walk pose.
     */
    private static final int ATTACK = 5, RECOVER = 6, STUNNED = 7;

    /** Kneel blend 0..1, eased toward 1 while the entity crouches. */
    private static float kneel;
    /**
     * Static, so one kneel blend and one clock are shared by every instance of this model.
     */
    private static long kneelMs;

    /** Render state with the carrying flag set by ManiacRenderer. */
    @Environment(EnvType.CLIENT)
    public static final class State extends class_10035 {
        public boolean carrying;
    }

    private final class_630 head, body, coat, rightArm, leftArm, rightLeg, leftLeg;

    /**
     * These part names must match the ones created in createBodyLayer. The mask and the sleeves
     * are children, so they move with their parents.
     */
    public ManiacModel(class_630 root) {
        super(root);
        this.head = root.method_32086("head");
        this.body = root.method_32086("body");
        this.coat = root.method_32086("coat");
        this.rightArm = root.method_32086("right_arm");
        this.leftArm = root.method_32086("left_arm");
        this.rightLeg = root.method_32086("right_leg");
        this.leftLeg = root.method_32086("left_leg");
    }

    public static class_5607 createBodyLayer() {
        class_5609 mesh = new class_5609();
        class_5610 root = mesh.method_32111();
        // The head and arm pivots here are only starting values. method_2819 recomputes them every
        // frame from the body lean.
        class_5610 head = root.method_32117("head", class_5606.method_32108()
                .method_32101(0, 0).method_32097(-4f, -8f, -4f, 8f, 8f, 8f),
                class_5603.method_32090(0f, 0.6f, -2.2f));
        head.method_32117("mask", class_5606.method_32108()
                .method_32101(32, 0).method_32097(-3.5f, -7.5f, -4.9f, 7f, 7f, 1f),
                class_5603.field_27701);
        root.method_32117("body", class_5606.method_32108()
                .method_32101(16, 16).method_32097(-4f, -12f, -2f, 8f, 12f, 4f),
                class_5603.method_32091(0f, 12f, 0f, 0.2f, 0f, 0f));
        // The coat shares the body's pivot and tilt, and method_2819 always sets both pitches
        // together, so the two stay aligned.
        root.method_32117("coat", class_5606.method_32108()
                .method_32101(0, 34).method_32098(-4f, -12f, -2f, 8f, 18f, 4f, new class_5605(0.45f)),
                class_5603.method_32091(0f, 12f, 0f, 0.2f, 0f, 0f));
        // Arms sit slightly forward and lower than vanilla, each with a sleeve.
        class_5610 rightArm = root.method_32117("right_arm", class_5606.method_32108()
                .method_32101(40, 16).method_32097(-3f, -2f, -2f, 4f, 13f, 4f),
                class_5603.method_32090(-5f, 2.4f, -1.8f));
        rightArm.method_32117("right_sleeve", class_5606.method_32108()
                .method_32101(24, 34).method_32098(-3f, -2f, -2f, 4f, 10f, 4f, new class_5605(0.3f)),
                class_5603.field_27701);
        class_5610 leftArm = root.method_32117("left_arm", class_5606.method_32108()
                .method_32101(40, 16).method_32096().method_32097(-1f, -2f, -2f, 4f, 13f, 4f),
                class_5603.method_32090(5f, 2.4f, -1.8f));
        leftArm.method_32117("left_sleeve", class_5606.method_32108()
                .method_32101(24, 34).method_32096().method_32098(-1f, -2f, -2f, 4f, 10f, 4f, new class_5605(0.3f)),
                class_5603.field_27701);
        root.method_32117("right_leg", class_5606.method_32108()
                .method_32101(0, 16).method_32097(-2f, 0f, -2f, 4f, 12f, 4f),
                class_5603.method_32090(-2f, 12f, 0f));
        root.method_32117("left_leg", class_5606.method_32108()
                .method_32101(0, 16).method_32096().method_32097(-2f, 0f, -2f, 4f, 12f, 4f),
                class_5603.method_32090(2f, 12f, 0f));
        // Every UV box must fit this 64x64 texture. For example, the coat at v=34 needs 4+18=22
        // rows and so reaches row 56.
        return class_5607.method_32110(mesh, 64, 64);
    }

    @Override
    public void method_2819(class_10035 s) {
        super.method_2819(s);
        // Outside a round the model animates like PATROL.
        int state = ClientState.inGame > 0f ? ClientState.maniacState : PATROL;
        float t = s.field_53328;      // age in ticks
        float ls = s.field_53451;     // limb amplitude
        float lp = s.field_53450;     // limb position (distance walked)
        // The attacking flag from the renderer also counts as alert, so the lunge pose can show
        // outside CHASE, ATTACK and RECOVER.
        boolean alert = state == CHASE || state == ATTACK || state == RECOVER || s.field_53422;

        // head follows the look direction, with a slow sway outside the chase
        head.field_3675 = s.field_53447 * 0.017453292f;
        // The factor 0.017453292 is π/180 and converts degrees to radians.
        head.field_3654 = s.field_53448 * 0.017453292f;
        // When calm, the head roll sways between 0.11 and 0.17 around 0.14. When alert, it stays
        // fixed at 0.05.
        head.field_3674 = alert ? 0.05f : 0.14f + class_3532.method_15374(t * 0.03f) * 0.03f;

        // breathing bob and walk phase (faster stride when alert)
        float bob = class_3532.method_15374(t * 0.08f) * 0.025f;
        // The stride factor is 0.75 when alert and 0.5 when calm, so the same distance walked
        // gives 1.5x the leg cycles.
        float walk = lp * (alert ? 0.75f : 0.5f);
        rightLeg.field_3654 = class_3532.method_15362(walk) * 0.9f * ls;
        // The left leg runs half a cycle behind the right with a larger amplitude (1.3 vs 0.9), so
        // the gait is asymmetric.
        leftLeg.field_3654 = class_3532.method_15362(walk + (float) Math.PI) * 1.3f * ls;
        // legs straight
        rightLeg.field_3675 = leftLeg.field_3675 = 0f;
        rightLeg.field_3674 = leftLeg.field_3674 = 0f;
        // Body and coat always receive the same pitch.
        body.field_3654 = coat.field_3654 = (alert ? 0.38f : 0.2f) + bob;

        // relaxed arms: slight forward incline, gentle opposite swing, rest slightly outward
        rightArm.field_3654 = 0.1f + class_3532.method_15362(walk + (float) Math.PI) * 0.35f * ls;
        rightArm.field_3675 = 0f;
        rightArm.field_3674 = 0.06f;
        leftArm.field_3654 = class_3532.method_15362(walk) * (alert ? 1.1f : 0.6f) * ls + bob * 2f;
        leftArm.field_3675 = 0f;
        leftArm.field_3674 = -0.08f - class_3532.method_15374(t * 0.05f) * 0.03f;

        // The lunge is subtracted after the base swing, so it offsets the walk motion rather than
        // replacing it.
        if (alert) {
            float lunge = 0.9f;
            leftArm.field_3654 -= lunge;
            rightArm.field_3654 -= 0.35f;
        }
        // Only ManiacModel.State carries this flag. Carrying takes priority over both the DORMANT
        // and the STUNNED poses.
        if (s instanceof State ns && ns.carrying) {
            // Carrying: body leans forward, left arm raised to hold the load,
            // right arm keeps swinging with the walk.
            float swing = class_3532.method_15374(walk) * ls;
            body.field_3654 = coat.field_3654 = 0.32f + bob;
            head.field_3674 = -0.22f + swing * 0.05f;
            // Caps the head pitch at 0.35 while carrying. Smaller values from the look direction
            // pass through unchanged.
            head.field_3654 = Math.min(head.field_3654, 0.35f);
            // At -1.95 rad (about 112°), the left arm is raised above the shoulder.
            leftArm.field_3654 = -1.95f + swing * 0.05f;
            leftArm.field_3675 = 0.12f;
            leftArm.field_3674 = 0.08f;
            rightArm.field_3654 = 0.15f + class_3532.method_15362(walk + (float) Math.PI) * 0.5f * ls;
            rightArm.field_3674 = 0.14f;
        } else if (state == DORMANT) {
            head.field_3654 = 0.75f;             // heavy droop
            head.field_3674 = 0.3f;              // and a tilt
            body.field_3654 = coat.field_3654 = 0.32f + bob * 0.5f;
            rightArm.field_3654 = leftArm.field_3654 = 0.05f;
        } else if (state == STUNNED) {
            // Stunned standing: unsteady wobble.
            float wobble = class_3532.method_15374(t * 0.35f);
            head.field_3654 = 0.6f + wobble * 0.15f;   // head nodding
            head.field_3674 = wobble * 0.5f;           // sway
            body.field_3654 = coat.field_3654 = 0.45f; // bent over
            rightArm.field_3654 = 0.2f;
            leftArm.field_3654 = 0.15f;
            rightArm.field_3674 = 0.25f + wobble * 0.1f;
            leftArm.field_3674 = -0.25f + wobble * 0.1f;
        }

        // Kneel while crouching: the blend moves over about 0.3 s and is eased
        // with a smoothstep.
        long now = class_156.method_658();
        // dt is clamped to at most 0.1 s, so the first frame (kneelMs = 0) or a long pause moves
        // the blend by at most 0.1/0.3 ≈ 0.33 of the range.
        float dt = class_3532.method_15363((now - kneelMs) / 1000.0f, 0f, 0.1f);
        kneelMs = now;
        kneel = class_3532.method_15348(kneel, s.field_53465 == net.minecraft.class_4050.field_18081 ? 1f : 0f, dt / 0.3f);
        // This is the smoothstep 3k²−2k³. For example, kneel 0.5 gives 0.5 and kneel 0.25 gives
        // about 0.156.
        float k = kneel * kneel * (3f - 2f * kneel);
        // how far the whole model is lowered, in model units
        float drop = 8f * k;
        // At k = 0 every lerp below would return its current value, so this guard only saves the
        // work.
        if (k > 0f) {
            float crouchSwing = Math.abs(class_3532.method_15374(t * 0.35f));
            // Each lerp moves from the walk pose toward the kneel pose by k, so the parts blend in
            // instead of snapping.
            rightLeg.field_3654 = class_3532.method_16439(k, rightLeg.field_3654, 1.35f);
            leftLeg.field_3654 = class_3532.method_16439(k, leftLeg.field_3654, -1.2f);
            leftLeg.field_3674 = class_3532.method_16439(k, 0f, -0.12f);
            body.field_3654 = coat.field_3654 = class_3532.method_16439(k, body.field_3654, 0.7f);
            head.field_3654 = class_3532.method_16439(k, head.field_3654, 0.85f);
            head.field_3674 = class_3532.method_16439(k, head.field_3674, 0.08f);
            // arms reach down and pump while kneeling
            rightArm.field_3654 = class_3532.method_16439(k, rightArm.field_3654, -0.7f + 0.3f * crouchSwing);
            leftArm.field_3654 = class_3532.method_16439(k, leftArm.field_3654, -0.85f + 0.35f * crouchSwing);
            rightArm.field_3674 = class_3532.method_16439(k, rightArm.field_3674, -0.12f);
            leftArm.field_3674 = class_3532.method_16439(k, leftArm.field_3674, 0.12f);
        }
        // melee swing pose while attacking with an empty main hand
        if (s.field_53424 == net.minecraft.class_1543.class_1544.field_7211 && !s.method_65578().method_65606())
            net.minecraft.class_4896.method_29351(rightArm, leftArm, s.field_53423, s.field_53427, t);

        // Shoulders follow the body lean; the head sits just in front of and
        // above them.
        float inc = body.field_3654;
        // At lean 0.2 the shoulders sit at the layer pivot (-1.8, 2.4). At lean 0.7 (full kneel),
        // sin(0.5)·10 ≈ 4.79 and (1−cos 0.5)·10 ≈ 1.22 move them to about (-6.6, 3.6).
        rightArm.field_3655 = leftArm.field_3655 = -1.8f - class_3532.method_15374(inc - 0.2f) * 10f;
        rightArm.field_3656 = leftArm.field_3656 = 2.4f + (1f - class_3532.method_15362(inc - 0.2f)) * 10f;
        // The head keeps a fixed offset (-0.4, -1.8) from the right shoulder, so it follows the
        // lean.
        head.field_3655 = rightArm.field_3655 - 0.4f;
        head.field_3656 = rightArm.field_3656 - 1.8f;
        // Lower every part by the kneel drop.
        body.field_3656 = coat.field_3656 = rightLeg.field_3656 = leftLeg.field_3656 = 12f + drop;
        // The arms and head add the drop on top of their lean-based values. A full kneel adds 8.
        rightArm.field_3656 += drop;
        leftArm.field_3656 += drop;
        head.field_3656 += drop;
    }

    @Override public class_630 method_2838() { return head; }

    @Override
    public void method_2803(class_10035 s, class_1306 arm, class_4587 matrices) {
        // The field_54014 transform is applied before the arm's, so the held item follows both.
        // Any arm other than field_6182 uses rightArm.
        field_54014.method_22703(matrices);
        (arm == class_1306.field_6182 ? leftArm : rightArm).method_22703(matrices);
    }

}
