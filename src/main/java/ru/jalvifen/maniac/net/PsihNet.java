/*
 * Defines the mod's network payloads. Each payload record holds the values sent between server and
 * client, a TYPE built from id() that names it on the wire, and a CODEC that writes its components
 * in declaration order and rebuilds the record from them. Element records such as Hidden, Door,
 * DrawerBox, Captive, Cam and Outfit have a CODEC but no TYPE, and are encoded only inside the
 * list payloads. register() binds each payload TYPE to its CODEC in the Fabric registry, thirty
 * for server-to-client and three for client-to-server, then calls FxNet.register(). Registration
 * must run before any of these payloads is sent or received, because the registry is how an
 * incoming id finds its codec.
 */
package ru.jalvifen.maniac.net;

import io.netty.buffer.ByteBuf;

import java.util.List;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.class_2338;
import net.minecraft.class_2960;
import net.minecraft.class_4844;
import net.minecraft.class_8710;
import net.minecraft.class_9135;
import net.minecraft.class_9139;

/** пакеты мода; fx-пакеты регистрирует FxNet. */
public final class PsihNet {

    /**
     * The namespace used in id(); the ids of every payload below depend on it.
     */
    public static final String MOD_ID = "jalvifen_maniac";

    /**
     * identifier in the mod's namespace.
     *
     * @param path path to make an identifier from
     * @return the identifier
     */
    public static class_2960 id(String path) {
        // Every payload id below is built here, so a change to the namespace renames all of them
        // on the wire at once.
        return class_2960.method_60655(MOD_ID, path);
    }

    /**
     * The class holds only static members and nested records, so it is never instantiated.
     */
    private PsihNet() {
    }

    /**
     * S2C - уровень угрозы.
     *
     * @param level       уровень угрозы
     * @param closeness   насколько близко
     * @param maniacState состояние маньяка
     */
    public record Threat(byte level, float closeness, byte maniacState) implements class_8710 {
        /**
         * The id path "threat" is joined to MOD_ID by id(). Both sides must build the same id, so
         * renaming the path changes which payload the other side expects.
         */
        public static final class_8710.class_9154<Threat> TYPE =
                new class_8710.class_9154<>(PsihNet.id("threat"));
        /**
         * Each component is paired with a codec of its own type and its accessor, in declaration
         * order: level, closeness, then maniacState. Both ends read and write in this order, so
         * reordering the pairs or the record components changes the wire layout. This helper takes
         * three pairs. Adding a component means switching to the helper that takes one more pair,
         * such as method_56905, which the four-component records here use.
         */
        public static final class_9139<ByteBuf, Threat> CODEC =
                class_9139.method_56436(class_9135.field_48548, Threat::level, class_9135.field_48552, Threat::closeness, class_9135.field_48548, Threat::maniacState, Threat::new);

        /**
         * Returns the shared static TYPE, so every instance reports the same id that register()
         * bound to CODEC.
         */
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    // S2C - состояние раунда.
    public record GameState(
            boolean active,
            int keys,
            int ingredients,
            int lab,
            boolean serum,
            String partner,
            float partnerHealth
    ) implements class_8710 {
        public static final class_8710.class_9154<GameState> TYPE =
                new class_8710.class_9154<>(PsihNet.id("game_state"));
        /**
         * Seven pairs go through method_64265, the same helper that RoundEvent and PanelState use
         * for their seven components. partner is the only string among them, and it sits between
         * serum and partnerHealth on the wire.
         */
        public static final class_9139<ByteBuf, GameState> CODEC =
                class_9139.method_64265(class_9135.field_48547, GameState::active, class_9135.field_48550, GameState::keys, class_9135.field_48550, GameState::ingredients, class_9135.field_48550, GameState::lab, class_9135.field_48547, GameState::serum, class_9135.field_48554, GameState::partner, class_9135.field_48552, GameState::partnerHealth, GameState::new);

        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    /** S2C - открыть экран на клиенте. */
    public record OpenScreen(String screen) implements class_8710 {
        public static final class_8710.class_9154<OpenScreen> TYPE =
                new class_8710.class_9154<>(PsihNet.id("open_screen"));
        /**
         * With a single string component, the codec is the plain string codec mapped onto the
         * record by method_56432: the constructor builds the record when decoding, and the screen
         * accessor supplies the value when encoding. Unlike LobbyAction, it is not built through
         * method_56364 with a length.
         */
        public static final class_9139<ByteBuf, OpenScreen> CODEC =
                class_9135.field_48554.method_56432(OpenScreen::new, OpenScreen::screen);

        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    /** S2C - событие раунда для клиента. */
    public record RoundEvent(String kind, String winner, int wakeTicks, int durationTicks, int keys, int ingredients, int stuns) implements class_8710 {
        public static final class_8710.class_9154<RoundEvent> TYPE =
                new class_8710.class_9154<>(PsihNet.id("round_event"));
        /**
         * Two strings come first, kind and then winner, followed by five ints in the order
         * wakeTicks, durationTicks, keys, ingredients, stuns. The decoder calls RoundEvent::new
         * with the values in that same order.
         */
        public static final class_9139<ByteBuf, RoundEvent> CODEC =
                class_9139.method_64265(class_9135.field_48554, RoundEvent::kind, class_9135.field_48554, RoundEvent::winner, class_9135.field_48550, RoundEvent::wakeTicks, class_9135.field_48550, RoundEvent::durationTicks, class_9135.field_48550, RoundEvent::keys, class_9135.field_48550, RoundEvent::ingredients, class_9135.field_48550, RoundEvent::stuns, RoundEvent::new);

        /**
         * Builds an event that carries only its kind. For example, of("k") yields kind "k", winner
         * "" and wakeTicks, durationTicks, keys, ingredients and stuns all 0.
         */
        public static RoundEvent of(String kind) {
            return new RoundEvent(kind, "", 0, 0, 0, 0, 0);
        }

        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    /** C2S - действие в лобби (строка до 32 символов). */
    public record LobbyAction(String action) implements class_8710 {
        public static final class_8710.class_9154<LobbyAction> TYPE =
                new class_8710.class_9154<>(PsihNet.id("lobby_action"));
        /**
         * method_56364(32) builds the string codec with the 32 that the doc comment gives as the
         * limit. LobbySettings builds the same codec for difficulty, so both lobby strings share
         * the number 32.
         */
        public static final class_9139<ByteBuf, LobbyAction> CODEC =
                class_9135.method_56364(32).method_56432(LobbyAction::new, LobbyAction::action);

        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    /** S2C - настройки лобби: сложность и темнота. */
    public record LobbySettings(String difficulty, boolean darkness) implements class_8710 {
        public static final class_8710.class_9154<LobbySettings> TYPE =
                new class_8710.class_9154<>(PsihNet.id("lobby_settings"));
        /**
         * Two pairs: the 32-bounded string for difficulty, then the boolean for darkness.
         */
        public static final class_9139<ByteBuf, LobbySettings> CODEC =
                class_9139.method_56435(class_9135.method_56364(32), LobbySettings::difficulty, class_9135.field_48547, LobbySettings::darkness, LobbySettings::new);

        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    /** C2S - тап по тайнику, без данных. */
    public record StashTap() implements class_8710 {
        public static final class_8710.class_9154<StashTap> TYPE =
                new class_8710.class_9154<>(PsihNet.id("stash_tap"));
        /**
         * The record has no components. Its codec wraps one prebuilt StashTap instance instead of
         * pairing fields, and decoding yields that instance.
         */
        public static final class_9139<ByteBuf, StashTap> CODEC =
                class_9139.method_56431(new StashTap());

        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    /**
     * схоронка игрока.
     *
     * @param player чья
     * @param kind   вид укрытия
     * @param block  координаты блока
     * @param look   куда лицом
     */
    public record Hidden(UUID player, int kind, class_2338 block, int look) {
        /**
         * Has no TYPE and is not a payload. It is encoded only as an element of HiddenSpots. The
         * UUID uses class_4844.field_48453 and the block uses class_2338.field_48404, the same
         * block codec used by HideState, Wrecked and Barricaded.
         */
        public static final class_9139<ByteBuf, Hidden> CODEC =
                class_9139.method_56905(class_4844.field_48453, Hidden::player, class_9135.field_48550, Hidden::kind, class_2338.field_48404, Hidden::block, class_9135.field_48550, Hidden::look, Hidden::new);
    }

    /** S2C - все схоронки. */
    public record HiddenSpots(List<Hidden> list) implements class_8710 {
        public static final class_8710.class_9154<HiddenSpots> TYPE =
                new class_8710.class_9154<>(PsihNet.id("hidden_spots"));
        /**
         * The element codec is wrapped by method_56433(class_9135.method_56363()) into a list
         * codec, then mapped onto the record with the constructor and accessor. ShutDrawers,
         * OpenDrawers, Wrecked, Doors, Captives and Outfits follow the same pattern.
         */
        public static final class_9139<ByteBuf, HiddenSpots> CODEC =
                Hidden.CODEC.method_56433(class_9135.method_56363()).method_56432(HiddenSpots::new, HiddenSpots::list);

        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    /**
     * S2C - скрыт ли игрок.
     *
     * @param hidden скрыт
     * @param kind   вид укрытия
     * @param block  координаты блока
     * @param look   куда лицом
     */
    public record HideState(boolean hidden, int kind, class_2338 block, int look) implements class_8710 {
        public static final class_8710.class_9154<HideState> TYPE =
                new class_8710.class_9154<>(PsihNet.id("hide_state"));
        /**
         * Uses the same kind, block and look layout as Hidden, but leads with the hidden boolean
         * instead of a UUID.
         */
        public static final class_9139<ByteBuf, HideState> CODEC =
                class_9139.method_56905(class_9135.field_48547, HideState::hidden, class_9135.field_48550, HideState::kind, class_2338.field_48404, HideState::block, class_9135.field_48550, HideState::look, HideState::new);

        // любой ненулевой kind считается кроватью
        public boolean bed() {
            // Only kind is read, not hidden, so a state with hidden false and kind 1 still reports
            // true. The test is != 0, so kind -1 gives true as well, and only kind 0 gives false.
            return kind != 0;
        }

        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    /**
     * S2C - шум и настороженность.
     *
     * @param noise      насколько шумно
     * @param awareness  насколько маньяк осведомлён
     * @param suspicious насторожен
     */
    public record Stealth(float noise, float awareness, boolean suspicious) implements class_8710 {
        public static final class_8710.class_9154<Stealth> TYPE =
                new class_8710.class_9154<>(PsihNet.id("stealth"));
        /**
         * Three pairs, all read in order: two floats, noise then awareness, then the suspicious
         * boolean.
         */
        public static final class_9139<ByteBuf, Stealth> CODEC =
                class_9139.method_56436(class_9135.field_48552, Stealth::noise, class_9135.field_48552, Stealth::awareness, class_9135.field_48547, Stealth::suspicious, Stealth::new);

        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    /**
     * S2C - состояние рубильников.
     *
     * @param off    выкл
     * @param pulls  тяг уже
     * @param needed тяг надо
     * @param gx     координата x
     * @param gy     координата y
     * @param gz     координата z
     */
    public record PowerState(boolean off, int pulls, int needed, float gx, float gy, float gz) implements class_8710 {
        public static final class_8710.class_9154<PowerState> TYPE =
                new class_8710.class_9154<>(PsihNet.id("power"));
        /**
         * Six pairs go through method_58025, the same helper Cam uses. The point gx, gy, gz is
         * sent as three floats rather than through the block-position codec used elsewhere.
         */
        public static final class_9139<ByteBuf, PowerState> CODEC =
                class_9139.method_58025(class_9135.field_48547, PowerState::off, class_9135.field_48550, PowerState::pulls, class_9135.field_48550, PowerState::needed, class_9135.field_48552, PowerState::gx, class_9135.field_48552, PowerState::gy, class_9135.field_48552, PowerState::gz, PowerState::new);

        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    /** S2C - состояние панели: позиция, направление, горящие лампы, авария и мертва ли панель. */
    public record PanelState(float x, float y, float z, int facing, int lit, int fault, boolean dead) implements class_8710 {
        public static final class_8710.class_9154<PanelState> TYPE =
                new class_8710.class_9154<>(PsihNet.id("panel"));
        /**
         * fault is paired with class_9135.field_49675, while facing and lit use
         * class_9135.field_48550. StashState.checkIn also uses field_49675. The two int codecs
         * differ, so swapping one for the other changes the bytes sent.
         */
        public static final class_9139<ByteBuf, PanelState> CODEC =
                class_9139.method_64265(class_9135.field_48552, PanelState::x, class_9135.field_48552, PanelState::y, class_9135.field_48552, PanelState::z, class_9135.field_48550, PanelState::facing, class_9135.field_48550, PanelState::lit, class_9135.field_49675, PanelState::fault, class_9135.field_48547, PanelState::dead, PanelState::new);

        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    /** S2C - фонарик: включён ли и заряд. */
    public record Flash(boolean on, float charge) implements class_8710 {
        public static final class_8710.class_9154<Flash> TYPE =
                new class_8710.class_9154<>(PsihNet.id("flash"));
        /**
         * Two pairs: the on boolean, then charge as a float.
         */
        public static final class_9139<ByteBuf, Flash> CODEC =
                class_9139.method_56435(class_9135.field_48547, Flash::on, class_9135.field_48552, Flash::charge, Flash::new);

        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    /** дверь: ключ и позиция. */
    public record Door(byte key, float x, float y, float z) {
        /**
         * Has no TYPE and is encoded only inside Doors. key is a byte, written before the three
         * float coordinates.
         */
        public static final class_9139<ByteBuf, Door> CODEC =
                class_9139.method_56905(class_9135.field_48548, Door::key, class_9135.field_48552, Door::x, class_9135.field_48552, Door::y, class_9135.field_48552, Door::z, Door::new);
    }

    /** позиция ящика. */
    public record DrawerBox(float x, float y, float z) {
        /**
         * One element codec shared by ShutDrawers and OpenDrawers, so a change to its layout
         * changes both payloads together.
         */
        public static final class_9139<ByteBuf, DrawerBox> CODEC =
                class_9139.method_56436(class_9135.field_48552, DrawerBox::x, class_9135.field_48552, DrawerBox::y, class_9135.field_48552, DrawerBox::z, DrawerBox::new);
    }

    /**
     * ShutDrawers and OpenDrawers have the same list shape. Only the id tells them apart on the
     * wire: "drawers" for this one and "open_drawers" for the other.
     */
    public record ShutDrawers(List<DrawerBox> boxes) implements class_8710 {
        public static final class_8710.class_9154<ShutDrawers> TYPE =
                new class_8710.class_9154<>(PsihNet.id("drawers"));
        public static final class_9139<ByteBuf, ShutDrawers> CODEC =
                DrawerBox.CODEC.method_56433(class_9135.method_56363()).method_56432(ShutDrawers::new, ShutDrawers::boxes);

        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    public record OpenDrawers(List<DrawerBox> boxes) implements class_8710 {
        public static final class_8710.class_9154<OpenDrawers> TYPE =
                new class_8710.class_9154<>(PsihNet.id("open_drawers"));
        public static final class_9139<ByteBuf, OpenDrawers> CODEC =
                DrawerBox.CODEC.method_56433(class_9135.method_56363()).method_56432(OpenDrawers::new, OpenDrawers::boxes);

        /**
         * The narrower return type is a covariant override. It returns the same kind of TYPE as
         * the wildcard form the other payloads use.
         */
        public class_8710.class_9154<OpenDrawers> method_56479() {
            return TYPE;
        }
    }

    /** S2C - разорённые места. */
    public record Wrecked(List<class_2338> places) implements class_8710 {
        public static final class_8710.class_9154<Wrecked> TYPE =
                new class_8710.class_9154<>(PsihNet.id("wrecked"));
        /**
         * A list of block positions built from class_2338.field_48404. Barricaded has an identical
         * codec shape, and again only the id separates them.
         */
        public static final class_9139<ByteBuf, Wrecked> CODEC =
                class_2338.field_48404.method_56433(class_9135.method_56363()).method_56432(Wrecked::new, Wrecked::places);

        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    /** S2C - двери. */
    public record Doors(List<Door> doors) implements class_8710 {
        public static final class_8710.class_9154<Doors> TYPE =
                new class_8710.class_9154<>(PsihNet.id("doors"));
        /**
         * Each element is a Door encoded by Door.CODEC: the key byte, then x, y, z.
         */
        public static final class_9139<ByteBuf, Doors> CODEC =
                Door.CODEC.method_56433(class_9135.method_56363()).method_56432(Doors::new, Doors::doors);

        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    /** S2C - id лучей, не больше 64. */
    public record Beams(List<Integer> ids) implements class_8710 {
        public static final class_8710.class_9154<Beams> TYPE =
                new class_8710.class_9154<>(PsihNet.id("beams"));
        /**
         * This is the only list here built with method_58000 and a number, 64, the count limit
         * named in the doc comment. The other list payloads use method_56363. Because the list is
         * the single component, it goes through method_56434 with one accessor pair instead of
         * method_56432.
         */
        public static final class_9139<ByteBuf, Beams> CODEC =
                class_9139.method_56434(class_9135.field_48550.method_56433(class_9135.method_58000(64)), Beams::ids, Beams::new);

        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    /** C2S - возможности клиента. */
    public record Caps(boolean dynamicLights) implements class_8710 {
        public static final class_8710.class_9154<Caps> TYPE =
                new class_8710.class_9154<>(PsihNet.id("caps"));
        /**
         * A single boolean travelling client to server. register() puts it on the C2S side, so the
         * server decodes it.
         */
        public static final class_9139<ByteBuf, Caps> CODEC =
                class_9139.method_56434(class_9135.field_48547, Caps::dynamicLights, Caps::new);

        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    /** S2C - пугалка: тип (константы ниже) и точка. */
    public record Scare(int kind, float x, float y, float z) implements class_8710 {
        /**
         * The kinds run densely from 0 to 10 and are sent in the int kind. A new kind should take
         * the next free number, because renumbering an existing one changes what both ends take
         * each value to mean.
         */
        public static final int JUMP = 0;
        public static final int STING = 1;
        public static final int APPARITION = 2;
        public static final int STEPS = 3;
        public static final int WHISPER = 4;
        public static final int RATTLE = 5;
        public static final int ABOVE = 6;
        public static final int FLICKER = 7;
        public static final int SLAM = 8;
        public static final int HUSH = 9;
        public static final int SNAP = 10;
        public static final class_8710.class_9154<Scare> TYPE =
                new class_8710.class_9154<>(PsihNet.id("scare"));
        /**
         * kind goes through the general int codec, so the codec accepts any int. Keeping it within
         * the constants is left to the code that builds Scare values.
         */
        public static final class_9139<ByteBuf, Scare> CODEC =
                class_9139.method_56905(class_9135.field_48550, Scare::kind, class_9135.field_48552, Scare::x, class_9135.field_48552, Scare::y, class_9135.field_48552, Scare::z, Scare::new);

        /**
         * Narrower return type again, the same TYPE as the wildcard form.
         */
        public class_8710.class_9154<Scare> method_56479() {
            return TYPE;
        }
    }

    /**
     * S2C - состояние ловушки.
     *
     * @param caught  пойман
     * @param presses нажатий уже
     * @param needed  нажатий надо
     */
    public record TrapState(boolean caught, int presses, int needed) implements class_8710 {
        public static final class_8710.class_9154<TrapState> TYPE =
                new class_8710.class_9154<>(PsihNet.id("trap"));
        /**
         * Three pairs: the caught boolean, then presses and needed as ints, in that order.
         */
        public static final class_9139<ByteBuf, TrapState> CODEC =
                class_9139.method_56436(class_9135.field_48547, TrapState::caught, class_9135.field_48550, TrapState::presses, class_9135.field_48550, TrapState::needed, TrapState::new);

        public class_8710.class_9154<TrapState> method_56479() {
            return TYPE;
        }
    }

    /**
     * S2C - состояние тайника.
     *
     * @param active   активен
     * @param progress прогресс
     * @param checkIn  отметка проверки
     * @param result   результат
     * @param label    подпись
     */
    public record StashState(boolean active, float progress, int checkIn, int result, String label) implements class_8710 {
        public static final class_8710.class_9154<StashState> TYPE =
                new class_8710.class_9154<>(PsihNet.id("stash"));
        /**
         * Five pairs go through method_56906, like MapView. checkIn uses field_49675, the same int
         * codec as PanelState.fault, while result uses field_48550, and the label string comes
         * last.
         */
        public static final class_9139<ByteBuf, StashState> CODEC =
                class_9139.method_56906(class_9135.field_48547, StashState::active, class_9135.field_48552, StashState::progress, class_9135.field_49675, StashState::checkIn, class_9135.field_48550, StashState::result, class_9135.field_48554, StashState::label, StashState::new);

        public class_8710.class_9154<StashState> method_56479() {
            return TYPE;
        }
    }

    /** S2C - забаррикадированные двери. */
    public record Barricaded(List<class_2338> doors) implements class_8710 {
        public static final class_8710.class_9154<Barricaded> TYPE =
                new class_8710.class_9154<>(PsihNet.id("barricaded"));
        /**
         * The same block-position list codec as Wrecked, under the id "barricaded".
         */
        public static final class_9139<ByteBuf, Barricaded> CODEC =
                class_2338.field_48404.method_56433(class_9135.method_56363()).method_56432(Barricaded::new, Barricaded::doors);

        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    /**
     * пленник.
     *
     * @param name      имя
     * @param ticksLeft тиков осталось
     * @param struggle  сопротивление
     * @param rescue    прогресс спасения
     */
    public record Captive(String name, int ticksLeft, float struggle, float rescue) {
        /**
         * Has no TYPE and is encoded only inside Captives. The order is name, ticksLeft, struggle,
         * rescue.
         */
        public static final class_9139<ByteBuf, Captive> CODEC =
                class_9139.method_56905(class_9135.field_48554, Captive::name, class_9135.field_48550, Captive::ticksLeft, class_9135.field_48552, Captive::struggle, class_9135.field_48552, Captive::rescue, Captive::new);
    }

    public record Captives(List<Captive> list) implements class_8710 {
        public static final class_8710.class_9154<Captives> TYPE =
                new class_8710.class_9154<>(PsihNet.id("captives"));
        /**
         * The list of captives is the whole payload. Each element is written by Captive.CODEC in
         * turn.
         */
        public static final class_9139<ByteBuf, Captives> CODEC =
                Captive.CODEC.method_56433(class_9135.method_56363()).method_56432(Captives::new, Captives::list);

        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    /** S2C - рассудок: значение и тренд. */
    public record SanityState(float value, byte trend) implements class_8710 {
        public static final class_8710.class_9154<SanityState> TYPE =
                new class_8710.class_9154<>(PsihNet.id("sanity"));
        /**
         * value is a float and trend is a byte, both read in declaration order.
         */
        public static final class_9139<ByteBuf, SanityState> CODEC =
                class_9139.method_56435(class_9135.field_48552, SanityState::value, class_9135.field_48548, SanityState::trend, SanityState::new);

        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    /** камера: имя, позиция, yaw и pitch. */
    public record Cam(String name, float x, float y, float z, float yaw, float pitch) {
        /**
         * Has no TYPE and is encoded only inside CameraView. The name comes first, then five
         * floats: x, y, z, yaw, pitch.
         */
        public static final class_9139<ByteBuf, Cam> CODEC =
                class_9139.method_58025(class_9135.field_48554, Cam::name, class_9135.field_48552, Cam::x, class_9135.field_48552, Cam::y, class_9135.field_48552, Cam::z, class_9135.field_48552, Cam::yaw, class_9135.field_48552, Cam::pitch, Cam::new);
    }

    public record CameraView(boolean on, int index, List<Cam> cams) implements class_8710 {
        public static final class_8710.class_9154<CameraView> TYPE =
                new class_8710.class_9154<>(PsihNet.id("camera_view"));
        /**
         * The third pair is itself a list codec built from Cam.CODEC. A list can therefore sit as
         * one component beside scalars, not only as a whole payload. It is written after on and
         * index.
         */
        public static final class_9139<ByteBuf, CameraView> CODEC =
                class_9139.method_56436(class_9135.field_48547, CameraView::on, class_9135.field_48550, CameraView::index, Cam.CODEC.method_56433(class_9135.method_56363()), CameraView::cams, CameraView::new);

        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    /**
     * S2C - пост.
     *
     * @param guard   чей
     * @param talking говорит ли
     */
    public record PostState(String guard, boolean talking) implements class_8710 {
        public static final class_8710.class_9154<PostState> TYPE =
                new class_8710.class_9154<>(PsihNet.id("post"));
        /**
         * Two pairs: the guard string, then the talking boolean.
         */
        public static final class_9139<ByteBuf, PostState> CODEC =
                class_9139.method_56435(class_9135.field_48554, PostState::guard, class_9135.field_48547, PostState::talking, PostState::new);

        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    /**
     * облик игрока.
     *
     * @param player чей
     * @param look   облик
     */
    public record Outfit(UUID player, byte look) {
        /**
         * Has no TYPE and is encoded only inside Outfits. The UUID uses the same
         * class_4844.field_48453 codec as Hidden and Disguise, followed by the look byte.
         */
        public static final class_9139<ByteBuf, Outfit> CODEC =
                class_9139.method_56435(class_4844.field_48453, Outfit::player, class_9135.field_48548, Outfit::look, Outfit::new);
    }

    public record Outfits(List<Outfit> list) implements class_8710 {
        public static final class_8710.class_9154<Outfits> TYPE =
                new class_8710.class_9154<>(PsihNet.id("outfits"));
        /**
         * A list of Outfit elements, mapped onto the record with its constructor and accessor.
         */
        public static final class_9139<ByteBuf, Outfits> CODEC =
                Outfit.CODEC.method_56433(class_9135.method_56363()).method_56432(Outfits::new, Outfits::list);

        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    /**
     * S2C - карта.
     *
     * @param mapId id карты
     * @param floor этаж
     * @param close закрыть ли
     * @param x0    начало по x
     * @param z0    начало по z
     */
    public record MapView(int mapId, int floor, boolean close, int x0, int z0) implements class_8710 {
        public static final class_8710.class_9154<MapView> TYPE =
                new class_8710.class_9154<>(PsihNet.id("map_view"));
        /**
         * Five pairs in order: mapId, floor, close, x0, z0. All except close use the field_48550
         * int codec.
         */
        public static final class_9139<ByteBuf, MapView> CODEC =
                class_9139.method_56906(class_9135.field_48550, MapView::mapId, class_9135.field_48550, MapView::floor, class_9135.field_48547, MapView::close, class_9135.field_48550, MapView::x0, class_9135.field_48550, MapView::z0, MapView::new);

        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    /**
     * S2C - маскировка сущности под игрока.
     *
     * @param entity id сущности
     * @param player под кого
     * @param name   имя
     */
    public record Disguise(int entity, UUID player, String name) implements class_8710 {
        public static final class_8710.class_9154<Disguise> TYPE =
                new class_8710.class_9154<>(PsihNet.id("disguise"));
        /**
         * entity is an int id, player a UUID, name a string. The three are written in that order
         * through the three-pair helper.
         */
        public static final class_9139<ByteBuf, Disguise> CODEC =
                class_9139.method_56436(class_9135.field_48550, Disguise::entity, class_4844.field_48453, Disguise::player, class_9135.field_48554, Disguise::name, Disguise::new);

        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    /**
     * S2C - вид замаскированной сущности.
     *
     * @param entity    id сущности
     * @param crouching присел
     * @param hand      что в руке, одно из HAND_*
     */
    public record DisguiseLook(int entity, boolean crouching, byte hand) implements class_8710 {
        /**
         * The hand values are bytes 0 to 2 carried in the hand component. A new one should take
         * the next free number, because both ends compare against these exact values.
         */
        public static final byte HAND_AS_THEM = 0;
        public static final byte HAND_LIGHT = 1;
        public static final byte HAND_EMPTY = 2;
        public static final class_8710.class_9154<DisguiseLook> TYPE =
                new class_8710.class_9154<>(PsihNet.id("disguise_look"));
        /**
         * hand is paired with field_48548, the same codec as Threat.level and Door.key, matching
         * the byte type of the HAND_ constants.
         */
        public static final class_9139<ByteBuf, DisguiseLook> CODEC =
                class_9139.method_56436(class_9135.field_48550, DisguiseLook::entity, class_9135.field_48547, DisguiseLook::crouching, class_9135.field_48548, DisguiseLook::hand, DisguiseLook::new);

        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    /** S2C - приглушить маньяка на ms миллисекунд. */
    public record ManiacHush(int ms) implements class_8710 {
        public static final class_8710.class_9154<ManiacHush> TYPE =
                new class_8710.class_9154<>(PsihNet.id("maniac_hush"));
        /**
         * A single int, mapped onto the record directly from the int codec with method_56432, the
         * same way KeyRing is built.
         */
        public static final class_9139<ByteBuf, ManiacHush> CODEC =
                class_9135.field_48550.method_56432(ManiacHush::new, ManiacHush::ms);

        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    /** S2C - всего ключей. */
    public record KeyRing(int total) implements class_8710 {
        public static final class_8710.class_9154<KeyRing> TYPE =
                new class_8710.class_9154<>(PsihNet.id("key_ring"));
        /**
         * Same construction as ManiacHush, under its own id "key_ring".
         */
        public static final class_9139<ByteBuf, KeyRing> CODEC =
                class_9135.field_48550.method_56432(KeyRing::new, KeyRing::total);

        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    /** регистрирует пакеты S2C и C2S, затем fx-пакеты. */
    public static void register() {
        // Each payload TYPE declared above is registered exactly once here: thirty through playS2C
        // and three through playC2S. A payload left out of this list has no codec bound for its
        // id.
        PayloadTypeRegistry.playS2C().register(Threat.TYPE, Threat.CODEC);
        PayloadTypeRegistry.playS2C().register(GameState.TYPE, GameState.CODEC);
        PayloadTypeRegistry.playS2C().register(OpenScreen.TYPE, OpenScreen.CODEC);
        PayloadTypeRegistry.playS2C().register(RoundEvent.TYPE, RoundEvent.CODEC);
        PayloadTypeRegistry.playS2C().register(HideState.TYPE, HideState.CODEC);
        PayloadTypeRegistry.playS2C().register(HiddenSpots.TYPE, HiddenSpots.CODEC);
        PayloadTypeRegistry.playS2C().register(Stealth.TYPE, Stealth.CODEC);
        PayloadTypeRegistry.playS2C().register(PowerState.TYPE, PowerState.CODEC);
        PayloadTypeRegistry.playS2C().register(PanelState.TYPE, PanelState.CODEC);
        PayloadTypeRegistry.playS2C().register(Doors.TYPE, Doors.CODEC);
        PayloadTypeRegistry.playS2C().register(ShutDrawers.TYPE, ShutDrawers.CODEC);
        PayloadTypeRegistry.playS2C().register(OpenDrawers.TYPE, OpenDrawers.CODEC);
        PayloadTypeRegistry.playS2C().register(Wrecked.TYPE, Wrecked.CODEC);
        PayloadTypeRegistry.playS2C().register(Flash.TYPE, Flash.CODEC);
        PayloadTypeRegistry.playS2C().register(Beams.TYPE, Beams.CODEC);
        PayloadTypeRegistry.playS2C().register(MapView.TYPE, MapView.CODEC);
        PayloadTypeRegistry.playS2C().register(Scare.TYPE, Scare.CODEC);
        PayloadTypeRegistry.playS2C().register(TrapState.TYPE, TrapState.CODEC);
        PayloadTypeRegistry.playS2C().register(StashState.TYPE, StashState.CODEC);
        PayloadTypeRegistry.playS2C().register(Barricaded.TYPE, Barricaded.CODEC);
        PayloadTypeRegistry.playS2C().register(Captives.TYPE, Captives.CODEC);
        PayloadTypeRegistry.playS2C().register(SanityState.TYPE, SanityState.CODEC);
        PayloadTypeRegistry.playS2C().register(CameraView.TYPE, CameraView.CODEC);
        PayloadTypeRegistry.playS2C().register(PostState.TYPE, PostState.CODEC);
        PayloadTypeRegistry.playS2C().register(Outfits.TYPE, Outfits.CODEC);
        PayloadTypeRegistry.playS2C().register(Disguise.TYPE, Disguise.CODEC);
        PayloadTypeRegistry.playS2C().register(DisguiseLook.TYPE, DisguiseLook.CODEC);
        PayloadTypeRegistry.playS2C().register(ManiacHush.TYPE, ManiacHush.CODEC);
        PayloadTypeRegistry.playS2C().register(KeyRing.TYPE, KeyRing.CODEC);
        // LobbySettings sits beside LobbyAction in the declarations, but it is registered
        // server-to-client. The registry call, not the record, sets the direction.
        PayloadTypeRegistry.playS2C().register(LobbySettings.TYPE, LobbySettings.CODEC);
        // These three are the client-to-server payloads: LobbyAction, Caps and StashTap. The
        // server is the side that decodes them.
        PayloadTypeRegistry.playC2S().register(LobbyAction.TYPE, LobbyAction.CODEC);
        PayloadTypeRegistry.playC2S().register(Caps.TYPE, Caps.CODEC);
        PayloadTypeRegistry.playC2S().register(StashTap.TYPE, StashTap.CODEC);
        // Runs last, after this class's own payloads. The fx payloads get their ids and codecs
        // there, not in this class.
        FxNet.register();
    }
}
