/*
 * Runs select at most once per config directory. It returns early without Entity Model Features or
 * when the marker exists, otherwise it finds the last FA+Player zip and adds it to options.txt.
 * Any IOException or RuntimeException, including a resourcePacks line that is not a JSON array, is
 * logged and swallowed.
 */
package ru.jalvifen.maniac.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;

import ru.jalvifen.maniac.JalvifenManiac;

/**
 * Selects a Fresh Animations pack from the resource packs folder when Entity Model Features
 * is loaded, by adding it to the resource pack list in options.txt.
 *
 * <p>This happens once: a marker file in the config dir records that it was done, so a later
 * choice made by hand stays.
 */
@Environment(EnvType.CLIENT)
final class FreshAnimations {
    private static final String PREFIX = "FA+Player";

    private FreshAnimations() {
    }

    static void select() {
        FabricLoader loader = FabricLoader.getInstance();
        if (!loader.isModLoaded("entity_model_features")) return;
        Path marker = loader.getConfigDir().resolve("jalvifen_maniac").resolve("fresh_animations_selected");
        if (Files.exists(marker)) return;
        Path game = loader.getGameDir();
        try {
            Optional<Path> pack = find(game.resolve("resourcepacks"));
            // With no matching pack nothing is written, not even the marker, so a pack dropped in
            // later is still picked up on the next call.
            if (pack.isEmpty()) return;
            addToOptions(game.resolve("options.txt"), "file/" + pack.get().getFileName());
            // The marker is written only after options.txt succeeds, so a failure there leaves no
            // marker and the next call tries again.
            Files.createDirectories(marker.getParent());
            Files.writeString(marker, pack.get().getFileName() + "\n");
            JalvifenManiac.LOGGER.info("[anim] selected {}", pack.get().getFileName());
        } catch (IOException | RuntimeException e) {
            JalvifenManiac.LOGGER.warn("[anim] could not select Fresh Animations: {}", e.toString());
        }
    }

    /** The last matching zip by file name. */
    private static Optional<Path> find(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) return Optional.empty();
        try (Stream<Path> files = Files.list(dir)) {
            // Only regular files whose names start with PREFIX and end in .zip are candidates; a
            // missing folder yields empty.
            return files.filter(p -> {
                String n = p.getFileName().toString();
                // The maximum compares names character by character, so FA+Player-1.9.zip wins
                // over FA+Player-1.10.zip.
                return n.startsWith(PREFIX) && n.endsWith(".zip") && Files.isRegularFile(p);
            }).max(Comparator.comparing(p -> p.getFileName().toString()));
        }
    }

    private static void addToOptions(Path options, String id) throws IOException {
        // A missing options.txt starts as an empty list, and the writes below then create the
        // file.
        List<String> lines = Files.isRegularFile(options)
                ? new ArrayList<>(Files.readAllLines(options, StandardCharsets.UTF_8)) : new ArrayList<>();
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            if (!line.startsWith("resourcePacks:")) continue;
            // Only the first resourcePacks line is edited; its value after the prefix is parsed as
            // a JSON array.
            JsonArray packs = JsonParser.parseString(line.substring("resourcePacks:".length())).getAsJsonArray();
            // The id is already listed, so the file is left untouched.
            for (JsonElement e : packs) if (id.equals(e.getAsString())) return;
            packs.add(id);
            lines.set(i, "resourcePacks:" + packs);
            Files.write(options, lines, StandardCharsets.UTF_8);
            return;
        }
        // No resourcePacks line exists, so one is appended listing vanilla first and then the
        // pack.
        JsonArray packs = new JsonArray();
        packs.add("vanilla");
        packs.add(id);
        lines.add("resourcePacks:" + packs);
        Files.write(options, lines, StandardCharsets.UTF_8);
    }
}
