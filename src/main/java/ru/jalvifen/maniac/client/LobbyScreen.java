/*
 * Builds the player lobby menu: four buttons in a left column, a large title block, and a right
 * column that lists connected players and shows the numbered win steps. Button positions are set
 * once at init from leftX() and the screen height, while the title and side column are placed from
 * the current size on every render. The start button is kept in a field so the periodic update can
 * enable it and relabel it from whether the LobbyAction packet can be sent and whether ClientState
 * reports an active round. The player list is read fresh from the client connection on each
 * render, so the screen caches no roster.
 */
package ru.jalvifen.maniac.client;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_10799;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_429;
import net.minecraft.class_437;
import net.minecraft.class_634;
import net.minecraft.class_640;
import net.minecraft.class_7532;
import net.minecraft.class_9848;

import ru.jalvifen.maniac.net.PsihNet;

/**
 * Меню игрока: кнопки слева, справа список врачей на сервере и краткие правила.
 */
@Environment(EnvType.CLIENT)
public final class LobbyScreen extends class_437 {
    private static final class_2960 VIGNETTE = PsihNet.id("textures/gui/vignette.png");
    /**
     * Button size and side-column width in pixels, shared by init and render so both columns keep
     * a fixed width.
     */
    private static final int BTN_W = 176;
    private static final int BTN_H = 22;
    private static final int SIDE_W = 216;
    /** Шаги, показанные в блоке «как победить». */
    private static final String[] STEPS = {
            "Ищите ключи и 6 вещей для побега",
            "Сложите их в пульт у выхода",
            "Выберитесь из корпуса"
    };

    /**
     * Kept so the update method can toggle and relabel this one button; the other buttons are not
     * stored.
     */
    private FlatButton start;

    public LobbyScreen() {
        super(class_2561.method_43470("Психушка — меню"));
    }

    /** Сколько игроков сейчас на сервере. */
    static int doctorsOnline() {
        // With no connection the count is 0 rather than a null dereference.
        class_634 conn = class_310.method_1551().method_1562();
        return conn == null ? 0 : conn.method_2880().size();
    }

    @Override
    protected void method_25426() {
        int bx = leftX();
        // Buttons start 4 px below the vertical centre and sit 26 px apart, so each 22 px button
        // leaves a 4 px gap: by, by+26, by+52, by+78.
        int by = field_22790 / 2 + 4;
        start = method_37063(new FlatButton(bx, by, BTN_W, BTN_H, "Начать игру",
                PsihHud.SAFE, () -> true, () -> {
            // The packet goes out before the screen closes, so the request is sent even though the
            // menu disappears at once.
            ClientPlayNetworking.send(new PsihNet.LobbyAction("start"));
            method_25419();
        }));
        method_37063(new FlatButton(bx, by + 26, BTN_W, BTN_H, "Памятка врача",
                PsihHud.SAFE, () -> false, () -> field_22787.method_1507(new GuideScreen(0))));
        method_37063(new FlatButton(bx, by + 52, BTN_W, BTN_H, "Настройки игры",
                PsihHud.SAFE, () -> false, () -> field_22787.method_1507(
                new class_429(this, field_22787.field_1690))));
        method_37063(new FlatButton(bx, by + 78, BTN_W, BTN_H, "Закрыть  Esc",
                PsihHud.DANGER, () -> false, this::method_25419));
    }

    private int leftX() {
        // Left margin is a ninth of the width but never under 16 px: width 900 gives 100, width
        // 100 gives 16.
        return Math.max(16, field_22789 / 9);
    }

    @Override
    public void method_25393() {
        // Start is enabled only when the LobbyAction channel is sendable and no round is active.
        boolean can = ClientPlayNetworking.canSend(PsihNet.LobbyAction.TYPE) && !ClientState.active();
        start.field_22763 = can;
        start.method_25355(class_2561.method_43470(ClientState.active() ? "Раунд уже идёт" : "Начать игру"));
    }

    @Override
    public void method_25394(class_332 g, int mouseX, int mouseY, float delta) {
        super.method_25394(g, mouseX, mouseY, delta);
        int bx = leftX();
        // Same top as the side column (height/2 - 92), so both columns start level.
        int title = field_22790 / 2 - 92;
        g.method_51439(field_22793, PsihUi.ui("ДО 4 ВРАЧЕЙ ПРОТИВ МАНЬЯКА-ИИ"), bx, title, PsihHud.MUTED, false);
        // The push/pop pair limits the 4x scale to the big title; it is drawn at 0,0 because the
        // translate already moved the origin.
        g.method_51448().pushMatrix();
        g.method_51448().translate(bx, title + 14);
        g.method_51448().scale(4f, 4f);
        g.method_51439(field_22793, PsihUi.ui("ПСИХУШКА"), 0, 0, PsihHud.TEXT, true);
        g.method_51448().popMatrix();
        g.method_25294(bx, title + 52, bx + 40, title + 54, PsihHud.DANGER);
        g.method_51439(field_22793, PsihUi.ui("Побег от маньяка из палаты №67"), bx, title + 62, PsihHud.TEXT, false);
        renderSide(g);
        g.method_51439(field_22793, PsihUi.ui("H — меню  ·  Esc — закрыть"), bx, field_22790 - 20, -10524314, false);
    }

    /** Боковая колонка: кто на сервере и как играть. */
    private void renderSide(class_332 g) {
        // Mirrors the left margin so the side column sits as far from the right edge as the
        // buttons do from the left.
        int x = field_22789 - leftX() - SIDE_W;
        int y = field_22790 / 2 - 92;
        List<class_640> players = new ArrayList<>();
        class_634 conn = field_22787.method_1562();
        if (conn != null) players.addAll(conn.method_2880());
        // Case-insensitive name order keeps the list stable between frames.
        players.sort(Comparator.comparing(p -> p.method_2966().name(), String.CASE_INSENSITIVE_ORDER));

        // At most six rows are drawn, but the count beside the heading uses the full list size.
        int shown = Math.min(players.size(), 6);
        // At least one row height is reserved even with no players: 0 or 1 shown gives 72, 6 shown
        // gives 172.
        int bodyH = 30 + Math.max(1, shown) * 20 + 22;
        PsihHud.panel(g, x, y, SIDE_W, bodyH);
        g.method_51439(field_22793, PsihUi.ui("ВРАЧИ НА СЕРВЕРЕ"), x + 10, y + 10, PsihHud.MUTED, false);
        String count = players.size() + "/4";
        g.method_51439(field_22793, PsihUi.ui(count), x + SIDE_W - 10 - field_22793.method_27525(PsihUi.ui(count)), y + 10,
                PsihHud.TEXT, false);

        int ry = y + 28;
        for (int i = 0; i < shown; i++) {
            class_640 p = players.get(i);
            class_7532.method_52722(g, p.method_52810(), x + 10, ry, 14);
            // Marks the local player by comparing profile id with the local entity's id; the null
            // check covers having no local player yet.
            boolean isMe = field_22787.field_1724 != null
                    && p.method_2966().id().equals(field_22787.field_1724.method_5667());
            g.method_51433(field_22793, p.method_2966().name() + (isMe ? "  (вы)" : ""), x + 32, ry + 3,
                    isMe ? PsihHud.TEXT : -3551546, false);
            ry += 20;
        }
        // Two or more players switch the hint text and its colour.
        String hint = players.size() >= 2
                ? "Можно начинать" : "Можно и одному, вместе страшнее";
        g.method_51439(field_22793, PsihUi.ui(hint), x + 10, y + bodyH - 16,
                players.size() >= 2 ? PsihHud.SAFE : PsihHud.MUTED, false);

        // правила игры
        int py = y + bodyH + 8;
        // Three steps give a 72 px panel, each step on its own 14 px row below a 24 px header.
        int panelH = 30 + STEPS.length * 14;
        PsihHud.panel(g, x, py, SIDE_W, panelH);
        g.method_51439(field_22793, PsihUi.ui("КАК ПОБЕДИТЬ"), x + 10, py + 9, PsihHud.MUTED, false);
        for (int i = 0; i < STEPS.length; i++) {
            int stepY = py + 24 + i * 14;
            g.method_51433(field_22793, String.valueOf(i + 1), x + 10, stepY, PsihHud.SAFE, false);
            g.method_51439(field_22793, PsihUi.ui(STEPS[i]), x + 22, stepY, PsihHud.TEXT, false);
        }
    }

    @Override
    public void method_25420(class_332 g, int mouseX, int mouseY, float delta) {
        g.method_25296(0, 0, field_22789, field_22790, -939194617, -268237820);
        g.method_25293(class_10799.field_56883, VIGNETTE, 0, 0, 0.0F, 0.0F, field_22789, field_22790, 256, 256, 256,
                256, class_9848.method_61318(0.85F, 0.0F, 0.0F, 0.0F));
        g.method_25294(0, 0, 3, field_22790, PsihHud.DANGER); // полоса у левого края
    }

    @Override
    public boolean method_25421() {
        // Always answers false for this screen.
        return false;
    }
}
