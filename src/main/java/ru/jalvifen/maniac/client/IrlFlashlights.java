package ru.jalvifen.maniac.client;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_310;

/**
 * One question for the rest of the mod: is an IrLite patched shader pack switched on right now?
 *
 * It also keeps IrLite's light editor closed during an online round for players not in creative.
 */
@Environment(EnvType.CLIENT)
public final class IrlFlashlights {

    /**
     * Checked once, when the class loads.
     */
    static final boolean PRESENT = FabricLoader.getInstance().isModLoaded("irl-redactor");

    /** Marker file inside a pack the editor patched. */
    static final String MARKER = "irlite_patched.txt";

    /** The editor screen class, matched by name only so this file loads whether or not the editor is here. */
    private static final String EDITOR = "org.qualet.irlredactor.editor.LightEditorScreen";

    /**
     * The marker check re-runs only when the pack name changes. A pack patched later under the
     * same name stays unpatched here until the name changes.
     */
    private static String checkedPack;
    private static boolean patchedPack;

    private IrlFlashlights() {}

    static void register() {
        if (!PRESENT) return;
        // Once the client is up, tune IrLite, write the cookie and prepare the shader pack.
        ClientLifecycleEvents.CLIENT_STARTED
                .register(client -> IrlBridge.start());
        // Inside an online round, a player not in creative cannot keep IrLite's editor open: it is closed
        // the tick it appears.
        ClientTickEvents.END_CLIENT_TICK.register(mc -> {
            // All conditions must hold at once. Nothing is closed outside an online round or
            // without a player.
            if (mc.field_1755 != null && RoundState.onServer && mc.field_1724 != null && !mc.field_1724.method_68878()
                    && mc.field_1755.getClass().getName().equals(EDITOR)) {
                mc.method_1507(null);
            }
        });
    }

    public static boolean active() {
        // A null pack name always counts as not patched.
        if (!PRESENT || !ShaderCompat.shaderPackInUse()) return false;
        String pack = ShaderCompat.packName();
        if (!Objects.equals(pack, checkedPack)) {
            checkedPack = pack;
            patchedPack = pack != null && patched(pack);
        }
        return patchedPack;
    }

    static Path shaderpacks() {
        return class_310.method_1551().field_1697.toPath().resolve("shaderpacks");
    }

    /** True when the pack's folder carries the editor's patch marker. */
    static boolean patched(String pack) {
        // Only a pack folder can hold the marker; for a zip pack this returns false.
        return Files.isRegularFile(shaderpacks().resolve(pack).resolve(MARKER));
    }
}
