package ru.jalvifen.maniac.client;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1799;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_746;

import ru.jalvifen.maniac.ExitScene;
import ru.jalvifen.maniac.Power;
import ru.jalvifen.maniac.net.FxNet;
import ru.jalvifen.maniac.net.PsihNet;

/**
 * Клиентское состояние игры: сюда пишут S2C-пакеты, отсюда читают HUD-слои.
 */
@Environment(EnvType.CLIENT)
public final class ClientState {

    /** Уровни угрозы из пакета PsihNet.Threat. */
    public static final int THREAT_QUIET = 0;
    public static final int THREAT_NEAR = 1;
    public static final int THREAT_CHASE = 2;
    public static final int THREAT_STUNNED = 3;

    /** Последнее состояние партии; игра «активна», только если поле active. */
    public static PsihNet.GameState game = new PsihNet.GameState(false, 0, 0, 0, false, "", 0f);
    /** Время получения последнего снапшота. */
    public static long gameReceivedAt;
    /** Уровень угрозы и близость маниака из последнего пакета Threat. */
    public static int threat;
    public static float closeness;

    /** Состояние маниака; -1 — ещё не получено. */
    public static int maniacState = -1;
    /** Сглаженные уровни (0..1) — нарастают и спадают плавно. */
    public static float near, chase, stun, inGame;
    /** Цели из последнего пакета Stealth и соответствующие значения. */
    public static float noiseTarget;
    public static float awarenessTarget;
    public static boolean suspicious;
    public static float noise;
    public static float awareness;
    /** Пик шума. */
    public static float noisePeak;

    @Environment(EnvType.CLIENT)
    public record Toast(String title, String text, class_1799 icon, long createdAt) {}
    public static final Deque<Toast> toasts = new ArrayDeque<>();

    private ClientState() {}

    public static boolean active() { return game.active(); }

    /** Сравнивает новый снапшот с прежним, ставит тосты о находках и сохраняет его. */
    public static void onGameState(PsihNet.GameState next, long now) {
        var prev = game;
        // Toasts fire only between two active snapshots. The first snapshot of a game and the one
        // that ends it are stored silently.
        if (prev.active() && next.active()) {
            // Only bits newly set in next count; bits that disappear produce no toast.
            int newKeys = next.keys() & ~prev.keys();
            // Bits at or above the name list size are never announced.
            for (int i = 0; i < Items.KEY_NAMES.size(); i++) {
                if ((newKeys & (1 << i)) != 0) {
                    push(new Toast("Ключ " + Items.KEY_NAMES.get(i),
                            "Ключи: " + Integer.bitCount(next.keys()) + "/" + keyTotal,
                            Items.key(i), now));
                }
            }
            int newIng = next.ingredients() & ~prev.ingredients();
            for (int i = 0; i < Items.INGREDIENT_NAMES.size(); i++) {
                if ((newIng & (1 << i)) != 0) {
                    push(new Toast(Items.INGREDIENT_NAMES.get(i),
                            "Для побега: " + Integer.bitCount(next.ingredients()) + "/6",
                            Items.ingredient(i), now));
                }
            }
            int newUsed = next.lab() & ~prev.lab();
            for (var s : ExitScene.Step.values()) {
                if ((newUsed & s.bit()) != 0) {
                    // The done text must be non-empty, because substring(0, 1) throws on an empty
                    // string.
                    push(new Toast(s.done.substring(0, 1).toUpperCase(Locale.ROOT) + s.done.substring(1),
                            "Главный выход: " + Integer.bitCount(next.lab()) + "/6",
                            Items.ingredient(s.ordinal()), now));
                }
            }
            // Fires once, on the serum flag's false-to-true edge.
            if (next.serum() && !prev.serum()) {
                push(new Toast("Выход открыт", "Бегите к главным дверям", Items.exit(), now));
            }
        }
        // Stored even when inactive, so active() follows the latest snapshot.
        game = next;
        gameReceivedAt = now;
    }

    /** Серверный список дверей. */
    public static List<PsihNet.Door> doors = List.of();
    /** Сколько всего ключей в партии. */
    public static int keyTotal = 7;
    /** Ящики и их ручки с сервера. */
    public static List<PsihNet.DrawerBox> drawers = List.of();
    public static List<PsihNet.DrawerBox> drawerHandles = List.of();

    public static void onThreat(PsihNet.Threat t) {
        threat = t.level();
        closeness = t.closeness();
        maniacState = t.maniacState();
    }

    /** Разрушенные блоки. */
    public static Set<class_2338> wrecked = Set.of();

    /** Состояние фонарика и его заряд. */
    public static boolean flashOn;
    public static float flashCharge = 1.0f;
    /** Главный рубильник выключен. */
    public static boolean powerOff;
    /** Капкан: пойман ли игрок, сколько нажатий сделано и сколько нужно. */
    public static boolean trapCaught;
    public static int trapPresses;
    public static int trapNeeded;
    /** Электрощит: позиция и направление. */
    public static double panelX, panelY, panelZ;
    public static class_2350 panelFacing = class_2350.field_11043;
    public static boolean hasPanel;
    /** Щит уничтожен. */
    public static boolean panelDead;
    /** Освещённые крылья (битмаск 4 крыльев). */
    public static int litWings = 0b1111;
    /** Неисправность щита, -1 — нет. */
    public static int panelFault = -1;
    /** Доля тьмы в своём секторе (сглаженно). */
    public static float dark;
    /** Рассудок 0..1 и направление его изменения. */
    public static float sanity = 1f;
    public static int sanityTrend;

    /** Серверный список пленников. */
    public static List<PsihNet.Captive> captives = List.of();
    /** Текущий раунд микроигры вырывания; null — нет раунда. */
    public static volatile FxNet.Struggle struggle;
    public static volatile long struggleAt;
    /** Локальные часы для стрелки микроигры. */
    static final NeedleClock struggleClock = new NeedleClock();
    /** Реплика охраны и признак, что она сейчас звучит. */
    public static String postGuard = "";
    public static boolean postTalking;

    public static void onPower(PsihNet.PowerState s) {
        powerOff = s.off();
    }

    public static void onPanel(PsihNet.PanelState s) {
        panelX = s.x(); panelY = s.y(); panelZ = s.z();
        panelFacing = class_2350.method_10139(s.facing());
        litWings = s.lit();
        panelFault = s.fault();
        panelDead = s.dead();
        // Set on the first PanelState and never cleared in this class.
        hasPanel = true;
    }

    /** Темно ли в точке: рубильник выключен и её крыло не освещено. */
    public static boolean darkAt(double x, double z) {
        // Dark needs both the power off and the clear bit of the point's wing; with the power on
        // every point is lit.
        return powerOff && (litWings & (1 << Power.wing(x, z))) == 0;
    }

    /** Сколько тумблеров поднято; при включённом питании — все четыре. */
    public static int switchesUp() {
        // With the power on this reports 4 whatever litWings holds.
        return powerOff ? Integer.bitCount(litWings) : 4;
    }

    public static void onStealth(PsihNet.Stealth s) {
        noiseTarget = s.noise();
        awarenessTarget = s.awareness();
        suspicious = s.suspicious();
    }

    /** Плавно подводит уровни к целям; вне игры сбрасывает состояние. */
    public static void tick() {
        inGame = approach(inGame, active() ? 1f : 0f, 0.04f);
        // The NEAR target runs from 0.4 to 1.0 by closeness; closeness 0.5 gives 0.7. CHASE forces
        // the full 1.
        near = approach(near, threat == THREAT_NEAR ? 0.4f + closeness * 0.6f
                : threat == THREAT_CHASE ? 1f : 0f, 0.05f);
        // Chase rises at 0.12 per tick and decays at 0.03, so it fades about four times slower
        // than it builds.
        chase = approach(chase, threat == THREAT_CHASE ? 1f : 0f, threat == THREAT_CHASE ? 0.12f : 0.03f);
        stun = approach(stun, threat == THREAT_STUNNED ? 1f : 0f, 0.08f);
        // в тёмном секторе экран быстро гаснет, на свету медленно светлеет
        class_746 me = class_310.method_1551().field_1724;
        boolean darkHere = me != null && darkAt(me.method_23317(), me.method_23321());
        // The step depends on darkHere: going dark takes about 4 ticks at 0.25, and recovering
        // takes about 20 at 0.05.
        dark = approach(dark, active() && darkHere ? 1f : 0f, darkHere ? 0.25f : 0.05f);
        // луч фонарика — по локальному состоянию FlashlightOn
        beam = approach(beam, me != null && FlashlightOn.lit(me) ? 1f : 0f, 0.2f);
        // вне игры — сброс
        if (!active()) {
            // Resetting threat to QUIET lets near, chase and stun decay to zero on the following
            // ticks.
            awarenessTarget = 0f;
            noiseTarget = 0f;
            suspicious = false;
            powerOff = false;
            litWings = 0b1111;
            panelFault = -1; // щит чистый между играми
            threat = THREAT_QUIET;
            // Pending toasts are dropped so none from the last game show up in the next.
            toasts.clear();
        }
    }
    /** Сглаженная яркость луча фонарика. */
    public static float beam;

    private static float approach(float v, float target, float step) {
        return class_3532.method_15348(v, target, step);
    }

    private static void push(Toast toast) {
        toasts.addLast(toast);
        while (toasts.size() > 3) toasts.removeFirst();
    }
}
