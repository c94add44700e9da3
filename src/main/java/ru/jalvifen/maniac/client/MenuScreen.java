/*
 * Draws a centered two-column panel: players and, in the lobby, the host's settings on the left,
 * and the current key bindings on the right. The buttons are created once in method_25426 at
 * position 0,0. layout() then recomputes the panel size, the button positions and their visibility
 * from RoundState, the player list and the bindings. It runs again at the start of every render,
 * so the panel follows changes without being rebuilt. The buttons only send lobby actions to the
 * server, and their selected state is always read back from RoundState. Rendering goes: header,
 * player rows, bindings, settings, footer, and last the hover hint.
 */
package ru.jalvifen.maniac.client;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_11908;
import net.minecraft.class_156;
import net.minecraft.class_1934;
import net.minecraft.class_2561;
import net.minecraft.class_304;
import net.minecraft.class_315;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_5481;
import net.minecraft.class_634;
import net.minecraft.class_640;
import net.minecraft.class_7532;

import ru.jalvifen.maniac.Difficulty;
import ru.jalvifen.maniac.net.PsihNet;

/**
 * The game's menu. Two columns: on the left the players, the host's settings and the start button, on the
 * right the controls; hovering a setting shows a line explaining it (the levels come from {@link Difficulty}).
 */
@Environment(EnvType.CLIENT)
public final class MenuScreen extends class_437 {
    private static final int W = 420;
    private static final int PLAYERS_W = 150;
    /** Width of a key cap in the controls column. */
    private static final int KEY_W = 46;
    private static final int ROW = 16;
    /** Player rows listed without settings before the "и ещё N" line. */
    private static final int MAX_PLAYERS = 8;
    /** "СЛОЖНОСТЬ" heading, two rows of levels, the darkness toggle — together five block rows. */
    private static final int SETTINGS_ROWS = 5;
    /**
     * Two level buttons fit side by side in the player column with a 4 px gap: (150 - 4) / 2 = 73,
     * and 73 + 4 + 73 = 150.
     */
    private static final int OPTION_W = (PLAYERS_W - 4) / 2;
    private static final int OPTION_H = 16;

    /**
     * Used twice: it is listed as a binding, and pressing it closes the screen.
     */
    private final class_304 menuKey;

    private FlatButton start;
    private FlatButton dark;
    private final List<FlatButton> levels = new ArrayList<>();
    /**
     * Panel origin and height, rewritten by layout(); render and background read them afterwards.
     */
    private int x;
    private int y;
    private int h;

    public MenuScreen(class_304 menuKey) {
        super(class_2561.method_43470("Психушка"));
        this.menuKey = menuKey;
    }

    @Override
    protected void method_25426() {
        // Placed at 0,0 and positioned later by layout(); the start action sends "start" and then
        // closes the menu.
        start = method_37063(new FlatButton(0, 0, PLAYERS_W, 20, "Начать игру", PsihUi.SAFE,
                () -> true, () -> {
                    ClientPlayNetworking.send(new PsihNet.LobbyAction("start"));
                    method_25419();
                }));
        // Clearing keeps levels index-aligned with Difficulty.Level.values() when the screen is
        // initialised again; renderHint relies on that order.
        levels.clear();
        for (Difficulty.Level l : Difficulty.Level.values()) {
            levels.add(method_37063(new FlatButton(0, 0, OPTION_W, OPTION_H,
                    l.title, PsihUi.difficulty(l), () -> RoundState.difficulty == l,
                    () -> ClientPlayNetworking.send(new PsihNet.LobbyAction("difficulty:" + l.id)))));
        }
        // The toggle sends the opposite of the current RoundState.darkness, and its lit state also
        // comes from RoundState.darkness.
        dark = method_37063(new FlatButton(0, 0, PLAYERS_W, OPTION_H,
                "Полная темнота", PsihUi.DANGER, () -> RoundState.darkness,
                () -> ClientPlayNetworking.send(new PsihNet.LobbyAction(
                        RoundState.darkness ? "dark:off" : "dark:on"))));
        layout();
    }

    /** Settings are shown in the lobby once they are synced and the server accepts lobby actions. */
    private boolean settings() {
        // All three must hold: in the lobby, settings already received, and the server accepting
        // LobbyAction packets.
        return lobby() && RoundState.settingsKnown
                && ClientPlayNetworking.canSend(PsihNet.LobbyAction.TYPE);
    }

    private boolean lobby() {
        return RoundState.inLobby(class_156.method_658());
    }

    /** How many players are listed by name; the rest collapse into an "и ещё N" line. */
    private int shown(int players) {
        if (!settings()) {
            return Math.min(players, MAX_PLAYERS);
        }
        // With settings shown, the player list gets the bind rows left over after the five
        // settings rows, but never fewer than 2. If the players don't fit, one of those rows
        // becomes the overflow line. For example, 9 binds give a room of 4, so 6 players show 3
        // names plus "и ещё 3".
        int room = Math.max(2, binds().size() - SETTINGS_ROWS);
        return players <= room ? players : room - 1;
    }

    /** Occupied player rows: at least one, plus the overflow line. */
    private int playerRows(int players) {
        int shown = shown(players);
        // No players still reserve one row. 10 players with 8 shown take 9 rows.
        return Math.max(1, shown) + (players > shown ? 1 : 0);
    }

    private int rows(int players) {
        // The panel is as tall as the taller of the two columns.
        return Math.max(playerRows(players) + (settings() ? SETTINGS_ROWS : 0), binds().size());
    }

    private void layout() {
        int players = players().size();
        // 46 px of header, 16 px per row, then a footer of 40 px with the start button or 26 px
        // without. For example, 9 rows in the lobby give 46 + 144 + 40 = 230.
        h = 46 + rows(players) * ROW + (lobby() ? 40 : 26);
        x = (field_22789 - W) / 2;
        // Kept at least 8 px from the top when the panel is taller than the screen.
        y = Math.max(8, (field_22790 - h) / 2);
        // Unlike the settings, the start button does not wait for settingsKnown.
        start.field_22764 = lobby() && ClientPlayNetworking.canSend(PsihNet.LobbyAction.TYPE);
        start.method_48229(x + 10, y + h - 30);
        int sy = settingsTop(players);
        for (int i = 0; i < levels.size(); i++) {
            levels.get(i).field_22764 = settings();
            // i % 2 picks the column and i / 2 picks the row, 18 px apart, starting 19 px below
            // the heading. For example, i = 3 lands at x + 87, sy + 37.
            levels.get(i).method_48229(x + 10 + i % 2 * (OPTION_W + 4), sy + 19 + i / 2 * (OPTION_H + 2));
        }
        dark.field_22764 = settings();
        // Goes below the two level rows; together with the heading this fills the SETTINGS_ROWS ×
        // 16 = 80 px block.
        dark.method_48229(x + 10, sy + 57);
    }

    private int settingsTop(int players) {
        // y + 48 is where the first player row starts (top 34 + 14), so the settings begin right
        // after the player rows.
        return y + 48 + playerRows(players) * ROW;
    }

    /** The contents of the right column: (which key, what it does). */
    private List<Bind> binds() {
        // Bindings are read fresh on each call, so rebinding a key shows at once. The list size
        // also feeds shown() and rows().
        class_315 o = field_22787.field_1690;
        String use = key(o.field_1904);
        String shift = key(o.field_1832);
        List<Bind> list = new ArrayList<>();
        list.add(new Bind(use, "фонарик · взять · открыть"));
        list.add(new Bind(use, "зажать — спрятаться, подпереть"));
        list.add(new Bind(shift, "тише · вылезти из укрытия"));
        list.add(new Bind(key(o.field_1867), "бег — слышно далеко"));
        list.add(new Bind(key(o.field_1886), "толкнуть · ударить топором"));
        list.add(new Bind(key(o.field_1903), "вырваться: капкан, плечо, цепи"));
        list.add(new Bind(key(o.field_1907), "что уже найдено"));
        // Listed only when a mapping with this name exists and is bound.
        class_304 talk = find("key.push_to_talk");
        if (talk != null && !talk.method_1415()) {
            list.add(new Bind(key(talk), "говорить — маньяк слышит"));
        }
        list.add(new Bind(key(menuKey), "это меню"));
        return list;
    }

    /**
     * For example, "Left Shift" becomes "Shift", and the Russian "Shift слева" becomes "Shift".
     */
    private static String key(class_304 m) {
        // drop the left/right side from modifier key names
        return m.method_16007().getString()
                .replace(" слева", "").replace(" справа", "")
                .replace("Left ", "").replace("Right ", "");
    }

    private class_304 find(String name) {
        for (class_304 m : field_22787.field_1690.field_1839) {
            // Matched by the mapping's name string, not by its key.
            if (m.method_1431().equals(name)) {
                return m;
            }
        }
        return null;
    }

    @Override
    public boolean method_25404(class_11908 input) {
        // The menu key toggles the menu closed; anything else, including Esc, goes to the default
        // handling.
        if (menuKey.method_1417(input)) {
            method_25419();
            return true;
        }
        return super.method_25404(input);
    }

    @Override
    public void method_25394(class_332 g, int mouseX, int mouseY, float partial) {
        // Laid out again before drawing the widgets, so they never use positions from a stale
        // player count or lobby state.
        layout();
        super.method_25394(g, mouseX, mouseY, partial);
        List<class_640> players = players();
        List<Bind> binds = binds();
        int shown = shown(players.size());
        // header: title and round status
        PsihUi.draw(g, PsihUi.bold("ПСИХУШКА"), x + 10, y + 9, PsihUi.TEXT);
        boolean lobby = lobby();
        renderStatus(g, lobby);
        g.method_25294(x + 1, y + 25, x + W - 1, y + 26, PsihUi.LINE);
        // column headers and the separator between the columns
        int lx = x + 10;
        int rx = lx + PLAYERS_W + 20;
        int top = y + 34;
        PsihUi.draw(g, PsihUi.caption("ИГРОКИ"), lx, top, PsihUi.GOLD);
        String count = String.valueOf(players.size());
        PsihUi.drawRight(g, PsihUi.text(count), lx + PLAYERS_W, top, PsihUi.MUTED);
        PsihUi.draw(g, PsihUi.caption("УПРАВЛЕНИЕ"), rx, top, PsihUi.GOLD);
        // The column separator stops where the footer begins, at the same offset that layout()
        // reserved.
        g.method_25294(rx - 10, top, rx - 9, y + h - (lobby ? 40 : 26), PsihUi.LINE_SOFT);
        int ry = top + 14;
        for (int i = 0; i < shown; i++) {
            renderPlayer(g, players.get(i), lx, ry + i * ROW, lobby);
        }
        if (players.size() > shown) {
            PsihUi.draw(g, PsihUi.text("и ещё " + (players.size() - shown)),
                    lx + 18, ry + shown * ROW + 3, PsihUi.DIM);
        }
        for (int i = 0; i < binds.size(); i++) {
            Bind b = binds.get(i);
            int by = ry + i * ROW;
            // trim the key name and the action so they fit the cap and the panel
            String cap = field_22793.method_27523(b.key(), KEY_W - 7);
            PsihUi.keycap(g, rx, by, cap, 1f);
            int tx = rx + KEY_W + 6;
            PsihUi.draw(g, PsihUi.text(field_22793.method_27523(b.action(), x + W - 10 - tx)),
                    tx, by + 2, PsihUi.TEXT);
        }
        if (settings()) {
            renderSettings(g, settingsTop(players.size()));
        }
        // footer
        class_2561 close = PsihUi.text(key(menuKey) + " или Esc — закрыть");
        // When the start button is shown, the close hint sits right-aligned beside it under a
        // separator; otherwise it is centered in the shorter footer.
        if (start.field_22764) {
            g.method_25294(x + 1, y + h - 40, x + W - 1, y + h - 39, PsihUi.LINE_SOFT);
            PsihUi.drawRight(g, close, x + W - 10, y + h - 24, PsihUi.DIM);
        } else {
            PsihUi.drawCentered(g, close, x + W / 2, y + h - 16, PsihUi.DIM);
        }
        // Drawn last so the hint box covers everything beneath it.
        if (settings()) {
            renderHint(g, mouseX, mouseY);
        }
    }

    private void renderStatus(class_332 g, boolean lobby) {
        List<class_2561> parts = new ArrayList<>();
        List<Integer> colors = new ArrayList<>();
        if (RoundState.settingsKnown) {
            parts.add(PsihUi.text(RoundState.difficulty.title));
            colors.add(PsihUi.difficulty(RoundState.difficulty));
            if (RoundState.darkness) {
                parts.add(PsihUi.text("полная темнота"));
                colors.add(PsihUi.DANGER);
            }
        }
        parts.add(PsihUi.text(lobby ? "лобби" : ClientState.active() ? "идёт раунд" : "раунд окончен"));
        colors.add(lobby ? PsihUi.MUTED : PsihUi.GOLD);
        class_2561 dot = PsihUi.text(" · ");
        // The full width, parts plus the separators between them, is measured first so the status
        // line ends exactly 10 px from the panel's right edge.
        int total = (parts.size() - 1) * PsihUi.width(dot);
        for (class_2561 c : parts) {
            total += PsihUi.width(c);
        }
        int px = x + W - 10 - total;
        for (int i = 0; i < parts.size(); i++) {
            if (i > 0) {
                PsihUi.draw(g, dot, px, y + 9, PsihUi.DIM);
                px += PsihUi.width(dot);
            }
            PsihUi.draw(g, parts.get(i), px, y + 9, colors.get(i));
            px += PsihUi.width(parts.get(i));
        }
    }

    /** "СЛОЖНОСТЬ" heading and the on/off state of the darkness toggle. */
    private void renderSettings(class_332 g, int top) {
        int lx = x + 10;
        g.method_25294(lx, top + 3, lx + PLAYERS_W, top + 4, PsihUi.LINE_SOFT);
        PsihUi.draw(g, PsihUi.caption("СЛОЖНОСТЬ"), lx, top + 8, PsihUi.GOLD);
        boolean on = RoundState.darkness;
        // The state is drawn inside the toggle, 6 px from its right edge.
        PsihUi.drawRight(g, PsihUi.text(on ? "вкл" : "выкл"),
                dark.method_55442() - 6, dark.method_46427() + 4, on ? PsihUi.DANGER : PsihUi.DIM);
    }

    private void renderHint(class_332 g, int mouseX, int mouseY) {
        String line = null;
        FlatButton over = null;
        // There is no break, so the last hovered button wins. The darkness check runs after this
        // loop, so it takes priority. Index i maps to values()[i] because levels was filled in
        // that order.
        for (int i = 0; i < levels.size(); i++) {
            if (levels.get(i).method_25405(mouseX, mouseY)) {
                line = Difficulty.Level.values()[i].line;
                over = levels.get(i);
            }
        }
        if (dark.method_25405(mouseX, mouseY)) {
            line = "Электрощит мёртв, света не будет. Ставню поднимает аккумулятор щитка";
            over = dark;
        }
        if (line == null) {
            return;
        }
        // wrap the hint and keep it inside the screen
        List<class_5481> lines = field_22793.method_1728(PsihUi.text(line), 220);
        int w = 0;
        for (class_5481 l : lines) {
            w = Math.max(w, field_22793.method_30880(l));
        }
        w += 14;
        int hh = lines.size() * 10 + 9;
        // The hint goes just right of the player column, pulled left or up so it stays 4 px inside
        // the screen. Vertically it lines up with the hovered button.
        int hx = Math.min(x + 10 + PLAYERS_W + 6, field_22789 - w - 4);
        int hy = Math.min(over.method_46427() - 1, field_22790 - hh - 4);
        g.method_71048();
        PsihUi.bevel(g, hx, hy, w, hh, 0xeb080b0a, 1f);
        for (int i = 0; i < lines.size(); i++) {
            g.method_51430(field_22793, lines.get(i), hx + 7, hy + 5 + i * 10, PsihUi.TEXT, true);
        }
    }

    private void renderPlayer(class_332 g, class_640 p, int x, int y, boolean lobby) {
        class_7532.method_52722(g, p.method_52810(), x, y, 12);
        // The local player is found by comparing profile UUIDs; there is no match while no local
        // player exists.
        boolean me = field_22787.field_1724 != null
                && p.method_2966().id().equals(field_22787.field_1724.method_5667());
        String name = field_22793.method_27523(p.method_2966().name(), 80);
        g.method_51433(field_22793, name, x + 18, y + 2, me ? PsihUi.TEXT : 0xffc9cec6, true);
        if (me) {
            g.method_51433(field_22793, "вы", x + 18 + field_22793.method_1727(name) + 4, y + 2, PsihUi.DIM, false);
        }
        // role: in the lobby, spectating, or playing the round
        String role;
        int color;
        if (lobby) {
            role = "в лобби";
            color = PsihUi.DIM;
        } else if (p.method_2958() == class_1934.field_9219) {
            role = "наблюдает";
            color = PsihUi.DIM;
        } else {
            role = "врач";
            color = PsihUi.SAFE;
        }
        PsihUi.drawRight(g, PsihUi.text(role), x + PLAYERS_W, y + 2, color);
    }

    private List<class_640> players() {
        List<class_640> list = new ArrayList<>();
        class_634 connection = field_22787.method_1562();
        if (connection != null) {
            list.addAll(connection.method_2880());
        }
        // Sorted by name ignoring case, so the order stays steady from frame to frame.
        list.sort(Comparator.comparing((class_640 info) -> info.method_2966().name(), String.CASE_INSENSITIVE_ORDER));
        return list;
    }

    @Override
    public void method_25420(class_332 g, int mouseX, int mouseY, float partial) {
        g.method_25294(0, 0, field_22789, field_22790, 0x90050707);
        PsihUi.panel(g, x, y, W, h);
        g.method_25294(x + 1, y + 1, x + 3, y + 25, PsihUi.DANGER); // accent stripe beside the title
        // darker backing behind the setting buttons
        if (settings()) {
            for (FlatButton b : levels) {
                g.method_25294(b.method_46426(), b.method_46427(), b.method_55442(), b.method_55443(), 0x50000000);
            }
            g.method_25294(dark.method_46426(), dark.method_46427(), dark.method_55442(), dark.method_55443(),
                    0x50000000);
        }
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    /**
     * One row of the controls column: the displayed key name and its action text.
     */
    @Environment(EnvType.CLIENT)
    private record Bind(String key, String action) {
    }

}
