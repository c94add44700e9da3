package ru.jalvifen.maniac;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_124;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1657;
import net.minecraft.class_1661;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1934;
import net.minecraft.class_1937;
import net.minecraft.class_21;
import net.minecraft.class_22;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_3532;
import net.minecraft.class_6880;
import net.minecraft.class_9209;
import net.minecraft.class_9279;
import net.minecraft.class_9290;
import net.minecraft.class_9334;
import net.minecraft.class_9428;
import net.minecraft.server.MinecraftServer;

import ru.jalvifen.maniac.net.PsihNet;

/**
 * Hospital plan item.
 *
 * Each player gets a map of their own, painted from the bitmaps shipped in
 * data/jalvifen_maniac/hospital_map/: one per floor for the whole plan and one at
 * double resolution for the close-up.
 *
 * A right click switches between the whole floor and a 2x crop around the player. The
 * crop is a plain copy out of the bigger bitmap, and markers are redrawn on every
 * refresh, so stale ones are removed.
 */
public final class HospitalMap {
    /**
     * The plan covers 128 blocks per axis from MIN_X/MIN_Z, so CENTER_X = -11 + 64 and CENTER_Z =
     * 12 + 64 put the map's centre in its middle.
     */
    public static final int CENTER_X = 53;
    public static final int CENTER_Z = 76;
    private static final int MIN_X = -11;
    private static final int MIN_Z = 12;
    /** World span of the close-up view, in blocks per axis. */
    private static final int CLOSE_SPAN = 64;

    /**
     * Map ids are handed out upward from here and restart at this value in every setup.
     */
    private static final int FIRST_ID = 67101;

    // Heights at which the second and third floor plans take over.
    private static final double SECOND_Y = 4.5;
    private static final double THIRD_Y = 10.5;
    public static final int FLOORS = 3;

    private static final String TAG = "psih_map";

    /**
     * Per-player state; x0/z0 equal MIN_X/MIN_Z whenever the whole floor is shown.
     */
    private static final class View {
        final class_9209 id;
        class_22 data;
        boolean close;
        int floor;
        /** Top-left corner of the crop in world coordinates (close view only). */
        int x0;

        int z0;
        /** Whether the pixels last painted were the close view. */
        boolean shownClose;
        Set<String> marks = new HashSet<>();
        /**
         * Starts far enough back that the first toggle always passes the 6-tick debounce.
         */
        int lastToggle = -100;

        View(class_9209 id) {
            this.id = id;
        }
    }

    /** Index = floor number. */
    private static final byte[][] whole = new byte[4][];

    /**
     * Index 0 stays null in both arrays; floors are numbered 1 to FLOORS.
     */
    private static final byte[][] closeUp = new byte[4][];

    private static final Map<UUID, View> views = new HashMap<>();
    private static int nextId = FIRST_ID;

    private HospitalMap() {
    }

    public static void setup(MinecraftServer server) {
        for (int f = 1; f <= FLOORS; f++) {
            // The whole plan is 128x128 bytes, one per block; the close-up is 256x256, two bytes
            // per block on each axis.
            whole[f] = read("floor" + f + ".bin", 128 * 128);
            closeUp[f] = read("floor" + f + "_x2.bin", 256 * 256);
        }
        views.clear();
        nextId = FIRST_ID;
    }

    private static byte[] read(String name, int size) {
        String path = "/data/jalvifen_maniac/hospital_map/" + name;
        try (InputStream in = HospitalMap.class.getResourceAsStream(path)) {
            if (in == null) {
                throw new IOException("missing " + path);
            }
            byte[] b = in.readAllBytes();
            if (b.length != size) {
                throw new IOException(path + " has " + b.length + " bytes, expected " + size);
            }
            return b;
        } catch (IOException e) {
            JalvifenManiac.LOGGER.error("[map] cannot load the hospital plan", e);
            // A missing or wrongly sized file leaves an all-zero array of the expected size, so
            // paint never indexes past the end.
            return new byte[size];
        }
    }

    public static boolean is(class_1799 stack) {
        class_9279 data = stack.method_58694(class_9334.field_49628);
        // Both the item kind and the custom-data flag are needed; a plain map of the same item is
        // not a plan.
        return stack.method_31574(class_1802.field_8204) && data != null
                && data.method_57461().method_68566(TAG, false);
    }

    /**
     * Binds the item to the player's map and sets its name and tooltip.
     */
    private static void label(class_1799 stack, View v) {
        stack.method_57379(class_9334.field_49646, v.id);
        stack.method_57379(class_9334.field_50239, title(v));
        stack.method_57379(class_9334.field_49632, new class_9290(List.of(
                class_2561.method_43470("Возьмите в руку, чтобы рассмотреть")
                        .method_27692(class_124.field_1080),
                class_2561.method_43470("ПКМ — крупный план / весь этаж")
                        .method_27692(class_124.field_1080),
                class_2561.method_43470("Белая стрелка — вы, синие — другие врачи")
                        .method_27692(class_124.field_1063),
                class_2561.method_43470("Флажки — выход, лестница, электрощит")
                        .method_27692(class_124.field_1063),
                class_2561.method_43470("Этаж переключается сам")
                        .method_27692(class_124.field_1063))));
    }

    private static class_2561 title(View v) {
        return class_2561.method_43470("План больницы · " + v.floor + " этаж"
                + (v.close ? " · крупно" : "")).method_27692(class_124.field_1065);
    }

    /** The floor plan to show for a player, from their own height. */
    private static int floorOf(class_1657 p) {
        return floorAt(p.method_23318());
    }

    public static int floorAt(double y) {
        // A player at y 4.5 is on floor 2, at y 10.5 on floor 3, and anything lower is floor 1.
        return y >= THIRD_Y ? 3 : y >= SECOND_Y ? 2 : 1;
    }

    public static void give(class_3222 player) {
        // One map per player, never two.
        class_1661 inv = player.method_31548();
        for (int s = 0; s < inv.method_5439(); s++) {
            if (is(inv.method_5438(s))) {
                inv.method_5447(s, class_1799.field_8037);
            }
        }

        // A returning player keeps the same map id, so the old map data is reused.
        View v = views.computeIfAbsent(player.method_5667(),
                u -> new View(new class_9209(nextId++)));
        // Every new map opens on the whole floor.
        v.close = false;
        refresh(player, v);

        class_1799 stack = new class_1799(class_1802.field_8204);
        class_2487 tag = new class_2487();
        tag.method_10556(TAG, true);
        stack.method_57379(class_9334.field_49628, class_9279.method_57456(tag));
        label(stack, v);

        // The hotbar slot right of the selected one if it is empty; otherwise anywhere
        // in the inventory, or dropped when it is full.
        int next = (inv.method_67532() + 1) % class_1661.method_7368();
        if (inv.method_5438(next).method_7960()) {
            inv.method_5447(next, stack);
        } else if (!inv.method_7394(stack)) {
            player.method_7328(stack, false);
        }
    }

    public static class_1269 onUse(class_1657 player, class_1268 hand) {
        if (!is(player.method_5998(hand))) {
            return class_1269.field_5811;
        }
        if (!(player instanceof class_3222 sp)) {
            // Client side: the result depends on whether the key was freshly pressed.
            return Flashlight.freshPress.getAsBoolean() ? class_1269.field_5812 : class_1269.field_5814;
        }

        View v = views.get(sp.method_5667());
        int now = sp.method_51469().method_8503().method_3780();
        // Toggles closer than 6 ticks apart are swallowed, with the same result as a real toggle,
        // so one press cannot flip the view twice.
        if (v == null || now - v.lastToggle < 6) {
            return class_1269.field_21466;
        }
        v.lastToggle = now;
        v.close = !v.close;
        sp.method_51469()
                .method_8396(null, sp.method_24515(), class_3417.field_17481, class_3419.field_15248, 0.5F, v.close ? 1.15F : 0.9F);
        sp.method_7353(class_2561.method_43470(v.close ? "Крупный план — вокруг вас" : "Весь этаж")
                .method_27692(class_124.field_1065), true);
        refresh(sp, v);
        return class_1269.field_21466;
    }

    /**
     * Every 5 ticks, refreshes the map of every player who has one.
     */
    public static void tick(MinecraftServer server) {
        // Redraws run every 5th server tick only.
        if (server.method_3780() % 5 != 0) {
            return;
        }
        for (class_3222 p : server.method_3760().method_14571()) {
            View v = views.get(p.method_5667());
            if (v == null && p.method_31548().method_55753(HospitalMap::is)) {
                // Carried since before this server session — it stays readable.
                v = new View(new class_9209(nextId++));
                views.put(p.method_5667(), v);
            }
            if (v != null) {
                refresh(p, v);
            }
        }
    }

    /**
     * Redraws one player's map: bounds, which floor it shows, and where the doctors are.
     * <p>
     * Both views are painted from the shipped bitmaps.
     */
    private static void refresh(class_3222 p, View v) {
        class_3218 level = p.method_51469().method_8503().method_30002();
        int floor = floorOf(p);

        // Close view: a crop around the player, aligned to even blocks and kept inside
        // the plan.
        int x0 = MIN_X;
        int z0 = MIN_Z;
        if (v.close) {
            // Even alignment keeps the 2x crop on whole source pixel pairs. For x = 53 the crop
            // starts at 52 - 32 = 20 and shows blocks 20 to 83. The clamp upper bound CENTER_X +
            // 64 = MIN_X + 128 keeps the 64-block crop inside the plan.
            x0 = class_3532.method_15340(
                    Math.floorDiv(class_3532.method_15357(p.method_23317()), 2) * 2 - 32,
                    MIN_X, CENTER_X);
            z0 = class_3532.method_15340(
                    Math.floorDiv(class_3532.method_15357(p.method_23321()), 2) * 2 - 32,
                    MIN_Z, CENTER_Z);
        }

        class_22 data = level.method_17891(v.id);
        // A map missing from the level, or replaced by another object, is recreated; its marker
        // set is cleared because the new data has no decorations.
        boolean fresh = data == null || data != v.data;
        if (fresh) {
            // A locked overworld map.
            data = new class_22(CENTER_X, CENTER_Z, (byte) 0, false, false, true, class_1937.field_25179);
            level.method_17890(v.id, data);
            v.data = data;
            v.marks.clear();
        }

        // Pixels are copied only when the floor, view or crop changed; markers are redrawn every time.
        boolean moved = fresh || floor != v.floor || x0 != v.x0 || z0 != v.z0 || v.close != v.shownClose;
        v.shownClose = v.close;
        // These must be stored before paint, which reads them from the view.
        v.floor = floor;
        v.x0 = x0;
        v.z0 = z0;
        if (moved) {
            paint(data, v);
            // Tell the client which part of the plan the map shows.
            if (ServerPlayNetworking.canSend(p, PsihNet.MapView.TYPE)) {
                ServerPlayNetworking.send(p, new PsihNet.MapView(v.id.comp_2315(), floor, v.close, x0, z0));
            }
        }

        // Relabel plan items that carry another map id or an outdated title.
        class_1661 inv = p.method_31548();
        // The title includes the floor and view, so items are relabelled whenever either changes.
        class_2561 title = title(v);
        for (int s = 0; s < inv.method_5439(); s++) {
            class_1799 st = inv.method_5438(s);
            if (is(st)
                    && (!v.id.equals(st.method_58694(class_9334.field_49646))
                    || !title.equals(st.method_58694(class_9334.field_50239)))) {
                label(st, v);
            }
        }

        mark(level, p, v);
    }

    private static void paint(class_22 data, View v) {
        if (v.close) {
            byte[] src = closeUp[v.floor];
            // With the crop clamped, ox and oz reach at most (53 + 11) * 2 = 128, so the last
            // index read is 255.
            int ox = (v.x0 - MIN_X) * 2;
            int oz = (v.z0 - MIN_Z) * 2;
            for (int z = 0; z < 128; z++) {
                for (int x = 0; x < 128; x++) {
                    data.method_32365(x, z, src[(oz + z) * 256 + ox + x]);
                }
            }
        } else {
            byte[] src = whole[v.floor];
            for (int z = 0; z < 128; z++) {
                for (int x = 0; x < 128; x++) {
                    data.method_32365(x, z, src[z * 128 + x]);
                }
            }
        }
    }

    private static void mark(class_3218 level, class_3222 self, View v) {
        Set<String> placed = new HashSet<>();
        MinecraftServer server = level.method_8503();
        // Outside a game only the player's own arrow is drawn, and the removal loop below clears
        // every other marker.
        boolean active = ManiacManager.gameActive(server);

        put(v, placed, "me", class_21.field_91, self.method_23317(), self.method_23321(), self.method_36454(), null);

        if (active) {
            for (class_3222 q : server.method_3760().method_14571()) {
                if (q != self && ManiacManager.isDoctor(q) && q.method_68876() != class_1934.field_9219
                        && !q.method_29504() && floorOf(q) == v.floor) {
                    // Keys are per name, so each doctor moves one marker instead of adding a new
                    // one each refresh.
                    put(v, placed, "doc:" + q.method_5820(), class_21.field_83,
                            q.method_23317(), q.method_23321(), q.method_36454(),
                            class_2561.method_43470(q.method_5820()));
                }
            }
            // The exit is on the ground floor.
            if (v.floor == 1) {
                put(v, placed, "exit", class_21.field_94, 53.5, 43.0, 180.0F,
                        class_2561.method_43470("Выход"));
            }

            if (v.floor < FLOORS) {
                put(v, placed, "stairs", class_21.field_96, 53.5, 58.0, 180.0F,
                        class_2561.method_43470("Лестница"));
            }
            if (v.floor >= 2 && WorldPatch.has("floor3")) {
                boolean hall = WorldPatch.has("floor3b");
                // The upper stairs marker moves when the floor3b patch is present.
                put(v, placed, "stairs3", class_21.field_96, hall ? 46.5 : 42.5, hall ? 58.0 : 59.5, 180.0F,
                        class_2561.method_43470(v.floor == 2 ? "Лестница наверх" : "Лестница"));
            }

            // The power panel, shown on its own floor.
            class_243 gen = PowerPanel.pos();
            if (floorAt(gen.field_1351) == v.floor) {
                put(v, placed, "generator", class_21.field_92, gen.field_1352, gen.field_1350, 180.0F,
                        class_2561.method_43470("Электрощит"));
            }
        }

        // Anything that was here before but is not any more goes away.
        for (String key : v.marks) {
            if (!placed.contains(key)) {
                // Only keys present last time and absent now are removed; keys placed again were
                // already overwritten by put.
                v.data.method_32368(key);
            }
        }
        v.marks = placed;
    }

    private static void put(View v, Set<String> placed, String key, class_6880<class_9428> type,
                            double x, double z, float rot, class_2561 name) {
        double k = v.close ? 2.0 : 1.0;
        // Markers are placed in the map's own frame starting at MIN_X. On the whole view this is
        // the world position; on the close view a point 32 blocks into the crop lands at -11 + 64
        // = 53, the centre.
        double mx = MIN_X + k * (x - v.x0);
        double mz = MIN_Z + k * (z - v.z0);
        v.data.method_107(type, null, key, mx, mz, rot, name);
        placed.add(key);
    }
}
