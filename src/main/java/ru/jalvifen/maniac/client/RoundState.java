package ru.jalvifen.maniac.client;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import ru.jalvifen.maniac.Difficulty;
import ru.jalvifen.maniac.NightMods;
import ru.jalvifen.maniac.net.PsihNet;

/** Клиентское зеркало игры — то, что HUD читает из пакетов. */
@Environment(EnvType.CLIENT)
public final class RoundState {

    /** Пришло ли с сервера хоть одно событие раунда. */
    public static boolean onServer;
    /**
     * Client-clock milliseconds; -1 means the mark is not set.
     */
    public static long introAt = -1;
    public static long wakeAt = -1;
    public static long wokeAt = -1;
    public static long diedAt = -1;
    public static long endAt = -1;
    public static PsihNet.RoundEvent end;
    /** За кем наблюдает погибший. */
    public static String watching = "";
    /** Модификаторы этой ночи — для интро. */
    public static List<NightMods.Mod> night = List.of();
    public static Difficulty.Level difficulty = Difficulty.Level.NORMAL;
    /** Включена ли полная темнота. */
    public static boolean darkness;
    /** Пришёл ли хоть один пакет настроек. */
    public static boolean settingsKnown;

    private RoundState() {
    }

    /** Отметки времени ставятся по локальным часам клиента. */
    public static void onEvent(PsihNet.RoundEvent ev, long now) {
        onServer = true;
        switch (ev.kind()) {
            case "start" -> {
                reset();
                // The start event carries comma-separated night mod names in its winner field.
                night = parseNight(ev.winner());
                introAt = now;
                // 50 ms per tick: 600 ticks puts the wake at now + 30000.
                wakeAt = now + ev.wakeTicks() * 50L;
            }
            case "wake" -> {
                wokeAt = now;
                // Clearing wakeAt stops the countdown.
                wakeAt = -1;
            }
            case "died" -> {
                diedAt = now;
                watching = ClientState.game.partner();
            }
            case "end" -> {
                end = ev;
                endAt = now;
                // The end event also drops the countdown and the death screen.
                wakeAt = -1;
                diedAt = -1;
            }
            default -> {
            }
        }
    }

    public static void onSettings(PsihNet.LobbySettings s) {
        var lvl = Difficulty.Level.byId(s.difficulty());
        // An unknown difficulty id falls back to NORMAL.
        difficulty = lvl != null ? lvl : Difficulty.Level.NORMAL;
        darkness = s.darkness();
        settingsKnown = true;
    }

    /** Темнота действует только внутри раунда, не в лобби. */
    public static boolean darkRound() {
        return darkness && ClientState.active();
    }

    private static List<NightMods.Mod> parseNight(String wire) {
        var out = new ArrayList<NightMods.Mod>();
        // Unknown names are skipped, duplicates and wire order are kept, and an empty string
        // yields no mods.
        for (var s : wire.split(",")) {
            for (var m : NightMods.Mod.values()) {
                if (m.name().equals(s)) {
                    out.add(m);
                }
            }
        }
        return List.copyOf(out);
    }

    /** Сбрасывает отметки прошлого раунда. */
    public static void reset() {
        // Only timestamps and the death target are reset; night, difficulty and settings flags
        // survive.
        endAt = diedAt = wokeAt = wakeAt = introAt = -1;
        end = null;
        watching = "";
    }

    /** Секунды с момента отметки; без отметки — Float.MAX_VALUE. */
    static float since(long mark, long now) {
        // MAX_VALUE makes every "age < limit" check fail for unset marks.
        return mark < 0 ? Float.MAX_VALUE : (now - mark) / 1000f;
    }

    /** Лобби: на игровом сервере, вне раунда, не погиб и экран исхода уже прошёл. */
    public static boolean inLobby(long now) {
        // The hint waits until the outcome screen has been up for a full END_SECONDS.
        return onServer && !ClientState.active() && diedAt < 0 && since(endAt, now) > RoundOverlay.END_SECONDS;
    }
}
