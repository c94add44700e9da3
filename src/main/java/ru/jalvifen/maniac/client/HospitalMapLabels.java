/*
 * Adds room captions to map items the server has described through onView, and draws marker names
 * as small text of its own. beforeRender and render bracket the stock map drawing for the same
 * state. beforeRender takes each marker's name into stashed so the stock pass skips it. render
 * draws the captions for the view's floor, then gives the names back by list position and draws
 * them itself. The captions are read from the bundled JSON on the first render.
 */
package ru.jalvifen.maniac.client;

import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10090;
import net.minecraft.class_11659;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_3532;
import net.minecraft.class_4587;

import ru.jalvifen.maniac.net.PsihNet;

/**
 * Подписи помещений на картах корпуса. Подписи берутся из labels.json; имена маркеров
 * карты рисуются здесь же мелким текстом вместо стандартных.
 */
@Environment(EnvType.CLIENT)
public final class HospitalMapLabels {
    private HospitalMapLabels() {
    }

    /**
     * Colour ints passed to the text call: room captions, text background, marker names.
     */
    private static final int INK = -12899810;
    private static final int PAPER = -1055025;
    private static final int MARK_INK = -14800294;

    /**
     * One caption: floor, text, world x/z of its centre, room width in the same units, and whether
     * it is a hall.
     */
    @Environment(EnvType.CLIENT)
    private record Label(int floor, class_2561 text, float x, float z, float width, boolean hall) {}
    /**
     * How a map shows the plan: which floor, whether it is close (double scale), and the world
     * origin subtracted from label coordinates.
     */
    @Environment(EnvType.CLIENT)
    private record View(int floor, boolean close, int x0, int z0) {}

    /** Вид карты по её id, присланный сервером. */
    private static final Map<Integer, View> views = new HashMap<>();
    /** Имена маркеров, снятые перед отрисовкой, в порядке списка маркеров. */
    private static final List<class_2561> stashed = new ArrayList<>();

    static void onView(PsihNet.MapView v) {
        views.put(v.mapId(), new View(v.floor(), v.close(), v.x0(), v.z0()));
    }

    static void reset() {
        views.clear();
    }

    private static View viewOf(class_10090 state) {
        // Only texture ids of the form minecraft:map/<number> match; "map/12" looks up view 12,
        // and any other id or a non-numeric tail gives null.
        if (state.field_53638 == null || !state.field_53638.method_12836().equals("minecraft")) return null;
        String path = state.field_53638.method_12832();
        if (!path.startsWith("map/")) return null;
        try {
            return views.get(Integer.parseInt(path.substring(4)));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Снимает имена маркеров, чтобы стандартная отрисовка их не показала. */
    public static void beforeRender(class_10090 state) {
        // Cleared first so names from another map can't leak in; maps with no view keep their
        // stock names.
        stashed.clear();
        if (viewOf(state) == null) return;
        for (var d : state.field_53639) {
            stashed.add(d.field_53645);
            d.field_53645 = null;
        }
    }

    /** Рисует подписи помещений и возвращает маркерам снятые имена. */
    public static void render(class_10090 state, class_4587 pose,
            class_11659 out, boolean inFrame, int light) {
        View v = viewOf(state);
        if (v == null) return;
        // Loaded once; after that labels is non-null even if the file was missing or broken.
        if (labels == null) load();
        class_327 font = class_310.method_1551().field_1772;
        float k = v.close ? 2f : 1f; /* масштаб плана в пикселях карты */
        for (Label l : labels) {
            if (l.floor != v.floor) continue;
            // World offset to map pixels; for example x = 150, x0 = 100 on a close map gives px =
            // 100.
            float px = (l.x - v.x0) * k;
            float pz = (l.z - v.z0) * k;
            // Captions whose centre falls outside the inner area of the map are skipped.
            if (px < 4 || px > 124 || pz < 3 || pz > 125) continue;
            /* Холлы — фиксированным размером, палаты — по ширине помещения. */
            float room = l.width * k;
            float s;
            if (l.hall) {
                s = (v.close ? 0.75f : 0.5f);
            } else {
                // Scale fits the text to the room width plus 2 px; a close map with room 20 px and
                // text 40 px gives 22/40 = 0.55, under the 0.60 cap.
                s = class_3532.method_15363((room + 2f) / font.method_27525(l.text), 0f,
                        v.close ? 0.60f : 0.42f);
                /* Слишком мелкую подпись на дальней карте пропускаем, на ближней — увеличиваем до минимума. */
                if (s < (v.close ? 0.30f : 0.26f)) {
                    if (!v.close) continue;
                    s = 0.30f;
                }
            }
            // Raised by 4·s so the scaled text sits roughly centred on the point, and drawn
            // slightly off the map plane.
            text(pose, out, font, l.text, px, pz - 4f * s, s, -0.015f, INK, light);
        }
        int i = 0;
        for (var d : state.field_53639) {
            // Names are matched by index to the list in beforeRender; extra markers get null and
            // are skipped.
            class_2561 name = i < stashed.size() ? stashed.get(i) : null;
            i++;
            if (name == null) continue;
            // The name is restored before the frame check, so markers not drawn here keep their
            // names too.
            d.field_53645 = name;
            if (inFrame && !d.field_53644) continue;
            float s = v.close ? 0.42f : 0.36f;
            // Marker coordinates are halved and shifted by 64 into map pixels; the name sits 4.5
            // px below the marker.
            text(pose, out, font, name, d.field_53641 / 2f + 64f,
                    d.field_53642 / 2f + 64f + 4.5f, s, -0.025f, MARK_INK, light);
        }
        // Emptied so the next map starts without leftovers.
        stashed.clear();
    }

    private static void text(class_4587 pose, class_11659 out, class_327 font,
                             class_2561 text, float cx, float y, float s, float z, int color, int light) {
        float w = font.method_27525(text);
        /* По центру, но не за краями карты. */
        float x = class_3532.method_15363(cx - w * s / 2f, 1f, 127f - w * s);
        // Push and pop keep the translate and scale local to this one caption.
        pose.method_22903();
        pose.method_46416(x, y, z);
        pose.method_22905(s, s, -1f);
        pose.method_46416(0f, 0f, 0.1f);
        out.method_73529(1).method_73478(pose, 0f, 0f,
                text.method_30937(), false, class_327.class_6415.field_33993,
                light, color, 0, PAPER);
        pose.method_22909();
    }

    private static List<Label> labels;

    private static void load() {
        labels = new ArrayList<>();
        try (var in = HospitalMapLabels.class.getResourceAsStream(
                "/data/jalvifen_maniac/hospital_map/labels.json")) {
            // A missing resource leaves the empty list, so no captions are drawn and no further
            // load is tried.
            if (in == null) return;
            var root = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                    .getAsJsonObject();
            for (var e : root.getAsJsonArray("labels")) {
                var o = e.getAsJsonObject();
                labels.add(new Label(o.get("floor").getAsInt(),
                        class_2561.method_43470(o.get("text").getAsString()),
                        o.get("x").getAsFloat(), o.get("z").getAsFloat(), o.get("w").getAsFloat(),
                        "hall".equals(o.get("kind").getAsString())));
            }
        } catch (Exception ex) {
            // Any read or parse error drops entries already read: there are no captions rather
            // than a partial set.
            labels.clear();
        }
    }
}
