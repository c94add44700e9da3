package ru.jalvifen.maniac.client;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.ints.IntOpenHashSet;

import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.stream.Stream;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.minecraft.class_1011;
import net.minecraft.class_1297;
import net.minecraft.class_1306;
import net.minecraft.class_1657;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_3959;
import net.minecraft.class_3965;
import net.minecraft.class_5819;

import org.qualet.irl.light.LightRegistry;
import org.qualet.irl.patcher.IrlPatch;
import org.qualet.irl.patcher.IrlPatchApplier;
import org.qualet.irl.patcher.IrlPatchParser;
import org.qualet.irl.patcher.PatchResult;

import ru.jalvifen.maniac.JalvifenManiac;

/**
 * Connects the mod to IrLite ("IrL Redactor").
 *
 * While an IrLite-patched shader pack is in use, every lit flashlight (ours and the nearest few of the
 * other players) is registered with IrLite as a spot light, with shadows for our own torch and for the
 * nearest other one when it is close enough.
 *
 * On start it also turns IrLite's light settings down, writes the flashlight cookie texture and, on a
 * background thread, prepares an IrLite-patched copy of the player's Iris pack and switches to it.
 */
@Environment(EnvType.CLIENT)
public final class IrlBridge {

    /** The torch: full outer and inner cone angles in degrees, reach and brightness. */
    private static final float OUTER_DEG = 62f, INNER_DEG = 44f, RANGE = 24f, INTENSITY = 2.3f;
    /** Warm light colour. */
    private static final float R = 1.0f, G = 0.90f, B = 0.74f;
    /** Base of the light ids; each player takes two. */
    private static final long ID = 0x5053_4800_0000_0000L;
    /** Other players' torches are shown up to FAR blocks away; the nearest casts shadows within SHADOW_RANGE. */
    private static final double FAR = 36.0, SHADOW_RANGE = 12.0;
    /** At most this many torches of other players. */
    private static final int OTHERS = 3;

    /**
     * This name is both the file written under the cookies folder and the key that the layer is
     * resolved by.
     */
    private static final String COOKIE = "jalvifen_flashlight_v2.png";

    /**
     * The light takes cosines of half-angles: 62 degrees gives cos 31 ≈ 0.857, and 44 degrees
     * gives cos 22 ≈ 0.927.
     */
    private static final float COS_OUTER = (float) Math.cos(Math.toRadians(OUTER_DEG / 2));
    private static final float COS_INNER = (float) Math.cos(Math.toRadians(INNER_DEG / 2));

    /** The way each spotlight is actually pointing, easing toward where it should be. */
    private static final Int2ObjectOpenHashMap<class_243> aim = new Int2ObjectOpenHashMap<>();
    /**
     * 0 means no frame yet, and the first frame then uses 0.05 s.
     */
    private static long lastFrame;
    /**
     * MIN_VALUE means not looked up yet. A failed lookup leaves -1, so the lookup runs only once
     * per session.
     */
    private static int cookieLayer = Integer.MIN_VALUE;
    private static final class_5819 flicker = class_5819.method_43047();
    /**
     * Written into the marker of each BSL options file that gets lightened.
     */
    private static final String LIGHT_VERSION = "2";

    private IrlBridge() {}

    /**
     * Runs once when the client starts. Preparing the pack reads and may write files, so it runs
     * off the main thread; the daemon flag keeps the thread from holding the JVM open at exit.
     */
    static void start() {
        tune();
        writeCookie();
        Thread packThread = new Thread(IrlBridge::preparePack, "jalvifen-irl-patch");
        packThread.setDaemon(true);
        packThread.start();
    }

    /** Turns IrLite's volumetric light and shadow settings down to cheaper values. */
    private static void tune() {
        // Names must match the static fields exactly, and each boxed value must suit the field's
        // type: 28.0f for a float field, since a Double is refused.
        Object[][] cheaper = {
                {"vlSteps", 14}, {"vlMaxDist", 28.0f}, {"vlShadowStride", 4},
                {"vlNoiseStride", 4}, {"vlDitherTemporal", true},
                {"shadowQuality", 0}, {"shadowBlockRadius", 12}, {"shadowBakeBudget", 2},
                {"outline", false}, {"autoLights", false},
        };
        try {
            Class<?> config = Class.forName("org.qualet.irlredactor.light.LightConfig");
            // The first failure ends the loop; fields already set stay set.
            for (Object[] k : cheaper) config.getField((String) k[0]).set(null, k[1]);
        } catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
            JalvifenManiac.LOGGER.warn("[irl] could not tune the light settings: {}", e.toString());
        }
    }

    /**
     * Registers this frame's flashlight spots: our own and the nearest few lit ones of other players.
     */
    public static void emit() {
        class_310 mc = class_310.method_1551();
        long now = System.nanoTime();
        // dt is in seconds, capped at 0.1 so a stall cannot snap the beam. A 16.7 ms frame gives
        // 0.0167.
        float dt = lastFrame == 0L ? 0.05f : Math.min((now - lastFrame) / 1_000_000_000f, 0.1f);
        lastFrame = now;

        // Clearing the aims means that, once active again, beams start from the current look
        // instead of easing from an old direction.
        if (mc.field_1687 == null || !IrlFlashlights.active()) {
            aim.clear();
            return;
        }

        float pt = mc.method_61966().method_60637(false);
        // This is frame-rate independent: at dt 0.0167, ease = 1 - e^-0.367 ≈ 0.31; at the 0.1 cap
        // it is ≈ 0.89.
        float ease = 1f - (float) Math.exp(-dt * 22f);
        IntOpenHashSet seen = new IntOpenHashSet();
        class_243 cam = mc.field_1773.method_19418().method_71156();

        List<class_1657> torches = new ArrayList<>();
        for (class_1297 e : mc.field_1687.method_18112()) {
            class_1297 body = holder(e);
            if (!(body instanceof class_1657 other)) continue;
            if (other == mc.field_1724 || !FlashlightOn.lit(other)) continue;
            // The squared distance is compared with FAR squared, 1296, which avoids a square root.
            if (other.method_5707(cam) >= FAR * FAR) continue;
            torches.add(other);
        }
        torches.sort(Comparator.comparingDouble(p -> p.method_5707(cam)));
        // Keeps only the OTHERS nearest.
        if (torches.size() > OTHERS) torches.subList(OTHERS, torches.size()).clear();

        // The caster is picked before our own player goes in at index 0, so it is the nearest
        // other player, and only within 12 blocks (144 squared). Our own torch always casts
        // shadows, so at most two beams do.
        class_1657 caster = !torches.isEmpty() && torches.get(0).method_5707(cam) < SHADOW_RANGE * SHADOW_RANGE
                ? torches.get(0) : null;
        // Our own torch is added whatever its distance and does not count toward OTHERS.
        if (mc.field_1724 != null && FlashlightOn.lit(mc.field_1724)) torches.add(0, mc.field_1724);

        for (class_1657 p : torches) {
            seen.add(p.method_5628());
            class_243 want = p.method_5828(pt);
            // Keyed by entity id. A player with no entry takes the wanted direction at once,
            // without easing.
            class_243 have = aim.get(p.method_5628());
            // Ease the beam toward where the player looks.
            have = have == null ? want : have.method_35590(want, ease).method_1029();
            aim.put(p.method_5628(), have);
            spot(mc, p, pt, have, p == mc.field_1724 || p == caster);
        }
        // Drops players no longer lit or in range, so the map holds only this frame's torches.
        aim.keySet().retainAll(seen);
    }

    /** Whoever is holding the torch for this entity: itself, or its disguise stand-in. */
    private static class_1297 holder(class_1297 e) {
        if (e instanceof class_1657) return e;
        return Disguises.standIn(e);
    }

    private static void spot(class_310 mc, class_1657 p, float pt, class_243 look, boolean castShadow) {
        // Start the beam at the hand holding the torch, pulled back toward the eye if a wall is in the way.
        float yaw = p.method_5705(pt) * (float) (Math.PI / 180.0);
        // The two checks are compared: when both hold or both fail the beam starts on the left;
        // when only one holds it starts on the right.
        boolean leftHand = BottomHud.isFlashlight(p.method_6047()) == (p.method_6068() == class_1306.field_6182);
        double side = leftHand ? -1.0 : 1.0;
        class_243 right = new class_243(-class_3532.method_15362(yaw) * side, 0, -class_3532.method_15374(yaw) * side);
        class_243 eye = p.method_5836(pt);
        // The lamp is 0.35 ahead along the look, 0.26 to the side and 0.24 below the eye.
        class_243 from = eye.method_1019(look.method_1021(0.35)).method_1019(right.method_1021(0.26)).method_1031(0, -0.24, 0);
        class_3965 wall = mc.field_1687.method_17742(new class_3959(eye, from,
                class_3959.class_3960.field_17558, class_3959.class_242.field_1348, p));
        // Placing the lamp 80% of the way from the eye to the hit point keeps it out of the wall.
        if (wall.method_17783() == class_239.class_240.field_1332) from = eye.method_35590(wall.method_17784(), 0.8);

        float boost = INTENSITY;
        // A nearly empty battery makes our own torch flicker.
        if (p == mc.field_1724 && ClientState.flashCharge < 0.125f) boost *= 0.5f + 0.4f * flicker.method_43057();

        // Two ids per player: the spot and a small glow at the lamp.
        long id = ID + p.method_5628() * 2L;
        LightRegistry.registerSpot(from.field_1352, from.field_1351, from.field_1350,
                (float) look.field_1352, (float) look.field_1351, (float) look.field_1350,
                R, G, B, boost, RANGE, COS_OUTER, COS_INNER,
                false, false, 0.65f, 0.03f, 0.50f, 0.04f, castShadow,
                cookie(), 0f, 1f, 0f, id);
        // The glow sits 0.15 behind the lamp along the look.
        LightRegistry.registerPoint(from.field_1352 - look.field_1352 * 0.15, from.field_1351 - look.field_1351 * 0.15,
                from.field_1350 - look.field_1350 * 0.15,
                R, G, B, 0.35f, 2.4f, false, false, 0f, 0f, 0f, 0f, false, id + 1);
    }

    /** The flashlight cookie's texture layer, resolved once through IrLite; -1 when it is not available. */
    private static float cookie() {
        if (cookieLayer == Integer.MIN_VALUE) {
            cookieLayer = -1;
            try {
                Method resolve = Class.forName("org.qualet.irlredactor.light.cookie.CookieArray")
                        .getMethod("resolve", String.class);
                // A non-integer result throws ClassCastException, which is caught and leaves -1.
                cookieLayer = (int) resolve.invoke(null, COOKIE);
            } catch (ReflectiveOperationException | LinkageError | ClassCastException e) {
                JalvifenManiac.LOGGER.warn("[irl] no flashlight cookie: {}", e.toString());
            }
        }
        return cookieLayer;
    }

    /**
     * The beam's light pattern: a bright core in a soft cone, a dim spill around it and almost nothing at
     * the edges. Written only if it is not there, so a cookie the player drew for themselves under the
     * same name survives the next launch.
     */
    private static void writeCookie() {
        Path file = FabricLoader.getInstance().getConfigDir().resolve("irl-redactor")
                .resolve("cookies").resolve(COOKIE);
        // Any regular file already there counts, whatever it holds.
        if (Files.isRegularFile(file)) return;
        int n = 256;
        try (class_1011 img = new class_1011(n, n, false)) {
            for (int y = 0; y < n; y++) {
                for (int x = 0; x < n; x++) {
                    // u and v are the pixel centre mapped to [-1, 1]. r is 1 at the middle of each
                    // edge and about 1.41 at the corners.
                    double u = (x + 0.5) / n * 2 - 1, v = (y + 0.5) / n * 2 - 1;
                    double r = Math.sqrt(u * u + v * v);
                    double a = Math.atan2(v, u);
                    // The core is full up to r 0.06 and gone by 0.42. The shaft holds 0.34 up to
                    // 0.40 and fades to 0 at 1.0, so at r 0.5 the light is about 0.32.
                    double core = 1 - smooth(0.06, 0.42, r);
                    double shaft = 0.34 * (1 - smooth(0.40, 1.0, r));
                    // A bright ring at r 0.42 and a dark ring at 0.17.
                    double hot = 0.10 * Math.exp(-Math.pow((r - 0.42) / 0.05, 2));
                    double facet = -0.08 * Math.exp(-Math.pow((r - 0.17) / 0.035, 2));
                    // A ripple of up to 4% around the circle, faded out toward the centre and full
                    // from r 1/3.
                    double sparkle = 1.0 + 0.04 * Math.sin(a * 23 + 1.3)
                            * Math.sin(a * 7) * Math.min(1, r * 3);
                    double light = class_3532.method_15350(
                            (Math.max(core, shaft) + hot + facet) * sparkle, 0, 1);
                    // The grey value goes into all three colour bytes, with alpha FF.
                    int g = (int) Math.round(light * 255);
                    img.method_61941(x, y, 0xFF000000 | (g << 16) | (g << 8) | g);
                }
            }
            // The folders are created only once the image is built. Write failures are logged,
            // never thrown.
            Files.createDirectories(file.getParent());
            img.method_4314(file);
        } catch (IOException | RuntimeException e) {
            JalvifenManiac.LOGGER.warn("[irl] could not write the flashlight cookie: {}", e.toString());
        }
    }

    /**
     * Smoothstep: 0 at or below a, 1 at or above b, 0.5 midway. Expects a < b.
     */
    private static double smooth(double a, double b, double t) {
        double v = class_3532.method_15350((t - a) / (b - a), 0, 1);
        return v * v * (3 - 2 * v);
    }

    /**
     * Builds an IrLite-patched copy of the current Iris pack from the editor's bundled patches and
     * switches Iris onto it, once per source pack. The generated pack sits in shaderpacks/ like any other.
     */
    private static void preparePack() {
        // Runs on the background thread, and every failure is only logged. The switch itself is
        // posted to the client thread below.
        try {
            Optional<Object> iris = irisConfig();
            if (iris.isEmpty()) return;
            Object cfg = iris.get();
            if (!(boolean) cfg.getClass().getMethod("areShadersEnabled").invoke(cfg)) return;
            Optional<String> pack = (Optional<String>) cfg.getClass().getMethod("getShaderPackName").invoke(cfg);
            if (pack.isEmpty()) return;

            // BSL packs get lighter settings; an already patched pack only needs a reload when they changed.
            boolean tuned = lighten(IrlFlashlights.shaderpacks().resolve(pack.get() + ".txt"));
            if (IrlFlashlights.patched(pack.get())) {
                if (tuned) class_310.method_1551().execute(IrlBridge::reloadShaders);
                return;
            }

            // Switch each source pack only once; the marker remembers it.
            String source = pack.get();
            Path marker = FabricLoader.getInstance().getConfigDir().resolve("jalvifen_maniac")
                    .resolve("irl_switched_" + safe(source));
            // A player who later switches back to the source pack is therefore not switched again.
            if (Files.exists(marker)) return;

            Path shaderpacks = IrlFlashlights.shaderpacks();
            // "Foo.zip" gives origin "Foo" and output "Foo_IRL"; a folder "Foo" gives the same.
            String origin = source.toLowerCase(Locale.ROOT).endsWith(".zip")
                    ? source.substring(0, source.length() - 4) : source;
            String out = origin + "_IRL";
            // If patching fails, nothing is switched and no marker is written, so the next launch
            // tries again.
            if (!IrlFlashlights.patched(out) && !patch(shaderpacks.resolve(source), shaderpacks.resolve(out), origin)) return;

            // Copy the original pack's options under the new name, so the player's settings carry over.
            Path srcOptions = shaderpacks.resolve(source + ".txt");
            Path outOptions = shaderpacks.resolve(out + ".txt");
            // Existing options for the output pack are never overwritten.
            if (Files.isRegularFile(srcOptions) && !Files.exists(outOptions)) {
                Files.copy(srcOptions, outOptions, StandardCopyOption.COPY_ATTRIBUTES);
            }

            class_310.method_1551().execute(() -> {
                try {
                    cfg.getClass().getMethod("setShaderPackName", String.class).invoke(cfg, out);
                    cfg.getClass().getMethod("save").invoke(cfg);
                    Class.forName("net.irisshaders.iris.Iris").getMethod("reload").invoke(null);
                    // Mark the source as switched only after the switch went through.
                    Files.createDirectories(marker.getParent());
                    // The marker records the name of the output pack.
                    Files.writeString(marker, out + "\n");
                    JalvifenManiac.LOGGER.info("[irl] switched shaders {} -> {}", source, out);
                } catch (ReflectiveOperationException | IOException | RuntimeException ex) {
                    JalvifenManiac.LOGGER.warn("[irl] could not switch to {}: {}", out, ex.toString());
                }
            });
        } catch (ReflectiveOperationException | IOException | RuntimeException | LinkageError e) {
            JalvifenManiac.LOGGER.warn("[irl] shader pack not prepared: {}", e.toString());
        }
    }

    /**
     * Lighter settings for BSL packs: a smaller shadow map, a shorter shadow distance and no light
     * shafts. Written once per pack.
     */
    private static final String[][] LIGHT = {{"shadowMapResolution", "1024"}, {"shadowDistance", "128.0"}, {"LIGHT_SHAFT", "false"}};

    private static boolean lighten(Path options) {
        String name = options.getFileName().toString();
        // The check is on the options file name, e.g. "BSL.zip.txt".
        if (!name.startsWith("BSL") || !Files.isRegularFile(options)) return false;
        // Once this marker exists the options file is never touched again, even if the player
        // changes the settings back.
        Path marker = FabricLoader.getInstance().getConfigDir().resolve("jalvifen_maniac")
                .resolve("bsl_light_2_" + safe(name));
        if (Files.exists(marker)) return false;
        try {
            // ISO_8859_1 maps each byte to one char, so other lines round-trip byte for byte.
            List<String> lines = new ArrayList<>(Files.readAllLines(options, StandardCharsets.ISO_8859_1));
            for (String[] kv : LIGHT) {
                // Every existing line for the key goes, and one line is appended at the end.
                lines.removeIf(l -> l.startsWith(kv[0] + "="));
                lines.add(kv[0] + "=" + kv[1]);
            }
            Files.write(options, lines, StandardCharsets.ISO_8859_1);
            Files.createDirectories(marker.getParent());
            Files.writeString(marker, LIGHT_VERSION + "\n");
            JalvifenManiac.LOGGER.info("[irl] lighter shader settings in {}", name);
            return true;
        } catch (IOException | RuntimeException e) {
            JalvifenManiac.LOGGER.warn("[irl] shader settings not lightened in {}: {}", name, e.toString());
            return false;
        }
    }

    /** Reloads the Iris shaders. */
    private static void reloadShaders() {
        try {
            Class.forName("net.irisshaders.iris.Iris").getMethod("reload").invoke(null);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            JalvifenManiac.LOGGER.warn("[irl] could not reload the shaders: {}", e.toString());
        }
    }

    /** Generates the IrLite patch for this source into {@code out}. False when no bundled patch fits it. */
    private static boolean patch(Path source, Path out, String origin) throws IOException {
        // Matching is a lower-case substring test with spaces removed from the target, so "Some
        // Pack" matches "somepack_v2".
        String name = origin.toLowerCase(Locale.ROOT);
        for (String patchText : bundledPatches()) {
            IrlPatch patch;
            // A patch that does not parse is skipped.
            try { patch = IrlPatchParser.parse(patchText); } catch (Exception e) { continue; }
            if (patch.target == null || !name.contains(patch.target.toLowerCase(Locale.ROOT).replace(" ", ""))) continue;
            if (!IrlPatchApplier.validate(source, patch).ok) continue;
            // The file is only ever created here; never overwrite one the player already has.
            if (Files.exists(out)) return false;
            PatchResult done = IrlPatchApplier.apply(source, out, patch);
            JalvifenManiac.LOGGER.info("[irl] patch {} on {}: {}", patch.name, source.getFileName(), done.summary);
            // A failed apply moves on to the next patch.
            if (done.ok) return true;
        }
        return false;
    }

    /** Every {@code *.irlights} the editor ships, in the jar. */
    private static List<String> bundledPatches() throws IOException {
        List<String> out = new ArrayList<>();
        Optional<ModContainer> mod = FabricLoader.getInstance().getModContainer("irl-redactor");
        if (mod.isEmpty()) return out;
        Optional<Path> dir = mod.get().findPath("assets/irl-redactor/patches");
        if (dir.isEmpty()) return out;
        try (Stream<Path> files = Files.list(dir.get())) {
            // Sorted for a stable order; the first patch that fits wins.
            for (Path p : files.filter(f -> f.toString().endsWith(".irlights")).sorted().toList()) {
                out.add(Files.readString(p, StandardCharsets.UTF_8));
            }
        }
        return out;
    }

    /** Reads the client Iris config through reflection, or empty when Iris is not loaded. */
    static Optional<Object> irisConfig() throws ReflectiveOperationException {
        if (!FabricLoader.getInstance().isModLoaded("iris")) return Optional.empty();
        return Optional.ofNullable(Class.forName("net.irisshaders.iris.Iris")
                .getMethod("getIrisConfig").invoke(null));
    }

    /** A shader pack name safe to use as part of a marker file name. */
    private static String safe(String packName) {
        // "My Pack.zip" becomes "My_Pack.zip".
        return packName.replaceAll("[^A-Za-z0-9._-]", "_");
    }
}
