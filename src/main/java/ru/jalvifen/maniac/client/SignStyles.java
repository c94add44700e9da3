package ru.jalvifen.maniac.client;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10444;
import net.minecraft.class_11659;
import net.minecraft.class_11971;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2478;
import net.minecraft.class_2508;
import net.minecraft.class_2551;
import net.minecraft.class_2561;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_4608;
import net.minecraft.class_4719;
import net.minecraft.class_5481;
import net.minecraft.class_7713;
import net.minecraft.class_7833;
import net.minecraft.class_811;
import net.minecraft.class_8242;
import net.minecraft.class_9334;

/**
 * Custom sign rendering: each sign style gets its own plate model, and the text is fitted to the
 * plate, broken onto two lines where that lets it be drawn larger, and centred.
 */
@Environment(EnvType.CLIENT)
public final class SignStyles {
    private SignStyles() {}

    private static final int FULL_BRIGHT = 15728880;

    @Environment(EnvType.CLIENT)
    private enum Style {
        ROOM("room", 0.25f, 8.0f, 7.35f, 9.4f, 3.5f, 0.0115f, 0xFF22386E),
        SAFE("safe", 0.3f, 10.9f, 8.0f, 6.6f, 4.0f, 0.0125f, 0xFFF2F6F0),
        NOTE("note", 0.06f, 8.0f, 7.9f, 11.0f, 7.0f, 0.0085f, 0xFF22307E),
        HANGING("hanging", 8.25f, 8.0f, 5.1f, 10.2f, 3.0f, 0.0115f, 0xFF22386E),
        STAND("stand", 8.25f, 8.0f, 12.85f, 9.4f, 3.5f, 0.0115f, 0xFF22386E);

        final class_1799 plate;
        /** Where the text plane sits along the rotated Z, in sign pixels. */
        final float faceZ;
        /** Text centre on the face, in sign pixels. */
        final float cx;
        final float cy;
        /** Text area in sign pixels; lines are scaled down to fit it. */
        final float w;
        final float h;
        /** Largest text scale. */
        final float maxScale;
        final int ink;

        Style(String model, float faceZ, float cx, float cy, float w, float h, float maxScale, int ink) {
            class_1799 s = new class_1799(class_1802.field_8407);
            s.method_57379(class_9334.field_54199, class_2960.method_60655("jalvifen_maniac", "sign/" + model));
            this.plate = s;
            this.faceZ = faceZ;
            this.cx = cx;
            this.cy = cy;
            this.w = w;
            this.h = h;
            this.maxScale = maxScale;
            this.ink = ink;
        }
    }

    /**
     * Submits the sign's plate and text. False means there is no text or the block has no style —
     * the caller falls back to vanilla rendering.
     */
    @SuppressWarnings("null")
    public static boolean submit(class_11971 state, class_4587 poseStack, class_11659 col) {
        List<String> front = lines(state.field_62739, state.field_62743);
        List<String> back = lines(state.field_62740, state.field_62743);
        // Nothing to draw on either side, so vanilla rendering takes over before any style lookup.
        if (front.isEmpty() && back.isEmpty()) return false;

        class_2680 bs = state.field_62674;
        Style style = style(bs);
        if (style == null) return false;

        long seed = class_3532.method_15389(state.field_62673);
        boolean lit = state.field_62739 != null && state.field_62739.method_49856()
                && style == Style.SAFE; // glowing text on a safe plate is drawn full bright
        int light = lit ? FULL_BRIGHT : state.field_62676;

        poseStack.method_22903();
        // Rotations pivot on the block centre, which is why the text offsets later subtract 0.5.
        poseStack.method_46416(0.5f, 0.5f, 0.5f);
        poseStack.method_22907(class_7833.field_40716.rotationDegrees(-((class_2478) bs.method_26204()).method_49814(bs)));
        // each sign gets its own slight tilt, derived from its position
        poseStack.method_22907(class_7833.field_40718.rotationDegrees(tilt(style, seed)));

        class_310 mc = class_310.method_1551();
        class_10444 plate = new class_10444();
        mc.method_65386().method_65598(plate, style.plate, class_811.field_4315, null, null, 0);
        plate.method_65604(poseStack, col, light, class_4608.field_21444, 0);

        class_327 font = mc.field_1772;
        if (!front.isEmpty()) write(font, poseStack, col, style, front, light);

        boolean twoSided = style == Style.HANGING || style == Style.STAND;
        // A stand sign with an empty back draws nothing on its rear.
        List<String> rear = back.isEmpty() && style == Style.HANGING ? front : back; // a hanging sign shows its front on both sides
        if (twoSided && !rear.isEmpty()) {
            // A half turn lets the rear text reuse the same face coordinates.
            poseStack.method_22907(class_7833.field_40716.rotationDegrees(180f));
            write(font, poseStack, col, style, rear, light);
        }
        poseStack.method_22909();
        return true;
    }

    private static Style style(class_2680 bs) {
        if (bs.method_26204() instanceof class_2551 ws) {
            class_4719 wt = ws.method_24025();
            if (wt == class_4719.field_42837) return Style.SAFE;
            if (wt == class_4719.field_21676) return Style.NOTE;
            return Style.ROOM;
        }
        if (bs.method_26204() instanceof class_7713) return Style.HANGING;
        if (bs.method_26204() instanceof class_2508) return Style.STAND;
        return null;
    }

    /** Slight tilt, fixed per block position. */
    private static float tilt(Style style, long seed) {
        // Bits 8–15 give j: 0 maps to -1, 255 maps to 1.
        float j = ((seed >>> 8) & 0xFF) / 255f * 2f - 1f; // jitter in [-1,1]
        return switch (style) {
            // About one position in eight has bits 20–22 all zero. Those plates lean 4.5–6.5° in
            // j's direction.
            case ROOM -> ((seed >>> 20) & 7) == 0 // most plates hang true; a few lean hard
                    ? Math.copySign(4.5f + 2f * Math.abs(j), j) : j * 1.2f;
            case SAFE -> j * 0.6f;
            case NOTE -> j * 4.0f; // the sign that tilts most
            case STAND -> j * 0.6f;
            case HANGING -> j * 1.5f;
        };
    }

    private static List<String> lines(class_8242 text, boolean filtered) {
        List<String> out = new ArrayList<>();
        if (text == null) return out;
        for (class_2561 c : text.method_49877(filtered)) out.add(c.getString().strip());
        while (!out.isEmpty() && out.getFirst().isEmpty()) out.removeFirst();
        while (!out.isEmpty() && out.getLast().isEmpty()) out.removeLast();
        return out;
    }

    /**
     * Writes the text: a single line (except on notes) may be broken in two first, then the lines are
     * scaled to fit and centred vertically. A trailing line starting with "№" is drawn larger.
     */
    private static void write(class_327 font, class_4587 ps, class_11659 col, Style st, List<String> lines, int light) {
        // A break is tried only for exactly one line, and never on notes.
        if (lines.size() == 1 && st != Style.NOTE) lines = maybeBreak(font, st, lines.getFirst());

        int n = lines.size();
        float[] weight = new float[n];
        float units = 0;
        for (int i = 0; i < n; i++) {
            weight[i] = st != Style.NOTE && i == n - 1 && n > 1 && lines.get(i).startsWith("№") ? 1.7f : 1f;
            // Each line takes 10 units times its weight, minus 1 for the missing gap after the
            // last line. Two lines ending with "№" take 10 + 17 − 1 = 26 units.
            units += 10f * weight[i];
        }
        units -= 1f; // no line gap after the last line
        // Sign pixels are divided by 16 to get block units.
        float w = st.w / 16f, h = st.h / 16f;
        float base = Math.min(st.maxScale, h / units);
        float[] s = new float[n];
        float height = 0;
        for (int i = 0; i < n; i++) {
            int tw = font.method_1727(lines.get(i));
            // An empty line keeps the weighted base scale, so it still takes up its row height.
            s[i] = tw == 0 ? base * weight[i] : Math.min(base * weight[i], w / tw);
            height += s[i] * (i == n - 1 ? 8f : 10f);
        }

        float x = st.cx / 16f - 0.5f;
        // The first line starts half the total height above the text centre. Each line then steps
        // down by its own scale × 10.
        float y = st.cy / 16f - 0.5f + height / 2f;
        // The text sits 0.0015 of a block in front of the plate face.
        float z = st.faceZ / 16f - 0.5f + 0.0015f;
        for (int i = 0; i < n; i++) {
            String line = lines.get(i);
            if (!line.isEmpty()) {
                class_5481 seq = class_2561.method_43470(line).method_30937();
                ps.method_22903();
                ps.method_46416(x, y, z);
                // The Y scale is negative so that lines run downward from y.
                ps.method_22905(s[i], -s[i], s[i]);
                col.method_73478(ps, -font.method_30880(seq) / 2f, 0, seq, false, class_327.class_6415.field_33995, light, st.ink, 0, 0);
                ps.method_22909();
            }
            y -= s[i] * 10f;
        }
    }

    /** Breaks on the space closest to the middle — if two lines can be drawn noticeably larger. */
    private static List<String> maybeBreak(class_327 font, Style st, String line) {
        int best = -1;
        // This picks the space nearest the middle, and the earliest one wins a tie. For "AB CD
        // EF", the spaces at 2 and 5 are compared with a middle of 4, so 5 is chosen.
        for (int i = line.indexOf(' '); i >= 0; i = line.indexOf(' ', i + 1)) {
            if (best < 0 || Math.abs(i - line.length() / 2) < Math.abs(best - line.length() / 2)) best = i;
        }
        float w = st.w / 16f, h = st.h / 16f;
        // One line is sized against 9 units of height, two lines against 19 (10 + 9).
        float one = Math.min(Math.min(st.maxScale, h / 9f), w / font.method_1727(line));
        if (best < 0) return List.of(line);
        String a = line.substring(0, best).strip(), b = line.substring(best + 1).strip();
        float two = Math.min(Math.min(st.maxScale, h / 19f), w / Math.max(font.method_1727(a), font.method_1727(b)));
        // The break is used only if it makes the text more than 15% larger.
        return two > one * 1.15f ? List.of(a, b) : List.of(line);
    }
}
