/*
 * Picks and draws the interaction hint centred just below the middle of the screen, based on what
 * the crosshair hits and on client-side game state. render runs once per frame. It first returns
 * early when another view owns the screen, then walks a chain of checks that sets a key, text,
 * colour and chain flag. Finally it fades the shared alpha `shown` and draws the last remembered
 * hint, so the hint fades out after the target is lost. Lookup helpers find doors, drawers, panel
 * switches, phones, fire displays and item displays near the hit entity using distance thresholds.
 * exitHint reads a step bitmask, and hint/hintWidth lay out a keycap, text and optional pips.
 */
package ru.jalvifen.maniac.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_156;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_2323;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3532;
import net.minecraft.class_3965;
import net.minecraft.class_3966;
import net.minecraft.class_8113;
import net.minecraft.class_8150;
import net.minecraft.class_9334;
import net.minecraft.class_9779;

import ru.jalvifen.maniac.Barricades;
import ru.jalvifen.maniac.Capture;
import ru.jalvifen.maniac.Downed;
import ru.jalvifen.maniac.ExitScene;
import ru.jalvifen.maniac.Hiding;
import ru.jalvifen.maniac.Power;
import ru.jalvifen.maniac.PowerPanel;
import ru.jalvifen.maniac.SecurityPost;
import ru.jalvifen.maniac.Spares;
import ru.jalvifen.maniac.net.PsihNet;
import ru.jalvifen.maniac.net.PsihSync;

/** The bottom-centre hint: what the thing under the crosshair will do, drawn as a
 *  little keycap ([ПКМ]) next to quiet text. */
@Environment(EnvType.CLIENT)
public final class InteractPrompt {
    /**
     * render recognises the switch hint by this exact prefix and then adds one pip per wing, so
     * the switch text must start with it; the trailing space separates it from the wing name.
     */
    private static final String SWITCH = "зажми — поднять рубильник ";
    private InteractPrompt() {}

    /** Last hint drawn; fades out rather than cutting when the target is lost. */
    private static String lastKey = "", lastText = "";
    private static int lastColor = 0xFFE9ECE6;
    /**
     * When true, the final draw goes to renderChain and the remembered key and text are not shown.
     */
    private static boolean lastChain;

    /**
     * Fade alpha from 0 to 1, stepped once per render call; setting it to 0 makes the next hint
     * fade in from nothing instead of resuming.
     */
    private static float shown;
    /**
     * Clock reading taken in denied(); the locked-door text uses the alarm colour while fewer than
     * 900 units of the same clock have passed since.
     */
    private static long deniedAt;

    /**
     * Called every frame with the draw context; the result depends on mc.field_1765 and on
     * ClientState fields filled elsewhere.
     */
    public static void render(class_332 g, class_9779 delta) {
        class_310 mc = class_310.method_1551();
        // These exits leave `shown` untouched, so the hint comes back at the alpha it had.
        if (!BottomHud.owns() || mc.field_1690.field_1842 || mc.field_1755 != null
                || SecurityCam.active()) return;
        if (HidingOverlay.hidden || HideCam.active()) { shown = 0f; return; }
        // Caught in a trap: only the break-free hint is shown.
        if (ClientState.trapCaught) {
            // The sine of time/120 swings pulse between 0.6 and 1.0, so the trap hint throbs.
            float pulse = 0.8f + 0.2f * class_3532.method_15374(class_156.method_658() / 120f);
            // Clamped to at least 1 so at least one pip is drawn and counted in the width.
            int need = Math.max(1, ClientState.trapNeeded);
            // The 12 extra pixels are padding; the 18-high card starts at y+9 so it surrounds the
            // text line drawn at y+14.
            int w = hintWidth("Пробел", "вырваться из капкана", need) + 12;
            PsihUi.card(g, g.method_51421() / 2 - w / 2, g.method_51443() / 2 + 9, w, 18, 1f);
            hint(g, g.method_51421() / 2, g.method_51443() / 2 + 14,
                    "Пробел", "вырваться из капкана", 0xFFE0463C, pulse, ClientState.trapPresses, need);
            // Reset so the normal hint fades in afresh once the player breaks free.
            shown = 0f;
            return;
        }
        // A captive or a delirious player gets no hint.
        if (CaptiveHud.self() != null || Delirium.self() != null) { shown = 0f; return; }

        // A null text means nothing is targeted; an empty key with text means a message with no
        // keycap.
        String key = null, text = null;
        int color = 0xFFE9ECE6;
        boolean chain = false;
        var hit = mc.field_1765;

        // Locked doors come first, so a door at this spot never reaches the generic entity branch
        // below.
        PsihNet.Door door = hit instanceof class_3966 ge && ge.method_17782() instanceof class_8150 ie
                ? doorAt(ie) : null;
        if (door != null && mc.field_1724 != null) {
            // doorAt only returns doors whose key index is below KEY_NAMES.size(), so this get
            // stays in range.
            String item = Items.KEY_NAMES.get(door.key());
            // Key held in the main hand gives the action, a key elsewhere in the inventory asks
            // the player to hold it, and no key shows the locked text.
            if (isKey(mc.field_1724.method_6047(), door.key())) {
                key = "ПКМ"; text = "отпереть ключом";
            } else if (hasKey(mc.field_1724, door.key())) {
                key = ""; text = "возьми в руку ключ " + item; color = 0xFFF0B43C;
            } else {
                key = ""; text = "заперто · нужен ключ " + item;
                // Example: if denied() ran 500 units ago, 500 < 900 and the alarm colour is used;
                // after 900 it falls back to the warning colour.
                color = class_156.method_658() - deniedAt < 900 ? 0xFFE0463C : 0xFFF0B43C;
            }
        } else if (hit instanceof class_3966 captiveHit && captiveHit.method_17782() instanceof class_1657 cap
                && Capture.clientTied.contains(cap.method_7334().name())) {
            key = "ПКМ"; text = "зажми — снять цепи";
        } else if (hit instanceof class_3966 downedHit && downedHit.method_17782() instanceof class_1657 downed
                && Downed.clientFallen.contains(downed.method_7334().name())) {
            key = "ПКМ"; text = "зажми — поднять";
        } else if (hit instanceof class_3966 he && he.method_17782() instanceof class_8150 ie) {
            // Looked up for every entity hit, but only used once the drawer checks fail.
            var at = ExitScene.deviceAt(ie.method_73189());
            // Handles are checked before drawers, so a drawer that is pulled out offers to push it
            // back.
            if (near(ClientState.drawerHandles, ie)) {
                key = "ПКМ"; text = "зажми — задвинуть ящик";
            } else if (drawerAt(ie)) {
                if (!StashHud.active()) { key = "ПКМ"; text = "зажми — выдвинуть ящик"; }
            } else if (at != null) {
                // Exit hints only appear in an active game and only while game.serum() is false.
                if (ClientState.active() && !ClientState.game.serum() && mc.field_1724 != null) {
                    ExitHint h = exitHint(mc.field_1724, at);
                    key = h.key();
                    text = h.text();
                    color = h.color();
                    chain = h.chain();
                }
            } else if (SecurityPost.isBox(ie.method_73189())) {
                // Order matters: darkness wins over occupancy, and occupancy by another named
                // player wins over the sit-down action.
                if (ClientState.darkAt(ie.method_23317(), ie.method_23321())) { key = ""; text = "мониторы погасли · нет света"; color = 0xFFF0B43C; }
                else if (!ClientState.postGuard.isEmpty() && mc.field_1724 != null
                        && !ClientState.postGuard.equals(mc.field_1724.method_7334().name())) {
                    key = ""; text = "за камерами " + ClientState.postGuard; color = 0xFFF0B43C; // someone else is at the cameras
                } else { key = "ПКМ"; text = "сесть за камеры"; }
            } else if (panelSwitch(ie) >= 0) {
                // Called a second time here; the first call only checked for a match.
                int sw = panelSwitch(ie);
                String wing = "«" + Power.WING_NAMES.get(sw) + "»";
                key = "";
                // litWings holds one bit per wing; for sw = 2 the mask is 1 << 2 = 4, and a clear
                // bit means that wing is still dark.
                if (ClientState.powerOff && (ClientState.litWings & (1 << sw)) == 0) {
                    // A dead panel or a dark round blocks everything; the faulty switch can only
                    // be repaired with a KIT in the main hand; any other dark switch can be
                    // raised.
                    if (ClientState.panelDead || RoundState.darkRound()) {
                        text = "нет питания · света не будет"; color = 0xFFF0B43C;
                    } else if (sw == ClientState.panelFault
                            && mc.field_1724 != null && Spares.is(mc.field_1724.method_6047(), Spares.Kind.KIT)) {
                        key = "ПКМ"; text = "зажми — чинить щиток";
                    } else if (sw == ClientState.panelFault) {
                        text = "искрит · нужен ремкомплект"; color = 0xFFE0463C;
                    } else {
                        key = "ПКМ"; text = SWITCH + wing;
                    }
                } else {
                    // The wing's bit is set, or power is not off, so the switch is reported as
                    // already up.
                    text = "рубильник " + wing + " поднят · в крыле есть свет"; color = 0xFF9AA49F;
                }
            } else if (releaseAt(ie) != null) {
                // Only the path "fire/release_alarm" counts as armed; any other fire/release path
                // is shown as the curtain already raised.
                boolean armed = releaseAt(ie).equals("fire/release_alarm");
                if (!StashHud.active()) {
                    key = armed ? "ПКМ" : "";
                    text = armed ? "зажми — поднять пожарную штору" : "пожарный пульт · штора поднята";
                }
            } else if (phoneAt(ie) != null) {
                String model = phoneAt(ie);
                // A broken phone gets no keycap and, through the check below, the warning colour.
                key = model.equals("phone_broken") ? "" : "ПКМ";
                text = model.equals("phone_broken") ? "аппарат разбит"
                        : "снять трубку · зажми — набрать номер";
                if (key.isEmpty()) color = 0xFFF0B43C;
            } else {
                // Fallback for entity hits: the first eligible item display near the hit entity,
                // shown as a pickup.
                var stack = itemAt(ie);
                if (stack != null && !StashHud.active()) {
                    key = "ПКМ";
                    String n = Items.pickupName(stack);
                    // Lowercases only the first character using the ROOT locale; this needs
                    // pickupName to return at least one character.
                    n = n.substring(0, 1).toLowerCase(Locale.ROOT) + n.substring(1);
                    // Ingredients need a hold to take; everything else is a single click.
                    text = PsihSync.INGREDIENTS.contains(stack.method_7909()) ? "зажми — достать: " + n : "взять: " + n;
                }
            }
        } else if (hit instanceof class_3965 bh && hit.method_17783() == class_239.class_240.field_1332
                && mc.field_1687 != null && mc.field_1724 != null && ClientState.active()
                && (text = doorHint(mc, bh)) != null) {
            // text is assigned inside the condition above; the "закрой…" message is advice with no
            // action, so it gets no keycap and the warning colour.
            key = text.startsWith("закрой") ? "" : "ПКМ";
            if (key.isEmpty()) color = 0xFFF0B43C;
        } else if (hit instanceof class_3965 hh && hit.method_17783() == class_239.class_240.field_1332
                && mc.field_1687 != null && mc.field_1724 != null
                && Hiding.isHidingPlace(mc.field_1687, hh.method_17777()) && HideHold.ready()) {
            // Both the wrecked and occupied checks key on the same anchor block, so any block of a
            // hiding place gives one answer.
            if (ClientState.wrecked.contains(Hiding.anchor(mc.field_1687, hh.method_17777()))) {
                key = ""; text = "разбито — здесь не спрятаться"; color = 0xFFF0B43C;
            } else if (HiddenBodies.occupied(Hiding.anchor(mc.field_1687, hh.method_17777()),
                    mc.field_1724.method_5667())) {
                key = ""; text = "здесь уже кто-то прячется"; color = 0xFFF0B43C;
            } else {
                // Jammed wins over holding, and holding over idle; only the idle and holding
                // states show a keycap.
                key = HideHold.jammed() ? "" : "ПКМ";
                text = HideHold.jammed() ? "заело · отпусти и дёрни ещё раз"
                        : HideHold.holding() ? "прячусь…" : "зажми, чтобы спрятаться";
                if (HideHold.jammed()) color = 0xFFF0B43C;
            }
        }
        // The stash view always hides the hint and resets the fade, even if a target was found.
        if (StashHud.active()) { shown = 0f; return; }
        // Steps `shown` toward 1 by 0.25 per call while something is targeted, or toward 0 by 0.12
        // otherwise: 4 frames to fade in, about 9 to fade out.
        shown = class_3532.method_15348(shown, text != null ? 1f : 0f, text != null ? 0.25f : 0.12f);
        // The last* fields only change while something is targeted, so a fading hint keeps its
        // final wording.
        if (text != null) { lastKey = key; lastText = text; lastColor = color; lastChain = chain; }
        // Below 0.02 alpha nothing is drawn at all.
        if (shown <= 0.02f) return;
        if (lastChain) {
            renderChain(g, g.method_51421() / 2, g.method_51443() / 2 + 14, shown);
            return;
        }
        // Only the raise-switch hint gets pips: switches already up out of Power.WINGS.
        boolean arming = lastText.startsWith(SWITCH);
        hint(g, g.method_51421() / 2, g.method_51443() / 2 + 14, lastKey, lastText, lastColor, shown,
                arming ? ClientState.switchesUp() : 0, arming ? Power.WINGS : 0);
    }

    /** A hint at an exit device; {@code chain} asks for the chain card instead of a key line. */
    @Environment(EnvType.CLIENT)
    private record ExitHint(String key, String text, int color, boolean chain) {}

    /** The next step at an exit device, or what is still missing for it. */
    private static ExitHint exitHint(class_1657 player, ExitScene.Device at) {
        // Bitmask of completed exit steps; each step owns the bit returned by bit().
        int applied = ClientState.game.lab();
        boolean powered = ExitScene.powered(applied);
        // The step that the main-hand item performs at this device, or null.
        var step = ExitScene.stepFor(at, player.method_6047());
        if (step != null && (applied & step.bit()) == 0) {
            // A matching step that needs power is refused with the unlit message while
            // ExitScene.powered(applied) is false.
            if (step.needsPower() && !powered) return warn(unlit(at));
            if (step == ExitScene.Step.CHAIN) {
                // The text is never drawn; the chain flag sends render to renderChain.
                return new ExitHint("ПКМ", "chain", 0xFFE9ECE6, true); // a card, not a keycap line
            }
            return new ExitHint("ПКМ", "зажми — " + step.verb, 0xFFE9ECE6, false);
        }
        // Remaining steps at this device, in enum order, so left.get(0) is the earliest one not
        // yet done.
        List<ExitScene.Step> left = new ArrayList<>();
        for (var s : ExitScene.Step.values()) {
            if (s.device == at && (applied & s.bit()) == 0) left.add(s);
        }
        if (left.isEmpty()) {
            // Every step at this device is done.
            String done = switch (at) {
                case BOX -> "щиток под током";
                // With every bit set, the shutter reports a dark gate (unless the round is dark)
                // as a motor without current; with bits still missing it only says the chain is
                // off.
                case SHUTTER -> applied != ExitScene.ALL ? "цепь снята · ставню поднимет мотор"
                        : ClientState.darkAt(ExitScene.GATE.field_1352, ExitScene.GATE.field_1350) && !RoundState.darkRound()
                        ? "мотор без тока · рубильник «Север»" : "ставня поднимается…";
                case CONSOLE -> "ключ повёрнут";
                case READER -> "пропуск принят";
                case KEYPAD -> "код принят";
            };
            // Only the motor message gets the warning colour; the other finished states use the
            // muted colour.
            return new ExitHint("", done, done.startsWith("мотор") ? 0xFFF0B43C : 0xFF9AA49F, false);
        }
        // Power is judged by the first remaining step only.
        if (left.get(0).needsPower() && !powered) return warn(unlit(at));
        for (var s : left) {
            // If the inventory holds the item for any remaining step, the player is told to hold
            // that item before anything else.
            if (player.method_31548().method_55753(i -> i.method_31574(s.item()))) return warn("возьми в руку " + s.thing);
        }
        // With exactly two steps left, the message is fixed and names both parts.
        if (left.size() == 2) return warn("щиток · нужны предохранитель и аккумулятор");
        // Otherwise the first remaining step's place (lowercased with ROOT) and its need are
        // joined, e.g. "place · need".
        var need = left.get(0);
        return warn(need.place.toLowerCase(Locale.ROOT) + " · " + need.need);
    }

    /**
     * Warnings never show a keycap, use the warning colour and never use the chain card.
     */
    private static ExitHint warn(String text) { return new ExitHint("", text, 0xFFF0B43C, false); }

    private static String unlit(ExitScene.Device at) {
        // The reader has its own noun; every other device is called a panel.
        String panel = at == ExitScene.Device.READER ? "считыватель" : "панель";
        return panel + " не горит · сначала щиток";
    }

    private static void renderChain(class_332 g, int cx, int y, float alpha) {
        String head = "Цепь на ставне";
        String hard = "перекусить быстро — громко";
        String soft = "перекусить медленно — тихо";
        // w is the wider of the two key lines, so both lines start at the same x; cw also fits the
        // heading, plus 14 pixels of padding.
        int w = Math.max(hintWidth("ПКМ", hard, 0), hintWidth("Shift ПКМ", soft, 0));
        int cw = Math.max(w, PsihUi.width(PsihUi.text(head))) + 14;
        // The card is 44 high from y-5, enough for the heading at y and the key lines at y+13 and
        // y+26.
        PsihUi.card(g, cx - cw / 2, y - 5, cw, 44, alpha);
        PsihUi.drawCentered(g, PsihUi.text(head), cx, y, PsihUi.alpha(0xFFF0B43C, alpha));
        int x = cx - w / 2;
        cardLine(g, x, y + 13, "ПКМ", hard, 0xFFE0463C, alpha);
        cardLine(g, x, y + 26, "Shift ПКМ", soft, 0xFFE9ECE6, alpha);
    }

    private static void cardLine(class_332 g, int x, int y, String key, String text, int color, float alpha) {
        // keycap returns the cap's width; the extra 5 is the gap before the text, matching hint.
        int kw = PsihUi.keycap(g, x, y - 2, key, alpha) + 5;
        PsihUi.draw(g, PsihUi.text(text), x + kw, y, PsihUi.alpha(color, alpha));
    }

    /** Barricade hint for a wooden door under the crosshair, or null. */
    private static String doorHint(class_310 mc, class_3965 hit) {
        var state = mc.field_1687.method_8320(hit.method_17777());
        // Null unless the block is a wooden door; otherwise the position used to index
        // Barricades.clientDoors.
        var lower = Barricades.woodenDoor(state, hit.method_17777());
        if (lower == null) return null;
        // An already propped door offers removal whatever is held.
        if (Barricades.clientDoors.contains(lower)) return "подпёрто · зажми — снять доски";
        // Unpropped doors get a hint only while a prop is in the main hand.
        if (!Barricades.isProp(mc.field_1724.method_6047())) return null;
        // While this state property is true, the door must be closed before it can be propped;
        // render keys its no-cap styling on this text's prefix.
        return state.method_11654(class_2323.field_10945)
                ? "закрой дверь, чтобы подпереть" : "зажми — подпереть дверь";
    }

    /** Flashes the locked-door hint red for a moment. */
    static void denied() { deniedAt = class_156.method_658(); }

    /**
     * Returns the first door whose stored point lies within 0.5 blocks of the entity (squared
     * distance below 0.25).
     */
    private static PsihNet.Door doorAt(class_8150 ie) {
        for (var d : ClientState.doors) {
            if (d.key() < Items.KEY_NAMES.size()
                    && ie.method_5649(d.x(), d.y(), d.z()) < 0.25) return d;
        }
        return null;
    }

    private static boolean isKey(class_1799 stack, int key) {
        // Key index 0 matches a tag "key1", index 2 matches "key3"; a stack without the component
        // never matches.
        var tag = stack.method_58694(class_9334.field_49628);
        return tag != null && tag.method_57461().method_10545("key" + (key + 1));
    }

    private static boolean hasKey(class_1657 player, int key) {
        // Scans every slot, the held one included, so callers check the main hand first.
        var inv = player.method_31548();
        for (int i = 0; i < inv.method_5439(); i++) {
            if (isKey(inv.method_5438(i), key)) return true;
        }
        return false;
    }

    /** Index of the panel switch under the crosshair, or -1. */
    private static int panelSwitch(class_8150 ie) {
        // No panel means no switches; otherwise each wing's box is built from the panel origin and
        // facing.
        if (!ClientState.hasPanel) return -1;
        var origin = new class_243(ClientState.panelX, ClientState.panelY, ClientState.panelZ);
        for (int wing = 0; wing < Power.WINGS; wing++) {
            // A match needs the entity's point within 0.1 of the switch box (squared distance
            // below 0.01); the first matching wing is returned.
            if (ie.method_73189().method_1025(PowerPanel.boxAt(origin, ClientState.panelFacing, wing)) < 0.01) return wing;
        }
        return -1;
    }

    private static String phoneAt(class_8150 ie) {
        // Searches display entities within a box grown by 0.3 around the hit entity and returns
        // the first whose model is this mod's "phone" or "phone_broken".
        var near = ie.method_5829().method_1014(0.3);
        for (class_1297 e : ie.method_73183().method_8333(ie, near,
                x -> x instanceof class_8113.class_8122)) {
            var stack = ((class_8113.class_8122) e).method_48900();
            var model = stack.method_58694(class_9334.field_54199);
            if (model != null && model.method_12836().equals(PsihNet.MOD_ID)
                    && (model.method_12832().equals("phone") || model.method_12832().equals("phone_broken"))) {
                return model.method_12832();
            }
        }
        return null;
    }

    /** Model path of a fire-release display next to the box, or null. */
    private static String releaseAt(class_8150 ie) {
        // Same search as phoneAt, but it accepts any model path of this mod that starts with
        // "fire/release".
        var near = ie.method_5829().method_1014(0.3);
        for (class_1297 e : ie.method_73183().method_8333(ie, near,
                x -> x instanceof class_8113.class_8122)) {
            var stack = ((class_8113.class_8122) e).method_48900();
            var model = stack.method_58694(class_9334.field_54199);
            if (model != null && model.method_12836().equals(PsihNet.MOD_ID)
                    && model.method_12832().startsWith("fire/release")) return model.method_12832();
        }
        return null;
    }

    private static boolean drawerAt(class_8150 ie) {
        return near(ClientState.drawers, ie);
    }

    private static boolean near(List<PsihNet.DrawerBox> boxes, class_8150 ie) {
        // Within 0.1 blocks (squared distance below 0.01) counts as the same box.
        for (var b : boxes) if (ie.method_5649(b.x(), b.y(), b.z()) < 0.01) return true;
        return false;
    }

    private static class_1799 itemAt(class_8150 ie) {
        // Uses a wider 0.8 margin than the phone and fire lookups, and returns the first display
        // that passes every skip below.
        var area = ie.method_5829().method_1014(0.8);
        for (class_1297 e : ie.method_73183().method_8333(ie, area,
                x -> x instanceof class_8113.class_8122)) {
            var itemDisplay = (class_8113.class_8122) e;
            var stack = itemDisplay.method_48900();
            if (stack.method_7960()) continue;
            var model = stack.method_58694(class_9334.field_54199);
            // Drawer and fire models of this mod are furniture, not pickups, so they are skipped.
            if (model != null && model.method_12836().equals(PsihNet.MOD_ID)
                    && (model.method_12832().startsWith("drawer/") || model.method_12832().startsWith("fire/"))) continue;
            // Displays with no translation are skipped.
            var display = itemDisplay.method_49777();
            // The threshold of 1.0e-4 on the squared length means any translation shorter than
            // 0.01 counts as none.
            if (display != null
                    && display.comp_1328().method_48888(1.0f).method_35866().lengthSquared() < 1.0e-4f) continue;
            return stack;
        }
        return null;
    }

    /** Centred key+text pair; an empty key omits the cap and its gap entirely. */
    static void hint(class_332 g, int cx, int y, String key, String text, float alpha) {
        // Default colour and no pips.
        hint(g, cx, y, key, text, 0xFFE9ECE6, alpha, 0, 0);
    }

    static int hintWidth(String key, String text, int pips) {
        // With pips, a 6-pixel gap plus a 4-pixel stride per pip, minus the trailing gap: 3 pips
        // add 6 + 12 - 1 = 17.
        int kw = key.isEmpty() ? 0 : PsihUi.keycapWidth(key) + 5;
        return kw + PsihUi.width(PsihUi.text(text)) + (pips > 0 ? 6 + pips * 4 - 1 : 0);
    }

    /** With pips: {@code pipsMax} small squares after the text, the first {@code pipsDone} lit. */
    static void hint(class_332 g, int cx, int y, String key, String text, int color, float alpha,
                     int pipsDone, int pipsMax) {
        var label = PsihUi.text(text);
        int kw = key.isEmpty() ? 0 : PsihUi.keycapWidth(key) + 5;
        // Centres on the full width, pips included, so the pips never push the line off centre.
        int x = cx - hintWidth(key, text, pipsMax) / 2;
        // Moves x past the cap plus a 5-pixel gap, the same amount hintWidth counts as kw.
        if (kw > 0) x += PsihUi.keycap(g, x, y - 2, key, alpha) + 5;
        PsihUi.draw(g, label, x, y, PsihUi.alpha(color, alpha));
        // The 6-pixel gap matches the one counted in hintWidth.
        x += PsihUi.width(label) + 6;
        for (int i = 0; i < pipsMax; i++) {
            // Each pip is 3 wide and 4 high on a 4-pixel stride; the first pipsDone use the lit
            // colour and the rest the dark one.
            g.method_25294(x + i * 4, y + 2, x + i * 4 + 3, y + 6,
                    PsihUi.alpha(i < pipsDone ? 0xFFF0B43C : 0xFF3C4642, alpha));
        }
    }
}
