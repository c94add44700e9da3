package ru.jalvifen.maniac.client;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_310;

import org.lwjgl.openal.ALC;
import org.lwjgl.openal.ALC10;
import org.lwjgl.openal.SOFTHRTF;
import org.lwjgl.system.MemoryStack;

import ru.jalvifen.maniac.JalvifenManiac;
import ru.jalvifen.maniac.VoiceDevice;

/**
 * Directional sound setup.
 *
 * 1. {@code directionalAudio:true} is written into options.txt once, gated on
 *    a marker file rather than on the key being absent, so a player who
 *    turns it off later keeps that choice.
 *
 * 2. When the voice chat device is opened, its ALC_SOFT_HRTF setting is reset
 *    to match the game's current directional audio option.
 */
@Environment(EnvType.CLIENT)
final class DirectionalAudio {
    private static final String KEY = "directionalAudio:";

    private DirectionalAudio() {
    }

    static void setUp() {
        enableOnce();
        // The voice-chat device hook is installed here so that every later device open gets the
        // HRTF reset.
        VoiceDevice.opened = DirectionalAudio::voiceDevice;
    }

    private static void enableOnce() {
        FabricLoader loader = FabricLoader.getInstance();
        Path marker = loader.getConfigDir().resolve("jalvifen_maniac")
                .resolve("directional_audio_on");
        // Only the marker file is checked, never options.txt, so a later "false" set by the player
        // is left alone.
        if (Files.exists(marker)) {
            return; // forced only once
        }
        Path options = loader.getGameDir().resolve("options.txt");
        try {
            List<String> lines = Files.isRegularFile(options)
                    ? new ArrayList<>(Files.readAllLines(options,
                    StandardCharsets.UTF_8))
                    // no options.txt yet: start from an empty list
                    : new ArrayList<>();
            // Every existing directionalAudio line is dropped first, so exactly one remains. The
            // other lines keep their order.
            lines.removeIf(line -> line.startsWith(KEY));
            lines.add(KEY + "true");
            Files.write(options, lines, StandardCharsets.UTF_8);
            // The marker is written only after options.txt was saved, so a failed attempt is
            // retried on the next launch.
            Files.createDirectories(marker.getParent());
            Files.writeString(marker, "1\n");
            JalvifenManiac.LOGGER.info("[audio] directional audio switched on");
        } catch (IOException | RuntimeException e) {
            JalvifenManiac.LOGGER.warn("[audio] could not switch on directional audio: {}", e.toString());
        }
    }

    private static void voiceDevice(long device) {
        try {
            // the game's current directional audio setting
            boolean on = class_310.method_1551().field_1690.method_42444().method_41753();
            // The reset is attempted only when the device reports the HRTF extension.
            if (!ALC.createCapabilities(device).ALC_SOFT_HRTF) {
                JalvifenManiac.LOGGER.info("[audio] voice chat device has no HRTF support");
                return;
            }
            try (MemoryStack stack = MemoryStack.stackPush()) {
                int want = on ? ALC10.ALC_TRUE : ALC10.ALC_FALSE;
                // The attribute list is key/value pairs ended by 0.
                if (!SOFTHRTF.alcResetDeviceSOFT(device, stack.ints(
                        SOFTHRTF.ALC_HRTF_SOFT, want, 0))) {
                    JalvifenManiac.LOGGER.warn("[audio] voice chat device refused the HRTF setting");
                    return;
                }
            }
            // The status is read back after the reset and logged.
            int status = ALC10.alcGetInteger(device, SOFTHRTF.ALC_HRTF_STATUS_SOFT);
            JalvifenManiac.LOGGER.info("[audio] voice chat HRTF {} (status {})",
                    on ? "on" : "off", status);
        } catch (RuntimeException e) {
            // best-effort: a failure here only loses HRTF on the voice device
            JalvifenManiac.LOGGER.warn("[audio] voice chat HRTF: {}", e.toString());
        }
    }
}
