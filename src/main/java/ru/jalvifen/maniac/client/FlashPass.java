package ru.jalvifen.maniac.client;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.Std140Builder;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.systems.CommandEncoder;
import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.textures.TextureFormat;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.OptionalInt;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.world.WorldRenderEvents;
import net.minecraft.class_1011;
import net.minecraft.class_10789;
import net.minecraft.class_10799;
import net.minecraft.class_11285;
import net.minecraft.class_12136;
import net.minecraft.class_1297;
import net.minecraft.class_156;
import net.minecraft.class_1944;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_276;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4184;
import net.minecraft.class_638;
import net.minecraft.class_746;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.lwjgl.system.MemoryUtil;

import ru.jalvifen.maniac.net.PsihNet;

/**
 * Flashlight cones as light. Cells covered by a cone's fill fan are lit in a voxel light
 * volume around the camera, and the beams and the volume are composited over the scene in
 * one full-screen pass.
 */
@Environment(EnvType.CLIENT)
public final class FlashPass {
    /** At most this many beams go to the shader; the player's own beam comes first. */
    static final int MAX_BEAMS = 4;
    /** Voxel volume size in blocks, centered on the camera block. */
    private static final int VX = 40, VY = 24, VZ = 40;
    /** Light level a cell covered by a fill fan is raised to. */
    static final int FILL = 10;
    /**
     * uniform PsihFlash: inverse view-projection, then time, beam count, fill flag; the camera
     * relative to the volume corner; the camera wrapped to 512; then the per-beam data.
     */
    private static final RenderPipeline PIPELINE = RenderPipeline.builder(class_10799.field_56838)
            .withLocation(PsihNet.id("pipeline/flashlight"))
            .withVertexShader(class_2960.method_60656("core/screenquad"))
            .withFragmentShader(PsihNet.id("post/flashlight"))
            .withSampler("InSampler")
            .withSampler("DepthSampler")
            .withSampler("LightSampler")
            .withSampler("VolumeSampler")
            .withUniform("Fog", class_10789.field_60031)
            .withUniform("PsihFlash", class_10789.field_60031)
            .build();

    /** mat4, three vec4 headers, per beam origin, direction, fan origin and three axes, then 256 reach bytes per beam. */
    private static final int UBO_SIZE = 1520;

    /**
     * Keyed by entity id. tick() adds a cone when its entity becomes lit and drops it once the
     * entity is gone, removed or unlit.
     */
    private static final Int2ObjectOpenHashMap<FlashCone> cones = new Int2ObjectOpenHashMap<>();

    /** Fill fans whose covered cells are lit to FILL in the volume. */
    static volatile List<FlashCone.Fan> fills = List.of();
    /**
     * The fills list last drawn into the volume. It is compared to fills by identity, so a writer
     * must assign a new list rather than mutate the old one, or the change is never redrawn.
     */
    private static List<FlashCone.Fan> volumeFills = List.of();
    private static GpuTexture copy;
    private static GpuTexture volume;
    private static GpuTextureView copyView;
    private static GpuTextureView volumeView;
    private static class_11285 ubo;

    // Scratch of the volume update, reused on every rebuild.
    private static final byte[] blockLight = new byte[VX * VY * VZ];
    private static final byte[] skyLight = new byte[VX * VY * VZ];
    private static final boolean[] opaque = new boolean[VX * VY * VZ];
    /**
     * Per-cell light after the fill, 0 to 15, before opaque cells borrow from their neighbours.
     */
    private static final int[] DRAWN = new int[VX * VY * VZ];
    // One RGBA8 texel per cell: drawn, block and sky light, alpha 255.
    private static final ByteBuffer volumeData =
            MemoryUtil.memAlloc(VX * VY * VZ * 4);
    private static class_2338 volumeAt = class_2338.field_10980;
    private static boolean volumeDirty;
    /** True when the volume holds light blocks; the fill is then turned off in the shader. */
    private static boolean serverLight;
    /**
     * Starts above 10 so the first update always rereads the world, even when the camera block
     * equals volumeAt.
     */
    private static int staticAge = 1000;

    private FlashPass() {
    }

    static void register() {
        ClientTickEvents.END_CLIENT_TICK.register(FlashPass::tick);
        // Drawn over the finished world, before the hand and the HUD, with this frame's projection
        // and the camera's rotation as the view.
        WorldRenderEvents.END_MAIN.register(context -> {
            class_310 mc = class_310.method_1551();
            float partial = mc.method_61966().method_60637(false);
            class_4184 camera = context.gameRenderer().method_19418();
            Matrix4f projection = context.gameRenderer().method_22973(context.gameRenderer().method_3196(camera, partial, true));
            render(projection, new Matrix4f().rotation(camera.method_23767().conjugate(new Quaternionf())), partial);
        });
    }

    /** Off while a shader pack is in use. */
    static boolean enabled() {
        return !ShaderCompat.shaderPackInUse();
    }

    static Iterable<FlashCone> cones() {
        return cones.values();
    }

    static FlashCone cone(class_1297 entity) {
        return cones.get(entity.method_5628());
    }

    private static void tick(class_310 mc) {
        if (mc.field_1687 == null) {
            cones.clear();
            return;
        }
        // Cones are kept and pruned even while a shader pack disables drawing. Only tracing and
        // the volume update stop.
        cones.int2ObjectEntrySet().removeIf(e -> {
            class_1297 entity = mc.field_1687.method_8469(e.getIntKey());
            return entity == null || entity.method_31481() || !FlashlightOn.lit(entity);
        });
        for (class_1297 entity : mc.field_1687.method_18112()) {
            if (FlashlightOn.lit(entity) && !cones.containsKey(entity.method_5628())) {
                cones.put(entity.method_5628(), new FlashCone(entity));
            }
        }
        if (!enabled()) return;

        // A remote cone is traced at half rate, staggered by entity id; the player's own, always.
        class_243 cam = mc.field_1773.method_19418().method_71156();
        for (FlashCone cone : cones.values()) {
            // The tick count plus the id must be even. For example, id 7 is traced on odd ticks
            // and id 8 on even ticks. The distance test below compares squares: 48 * 48 = 2304.
            boolean due = cone.entity == mc.field_1724
                    || (mc.field_1687.method_75260() + cone.entity.method_5628() & 1) == 0;
            // Cones farther than 48 blocks from the camera are not traced.
            if (due && cone.entity.method_73189().method_1025(cam) < 48 * 48) cone.tick();
        }
        // With no cones the volume is left as it was. render() returns early on no cones anyway.
        if (!cones.isEmpty()) updateVolume(mc.field_1687, mc.field_1773.method_19418().method_19328());
    }

    /**
     * Rereads the world when the camera block moved or after more than 10 ticks in place,
     * and redraws the fills when they changed.
     */
    private static void updateVolume(class_638 level, class_2338 camBlock) {
        // The corner sits half the size below the camera block, so the volume spans -20..+19 in x
        // and z and -12..+11 in y.
        class_2338 at = camBlock.method_10069(-VX / 2, -VY / 2, -VZ / 2);
        List<FlashCone.Fan> now = fills;
        boolean moved = !at.equals(volumeAt);
        // Short-circuit: staticAge only counts ticks spent in place. A move rereads at once and
        // resets it.
        if (moved || ++staticAge > 10) {
            staticAge = 0;
            volumeAt = at;

            // Block light and solidity come from the world alone: read them only here, the
            // fills are re-applied below.
            boolean lightBlocks = false;
            class_2338.class_2339 p = new class_2338.class_2339();
            for (int y = 0; y < VY; y++) {
                for (int z = 0; z < VZ; z++) {
                    for (int x = 0; x < VX; x++) {
                        p.method_10103(at.method_10263() + x, at.method_10264() + y, at.method_10260() + z);
                        // x varies fastest, then z, then y. This matches the texture VX wide and
                        // VY * VZ tall, whose row is y * VZ + z.
                        int i = (y * VZ + z) * VX + x;
                        class_2680 block = level.method_8320(p);
                        opaque[i] = block.method_26216();
                        if (block.method_27852(class_2246.field_31037)) lightBlocks = true;
                        blockLight[i] = (byte) level.method_8314(class_1944.field_9282, p);
                        skyLight[i] = (byte) level.method_8314(class_1944.field_9284, p);
                    }
                }
            }
            serverLight = lightBlocks;
        } else if (now == volumeFills) {
            return;
        }
        volumeFills = now;

        int[] drawn = DRAWN;
        for (int y = 0; y < VY; y++) {
            for (int z = 0; z < VZ; z++) {
                for (int x = 0; x < VX; x++) {
                    int i = (y * VZ + z) * VX + x;
                    int light = blockLight[i];
                    // The fill only raises light. Cells already at FILL or above, and opaque
                    // cells, skip the fan tests.
                    if (light < FILL && !opaque[i]) {
                        double cx = volumeAt.method_10263() + x + 0.5;
                        double cy = volumeAt.method_10264() + y + 0.5;
                        double cz = volumeAt.method_10260() + z + 0.5;
                        for (FlashCone.Fan fan : now) {
                            if (FlashCone.fills(fan, cx, cy, cz)) {
                                light = FILL;
                                break;
                            }
                        }
                    }
                    drawn[i] = light;
                }
            }
        }

        // Opaque cells take the brightest light of their open neighbours, so their faces
        // sample the light of the room they open onto.
        ByteBuffer out = volumeData.clear();
        for (int y = 0; y < VY; y++) {
            for (int z = 0; z < VZ; z++) {
                for (int x = 0; x < VX; x++) {
                    int i = (y * VZ + z) * VX + x;
                    int outDrawn = drawn[i];
                    int outBlock = blockLight[i];
                    int outSky = skyLight[i];
                    // A block is lit from the room it opens onto, never through itself.
                    if (opaque[i]) {
                        outSky = 0;
                        outBlock = 0;
                        outDrawn = 0;
                        for (int k = 0; k < 6; k++) {
                            int nx = x + (k == 0 ? 1 : k == 1 ? -1 : 0);
                            int ny = y + (k == 2 ? 1 : k == 3 ? -1 : 0);
                            int nz = z + (k == 4 ? 1 : k == 5 ? -1 : 0);
                            if (nx < 0 || ny < 0 || nz < 0 || nx >= VX || ny >= VY || nz >= VZ) continue;
                            int ni = (ny * VZ + nz) * VX + nx;
                            if (opaque[ni]) continue;
                            outDrawn = Math.max(outDrawn, drawn[ni]);
                            outBlock = Math.max(outBlock, blockLight[ni]);
                            outSky = Math.max(outSky, skyLight[ni]);
                        }
                    }
                    // Light 0..15 is scaled to 0..255: 15 * 17 = 255.
                    out.put((byte) (outDrawn * 17)).put((byte) (outBlock * 17)).put((byte) (outSky * 17)).put((byte) 255);
                }
            }
        }
        // Flipped so the texture upload reads exactly VX * VY * VZ * 4 bytes from position 0.
        out.flip();
        volumeDirty = true;
    }

    /** Draws up to MAX_BEAMS beams and the light volume in one full-screen pass over the scene. */
    public static void render(Matrix4f projection, Matrix4f view, float partial) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1687 == null || cones.isEmpty() || !enabled()) return;
        class_4184 camera = mc.field_1773.method_19418();
        class_243 cam = camera.method_71156();

        List<Beam> beams = new ArrayList<>();
        for (FlashCone cone : cones.values()) {
            FlashCone.Fan fan = cone.fan;
            if (fan == null) continue;
            // Squared distance, so 40 * 40 = 1600 means fans more than 40 blocks from the camera
            // get no beam.
            if (fan.origin.method_1025(cam) > 40 * 40) continue;
            beams.add(beam(mc, camera, cone, fan, partial));
        }
        if (beams.isEmpty()) return;
        // The player's own beam first.
        beams.sort(Comparator.comparing(Beam::own).reversed());
        if (beams.size() > MAX_BEAMS) beams = beams.subList(0, MAX_BEAMS);

        class_276 main = mc.method_1522();
        GpuDevice device = RenderSystem.getDevice();
        // The scene copy must match the main target, so it is rebuilt whenever the window size
        // changes.
        if (copy == null || copy.getWidth(0) != main.field_1482 || copy.getHeight(0) != main.field_1481) {
            if (copy != null) {
                copyView.close();
                copy.close();
            }
            copy = device.createTexture(() -> "psih flashlight scene", 5, TextureFormat.RGBA8,
                    main.field_1482, main.field_1481, 1, 1);
            copyView = device.createTextureView(copy);
        }
        if (volume == null) {
            volume = device.createTexture(() -> "psih flashlight light", 5, TextureFormat.RGBA8,
                    VX, VY * VZ, 1, 1);
            volumeView = device.createTextureView(volume);
            volumeDirty = volumeData.limit() == VX * VY * VZ * 4;
        }
        if (ubo == null) {
            ubo = new class_11285(() -> "psih flashlight", 130, UBO_SIZE);
        }

        CommandEncoder encoder = device.createCommandEncoder();
        if (volumeDirty) {
            volumeDirty = false;
            encoder.writeToTexture(volume, volumeData, class_1011.class_1012.field_4997, 0, 0, 0, 0, VX, VY * VZ);
        }
        // The pass draws into the main target, so it samples this copy of the scene instead of the
        // target it writes.
        encoder.copyTextureToTexture(main.method_30277(), copy, 0, 0, 0, 0, 0, main.field_1482, main.field_1481);

        // Inverse view-projection, for rebuilding world positions from depth.
        Matrix4f inverse = new Matrix4f(projection).mul(view).invert();
        // Writes 64 + 3 * 16 + 24 * 16 + 4 * 256 = 1520 bytes, exactly UBO_SIZE. The order must
        // match the PsihFlash block in the shader.
        try (GpuBuffer.MappedView mapped = encoder.mapBuffer(ubo.method_71119(), false, true)) {
            Std140Builder builder = Std140Builder.intoBuffer(mapped.data());
            builder.putMat4f(inverse);
            boolean fillOn = !fills.isEmpty() && !serverLight;
            // The fill flag is 0 when fills are shaded and 1 when there are none or the volume
            // holds light blocks.
            builder.putVec4(
                    // Seconds, wrapped every hour.
                    (float) (class_156.method_658() % 3_600_000L / 1000.0), beams.size(),
                    fillOn ? 0 : 1, 0);
            // The camera relative to the volume corner, then the camera wrapped to 512.
            builder.putVec4((float) (cam.field_1352 - volumeAt.method_10263()), (float) (cam.field_1351 - volumeAt.method_10264()),
                    (float) (cam.field_1350 - volumeAt.method_10260()), 0);
            // Double remainder keeps the sign, so -700 gives -188, not 324.
            builder.putVec4((float) (cam.field_1352 % 512), (float) (cam.field_1351 % 512), (float) (cam.field_1350 % 512), 0);
            // All MAX_BEAMS slots are always written to keep the layout fixed. An empty slot sits
            // 1000 blocks below the camera with strength 0.
            for (int i = 0; i < MAX_BEAMS; i++) {
                Beam beam = i < beams.size() ? beams.get(i) : null;
                if (beam == null) {
                    builder.putVec4(0, -1e3f, 0, 0);
                } else {
                    builder.putVec4(
                            (float) (beam.origin.field_1352 - cam.field_1352), (float) (beam.origin.field_1351 - cam.field_1351),
                            (float) (beam.origin.field_1350 - cam.field_1350), beam.strength);
                }
            }
            for (int i = 0; i < MAX_BEAMS; i++) {
                Beam beam = i < beams.size() ? beams.get(i) : null;
                if (beam == null) {
                    builder.putVec4(0, 0, 1, 0);
                } else {
                    // w marks the player's own beam.
                    builder.putVec4(
                            (float) beam.dir.field_1352, (float) beam.dir.field_1351, (float) beam.dir.field_1350,
                            beam.own ? 1 : 0);
                }
            }
            // Fan origins relative to the camera, TAN_GRID in w.
            for (int i = 0; i < MAX_BEAMS; i++) {
                FlashCone.Fan fan = i < beams.size() ? beams.get(i).fan : null;
                if (fan == null) builder.putVec4(0, -1e3f, 0, (float) FlashCone.TAN_GRID);
                else builder.putVec4(
                        (float) (fan.origin.field_1352 - cam.field_1352), (float) (fan.origin.field_1351 - cam.field_1351),
                        (float) (fan.origin.field_1350 - cam.field_1350), (float) FlashCone.TAN_GRID);
            }
            // Axis-major: the four fwd vectors, then the four right, then the four up.
            for (int axis = 0; axis < 3; axis++) for (int i = 0; i < MAX_BEAMS; i++) {
                FlashCone.Fan fan = i < beams.size() ? beams.get(i).fan : null;
                class_243 v = fan == null ? new class_243(0, 0, 1)
                        : (axis == 0 ? fan.fwd : axis == 1 ? fan.right : fan.up);
                builder.putVec4((float) v.field_1352, (float) v.field_1351, (float) v.field_1350, 0);
            }
            // An absent beam reads as full reach (255). Reach bytes are packed four to an int,
            // sixteen to an ivec4.
            int cells = 256;
            for (int i = 0; i < MAX_BEAMS; i++) {
                byte[] reach = i < beams.size() ? beams.get(i).fan.reach : null;
                for (int k = 0; k < cells; k += 16) {
                    int[] words = new int[4];
                    for (int c = 0; c < 4; c++) for (int n = 0; n < 4; n++) {
                        // Each reach array must hold at least 256 bytes. & 0xFF stops sign
                        // extension. Bytes 1, 2, 3, 4 pack to 0x04030201.
                        int reachVal = reach == null ? 255 : (reach[k + c * 4 + n] & 0xFF);
                        words[c] |= reachVal << (n * 8);
                    }
                    builder.putIVec4(words[0], words[1], words[2], words[3]);
                }
            }
        }

        class_12136 samplers = RenderSystem.getSamplerCache();
        try (RenderPass pass = encoder.createRenderPass(() -> "psih flashlight", main.method_71639(), OptionalInt.empty())) {
            pass.setPipeline(PIPELINE);
            pass.setUniform("Fog", RenderSystem.getShaderFog());
            pass.setUniform("PsihFlash", ubo.method_71119());
            pass.bindTexture("InSampler", copyView, samplers.method_75294(FilterMode.NEAREST));
            pass.bindTexture("DepthSampler", main.method_71640(), samplers.method_75294(FilterMode.NEAREST));
            // The light map texture.
            pass.bindTexture("LightSampler", mc.field_1773.method_22974().method_71650(), samplers.method_75294(FilterMode.LINEAR));
            pass.bindTexture("VolumeSampler", volumeView, samplers.method_75294(FilterMode.LINEAR));
            // Three vertices: one full-screen triangle from the screenquad vertex shader.
            pass.draw(0, 3);
        }
        ubo.method_71121();
    }

    @Environment(EnvType.CLIENT)
    private record Beam(class_243 origin, class_243 dir, float strength, boolean own, FlashCone.Fan fan) {
    }

    private static Beam beam(class_310 mc, class_4184 camera, FlashCone cone, FlashCone.Fan fan, float partial) {
        class_1297 entity = cone.entity;
        // Only the local player's beam follows the camera and hand bob when method_19333 is false.
        // Other beams use the entity's lens and look.
        if (entity == mc.field_1724 && !camera.method_19333()) {
            class_746 p = mc.field_1724;
            // The look direction lagged a third of the way toward the hand bob.
            float pitch = p.method_5695(partial);
            float yaw = p.method_5705(partial);
            float xBob = class_3532.method_16439(partial, p.field_3914, p.field_3916);
            float yBob = class_3532.method_16439(partial, p.field_3931, p.field_3932);
            // The look moves 30% toward the bob: pitch 0 with xBob 10 gives 3.
            class_243 look = class_243.method_1030(pitch - (pitch - xBob) * 0.3f, yaw - (yaw - yBob) * 0.3f);
            class_243 eye = camera.method_71156();
            class_243 fwd = new class_243(camera.method_19335());
            class_243 up = new class_243(camera.method_19336());
            class_243 left = new class_243(camera.method_35689());
            // The hand sits 0.30 right, 0.27 below and 0.4 ahead of the eye.
            class_243 origin = eye.method_1019(left.method_1021(-0.30)).method_1019(up.method_1021(-0.27)).method_1019(fwd.method_1021(0.4));
            // From the hand toward the point 10 blocks along the look.
            class_243 dir = eye.method_1019(look.method_1021(10.0)).method_1020(origin).method_1029();
            return new Beam(origin, dir, 1, true, fan);
        }
        // Remote beams are drawn at 0.85 strength, against 1 for the player's own.
        return new Beam(FlashCone.lens(entity, partial), entity.method_5828(partial), 0.85f, false, fan);
    }
}
