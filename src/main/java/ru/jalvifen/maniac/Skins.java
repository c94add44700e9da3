package ru.jalvifen.maniac;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_11891;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_1923;
import net.minecraft.class_2168;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_3532;
import net.minecraft.server.MinecraftServer;

import ru.jalvifen.maniac.net.PsihNet;

/**
 * Doctor skins, chosen at a row of mannequins in the lobby.
 *
 * Four mannequins stand in the lobby, one per look. Using one puts its look on
 * the player. When a game starts, everyone who did not pick a look by hand is
 * dealt one of the least worn looks.
 *
 * Each mannequin turns its head toward the nearest player.
 */
public final class Skins {

    private static final String TAG = "psih_look_";
    private static final String STAND_TAG = "psih_stand";
    private static final String LABEL_TAG = "psih_stand_label";

    /** A doctor look: skin id, display title and whether it uses the slim arm model. */
    public enum Look {
        SURGEON("surgeon", "Хирург", false),
        ORDERLY("orderly", "Медбрат", false),
        NURSE("nurse", "Медсестра", true),
        RESIDENT("resident", "Ординатор", true);

        public final String id;
        public final String title;
        public final boolean slim;

        Look(String id, String title, boolean slim) {
            this.id = id;
            this.title = title;
            this.slim = slim;
        }
    }

    /** A stand position and the look its mannequin wears. */
    private record Stand(class_243 at, float yaw, Look look) {}

    /** The lobby area the stands are placed in. */
    private static final class_238 LOBBY = new class_238(3, 0, 14, 17, 6, 26);

    /** The point the stands face. */
    private static final class_243 CENTER = new class_243(10, 1.0, 21.5);

    /** Four stands around the centre. */
    private static final List<Stand> STANDS = List.of(
            stand(6.5, 19.5, Look.SURGEON),
            stand(13.5, 19.5, Look.ORDERLY),
            stand(6.5, 23.5, Look.NURSE),
            stand(13.5, 23.5, Look.RESIDENT));

    /** How near a player has to be before a mannequin will look at them. */
    private static final double SEE = 8.0;
    /**
     * Ticks between two uses of a mannequin, so a double press does not swap
     * the look twice.
     */
    private static final int COOLDOWN = 12;

    private static final Random RANDOM = new Random();

    /** A player's current look, as a {@link Look} ordinal. */
    private static final Map<UUID, Integer> chosen = new HashMap<>();
    /**
     * Players who picked their look by hand since the last deal; their look
     * survives the next deal.
     */
    private static final Set<UUID> picked = new HashSet<>();

    /** The active flag of the last tick, so a game start is seen as an edge. */
    private static boolean wasActive;

    /** Who was online at the last sync. */
    private static final Set<UUID> online = new HashSet<>();
    /** The roster version each player was last sent. */
    private static final Map<UUID, Integer> sent = new HashMap<>();

    /** Roster version, bumped on a join, a leave or a changed look. */
    private static int version;

    /** The server tick of each player's last use of a mannequin, for the cooldown. */
    private static final Map<UUID, Integer> lastUse = new HashMap<>();

    /**
     * Indexed in the same order as STANDS.
     */
    private static final class_11891[] mannequins = new class_11891[STANDS.size()];
    private static boolean built;

    private Skins() {}

    private static Stand stand(double x, double z, Look look) {
        // the mannequin faces the centre
        float yaw = (float) Math.toDegrees(Math.atan2(-(CENTER.field_1352 - x), CENTER.field_1350 - z));
        return new Stand(new class_243(x, 1.0, z), yaw, look);
    }

    /** The player's look; one of the least worn looks is dealt if none is set yet. */
    public static Look look(class_3222 p) {
        Integer c = chosen.get(p.method_5667());
        if (c != null) return Look.values()[c];

        // drop any old look tags
        for (Look l : Look.values())
            p.method_5738(TAG + l.id);

        return remember(p, random(p.method_51469().method_8503(), p.method_5667()));
    }

    /** One of the least worn looks among the other online players. */
    private static Look random(MinecraftServer server, UUID self) {
        // Counts only other online players who already have a look. Example: worn [2,1,1,2] makes
        // ORDERLY and NURSE the pool.
        int[] worn = new int[Look.values().length];
        for (class_3222 o : server.method_3760().method_14571()) {
            Integer c = chosen.get(o.method_5667());
            if (c != null && !o.method_5667().equals(self)) worn[c]++;
        }

        int least = Integer.MAX_VALUE;
        for (int w : worn) least = Math.min(least, w);

        List<Look> pool = new ArrayList<>();
        for (Look l : Look.values()) if (worn[l.ordinal()] == least) pool.add(l);

        // The pool is never empty, because at least one look has the least count.
        return pool.get(RANDOM.nextInt(pool.size()));
    }

    /**
     * Deals a new look to everyone who did not pick one by hand since the last
     * deal, in random order.
     */
    private static void deal(MinecraftServer server) {
        List<class_3222> players = new ArrayList<>(server.method_3760().method_14571());
        Collections.shuffle(
                players,
                new Random(RANDOM.nextLong()));
        // clear the dealt looks first, so the least worn count only sees picked ones
        for (class_3222 p : players)
            if (!picked.contains(p.method_5667())) chosen.remove(p.method_5667());
        // Each dealt look is stored at once, so later players in the shuffled order see it. Four
        // unpicked players with no picks get four different looks.
        for (class_3222 p : players)
            if (!picked.contains(p.method_5667())) remember(p, random(server, p.method_5667()));

        // A hand pick protects the look through one deal only.
        picked.clear();
        ++version;
    }

    /** Stores the look for the player. */
    private static Look remember(class_3222 p, Look l) {
        chosen.put(p.method_5667(), l.ordinal());
        return l;
    }

    // -- stands

    /** Is this a mannequin inside the lobby? */
    public static boolean isStand(class_1297 e) {
        // Any mannequin inside the lobby box counts, tagged or not.
        return e instanceof class_11891 && LOBBY.method_1006(e.method_73189());
    }

    /** Using a lobby mannequin puts on its look. */
    public static class_1269 onUse(class_1657 player, class_1297 entity, class_1268 hand) {
        if (!isStand(entity)) return class_1269.field_5811;
        if (!(player instanceof class_3222 p)) return class_1269.field_5811;

        // The off hand gets the same result as a handled use without changing anything, so only
        // the main hand changes the look.
        if (hand != class_1268.field_5808) return class_1269.field_5812;

        int now = p.method_51469().method_8503().method_3780();
        Integer last = lastUse.get(p.method_5667());
        // Example: last use at tick 100 and now 111 gives 11, below 12, so the press is ignored.
        if (last != null && now - last < COOLDOWN) return class_1269.field_5812;

        // Recorded before the stand lookup, so a press on an unmatched mannequin or on the look
        // already worn still starts the cooldown.
        lastUse.put(p.method_5667(), now);

        Stand s = nearest(entity.method_73189());
        // nearest only matches within one block of a stand; any other mannequin inside the lobby
        // box is swallowed without effect.
        if (s == null) return class_1269.field_5812;

        // look(p) also deals and stores a look if the player has none yet, so this check can
        // change the roster as a side effect.
        if (look(p) == s.look) {
            // already wearing this look
            p.method_7353(
                    class_2561.method_43470("Вы уже в этом: " + s.look.title.toLowerCase()),
                    true);
            return class_1269.field_5812;
        }

        remember(p, s.look);

        // a look put on by hand survives the next deal
        picked.add(p.method_5667());
        ++version;

        p.method_51469().method_60511(null, p.method_23317(), p.method_23318(), p.method_23321(), class_3417.field_14581,
                class_3419.field_15248, 1.0f, 0.9f);
        p.method_7353(class_2561.method_43470("Вы переоделись: " + s.look.title.toLowerCase()), true);
        JalvifenManiac.LOGGER.info("[skins] {} is now {}", p.method_5820(), s.look.id);

        return class_1269.field_5812;
    }

    /** Only creative players can hit the stands. */
    public static class_1269 onAttack(class_1657 player, class_1297 entity) {
        return isStand(entity) && !player.method_68878()
                ? class_1269.field_5814
                : class_1269.field_5811;
    }

    private static Stand nearest(class_243 at) {
        Stand best = null;
        // A threshold of 1.0 squared means strictly less than one block away.
        double bd = 1.0; // squared distance; must be this close to count as pressed
        for (Stand s : STANDS) {
            double d = s.at.method_1025(at);
            if (d < bd) {
                bd = d;
                best = s;
            }
        }
        return best;
    }

    // -- lifecycle

    public static void tick(MinecraftServer server) {
        class_3218 level = server.method_30002();

        // build once the lobby chunk is loaded
        if (!built && level.method_37116(
                class_1923.method_37232(class_2338.method_49638(CENTER))))
            build(server, level);

        if (built) watch(level);

        // deal new looks when a game starts
        boolean active = ManiacManager.gameActive(server);
        // Deals only on the tick the game turns active, not on every active tick.
        if (active && !wasActive) deal(server);
        wasActive = active;

        // outfits are synced every 10 ticks, not every tick
        if (server.method_3780() % 10 == 0) sync(server);
    }

    /**
     * Sends {@link PsihNet.Outfits} to every player whose last sent version is
     * out of date.
     */
    private static void sync(MinecraftServer server) {
        List<class_3222> players = server.method_3760().method_14571();

        // a join or a leave changes the online set
        Set<UUID> here = new HashSet<>();
        for (class_3222 p : players) here.add(p.method_5667());
        if (!here.equals(online)) {
            online.clear();
            online.addAll(here);

            // forget players who left
            chosen.keySet().retainAll(here);
            // Players who left lose their look, their pick and their sent version; the version
            // bump resends the roster to those still here.
            picked.retainAll(here);
            sent.keySet().retainAll(here);
            ++version;
        }

        PsihNet.Outfits payload = null;
        for (class_3222 p : players) {
            Integer v = sent.get(p.method_5667());
            // A player with no sent entry, such as a newcomer, is always sent the roster.
            if (v != null && v == version) continue;
            // skip clients that cannot receive the payload
            if (!ServerPlayNetworking.canSend(p, PsihNet.Outfits.TYPE)) continue;
            // Built only when some player needs it, then shared by every send in this sync.
            if (payload == null) {
                List<PsihNet.Outfit> list = new ArrayList<>();
                for (class_3222 o : players)
                    list.add(new PsihNet.Outfit(o.method_5667(), (byte) look(o).ordinal()));
                payload = new PsihNet.Outfits(list);
            }
            ServerPlayNetworking.send(p, payload);
            sent.put(p.method_5667(), version);
        }
    }

    private static void build(MinecraftServer server, class_3218 level) {
        // Set before the work, so the build runs at most once per server run even if a command
        // fails.
        built = true;

        // remove stands left from an earlier run
        for (class_1297 e : level.method_8333(null, LOBBY,
                // and their labels too
                e_ -> e_.method_5752().contains(STAND_TAG) || e_.method_5752().contains(LABEL_TAG)))
            e.method_31472();

        class_2168 as = server.method_3739().method_9217();
        for (Stand s : STANDS) {
            String pos = s.at.field_1352 + " " + s.at.field_1351 + " " + s.at.field_1350;
            // immovable, invulnerable, persistent scenery wearing the look's skin
            server.method_3734().method_44252(
                    as,
                    "summon minecraft:mannequin " + pos +
                            " {Rotation:[" + s.yaw + "f,0f],immovable:1b,Invulnerable:1b,hide_description:1b,"
                            + "Silent:1b,PersistenceRequired:1b,Tags:[\"" + STAND_TAG +
                            "\"],profile:{texture:\"jalvifen_maniac:entity/doctor/" +
                            s.look.id + "\",model:\"" + (s.look.slim ? "slim" : "wide") + "\"}}");

            // a small label above the head, shifted toward the centre
            double lx = s.at.field_1352 + Math.signum(CENTER.field_1352 - s.at.field_1352) * 0.8;
            server.method_3734().method_44252(
                    as,
                    "summon minecraft:text_display " + lx + " " + (s.at.field_1351 + 2.2) + " " + s.at.field_1350 +
                            " {billboard:\"center\",see_through:0b,shadow:1b,background:1140850688,"
                            + "view_range:0.25f,Tags:[\"" + LABEL_TAG + "\"],"
                            + "transformation:{left_rotation:[0f,0f,0f,1f],right_rotation:[0f,0f,0f,1f],"
                            + "translation:[0f,0f,0f],scale:[0.6f,0.6f,0.6f]},"
                            + "text:[{text:\"" + s.look.title + "\",color:\"#E8E0C8\",bold:true},"
                            + "{text:\"\\nПКМ — переодеться\",color:\"#9C978A\",bold:false}]}");
        }

        class_238 box = LOBBY;
        // match each placed mannequin to its stand
        for (class_11891 m : level.method_8390(class_11891.class, box, e -> e.method_5752().contains(STAND_TAG)))
            for (int i = 0; i < STANDS.size(); i++)
                if (STANDS.get(i).at.method_1025(m.method_73189()) < 0.1) mannequins[i] = m;
        JalvifenManiac.LOGGER.info("[skins] lobby mannequins placed");
    }

    /** Keeps the mannequins in place and turns their heads toward the nearest player. */
    private static void watch(class_3218 level) {
        for (int i = 0; i < STANDS.size(); i++) {
            class_11891 m = mannequins[i];
            Stand s = STANDS.get(i);
            if (m == null || m.method_31481()) continue;

            // pinned to their stand, facing the centre
            if (m.method_73189().method_1025(s.at) > 0.01) m.method_5859(s.at.field_1352, s.at.field_1351, s.at.field_1350);
            m.method_5636(s.yaw);
            m.method_36456(s.yaw);

            class_243 eye = m.method_33571();
            class_1657 near = null;
            // 64 is SEE squared; spectators never count.
            double nd = SEE * SEE; // squared, so within 8 blocks
            for (class_1657 p : level.method_18456()) {
                if (p.method_7325()) continue;
                double d = p.method_33571().method_1025(eye);
                if (d < nd) {
                    nd = d;
                    near = p;
                }
            }

            // with nobody near, the head eases back to the stand's yaw
            float headTo = s.yaw;
            float pitchTo = 0;
            if (near != null) {
                // the head only moves while the player is not looking at it
                class_243 toMe = eye.method_1020(near.method_33571()).method_1029();
                // toMe points from the player's eyes to the mannequin's, so a dot product above
                // 0.55 means the player looks within about 57 degrees of it; the head then holds
                // still this tick instead of easing back.
                if (near.method_5720().method_1026(toMe) > 0.55) continue;

                class_243 d = near.method_33571().method_1020(eye);
                headTo = s.yaw +
                        class_3532.method_15363(class_3532.method_15393((float) Math.toDegrees(Math.atan2(-d.field_1352, d.field_1350)) - s.yaw), -70, 70);
                // A player above the eye gives a negative pitch, kept within 30 degrees.
                pitchTo = class_3532.method_15363((float) -Math.toDegrees(Math.atan2(d.field_1351, Math.sqrt(d.field_1352 * d.field_1352 + d.field_1350 * d.field_1350))), -30,
                        30);
            }

            // Wrapping turns the head the short way, at most 5 degrees per tick. Example: from 170
            // to -170 is a step of +5, not -5.
            m.method_5847(m.method_5791() +
                    class_3532.method_15363(class_3532.method_15393(headTo - m.method_5791()), -5f, 5f));
            // Pitch stays within 30 degrees, so it needs no wrap; 3 degrees per tick at most.
            m.method_36457(m.method_36455() + class_3532.method_15363(pitchTo - m.method_36455(), -3f, 3f));
        }
    }

}
