package ru.jalvifen.maniac.client;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_9326;
import net.minecraft.class_9334;

import ru.jalvifen.maniac.net.PsihNet;
import ru.jalvifen.maniac.net.PsihSync;

/**
 * Names and icons for the round's loot: room keys, repair ingredients and the exit item. Loot is told apart
 * by its item model in the mod's namespace.
 */
@Environment(EnvType.CLIENT)
public final class Items {
    /** Room names for the keys, in the form used after "ключ от". */
    public static final List<String> KEY_NAMES = List.of(
            "кабинета глав-врача", "лаборатории", "прачечной", "гаража",
            "склада", "библиотеки", "комнаты персонала", "старого крыла");
    /**
     * Same order as KEY_NAMES and KEY_COLORS; the index is the room number everywhere in this
     * class.
     */
    private static final List<String> KEY_MODELS = List.of(
            "key_green", "key_white", "key_blue", "key_red",
            "key_orange", "key_golub", "key_fiol", "key_yellow");
    /** Text color of each key's room name. */
    private static final List<Integer> KEY_COLORS = List.of(
            0x21e745, 0xbfbaba, 0x476de1, 0xde1f12, 0xb9d046, 0x1beddf, 0xe320e3, 0xe8c21e);

    /**
     * Index order must match INGREDIENT_MODELS and PsihSync.INGREDIENTS, since pickupName looks up
     * the item type there and reads the name here.
     */
    public static final List<String> INGREDIENT_NAMES = List.of(
            "Кусачки", "Пропуск охраны", "Ключ от пульта", "Записка с кодом", "Предохранитель", "Аккумулятор");
    private static final List<String> INGREDIENT_MODELS = List.of(
            "cutters", "pass", "panel_key", "note", "fuse", "battery");

    /**
     * Filled lazily, one stack per room; each call returns the same instance, so a change to a
     * returned stack shows in every later icon.
     */
    private static final class_1799[] KEYS = new class_1799[KEY_NAMES.size()];
    /**
     * Six slots, matching the ingredient name and model lists.
     */
    private static final class_1799[] INGREDIENTS = new class_1799[6];
    private static class_1799 exit;

    private Items() {
    }

    /**
     * room must be 0 to 7, or the array access throws.
     */
    public static class_1799 key(int room) {
        if (KEYS[room] == null) {
            class_1799 s = new class_1799(class_1802.field_8408);
            // The "loot/" path is what lootName and pickupName match on to name the key.
            s.method_57379(class_9334.field_54199, PsihNet.id("loot/" + KEY_MODELS.get(room)));
            KEYS[room] = s;
        }
        return KEYS[room];
    }

    /** Icon of a repair ingredient with its loot model. */
    public static class_1799 ingredient(int i) {
        if (INGREDIENTS[i] == null) {
            class_1799 s = new class_1799(PsihSync.INGREDIENTS.get(i));
            s.method_57379(class_9334.field_54199, PsihNet.id("loot/" + INGREDIENT_MODELS.get(i)));
            INGREDIENTS[i] = s;
        }
        return INGREDIENTS[i];
    }

    /**
     * No loot model is set here, so lootName leaves this item's own name.
     */
    public static class_1799 exit() {
        if (exit == null) {
            exit = new class_1799(class_1802.field_8517);
        }
        return exit;
    }

    /**
     * The Russian name of the mod's loot regardless of the client language; {@code null} leaves the item's
     * own name.
     */
    public static class_2561 lootName(class_1799 s) {
        class_2960 model = s.method_58694(class_9334.field_54199);
        if (model == null || !model.method_12836().equals("jalvifen_maniac")) {
            return null;
        }
        String path = model.method_12832();
        // The flashlight is the one mod model outside the "loot/" folder.
        if (path.equals("flashlight")) {
            return class_2561.method_43470("Фонарик");
        }
        if (!path.startsWith("loot/")) {
            return null;
        }
        // Drops the five-character "loot/" prefix: "loot/key_red" becomes "key_red".
        String loot = path.substring(5);
        if (loot.equals("flashlight_battery")) {
            return class_2561.method_43470("Батарейка");
        }
        if (loot.equals("repair_kit")) {
            return class_2561.method_43470("Ремкомплект");
        }
        int i = INGREDIENT_MODELS.indexOf(loot);
        if (i >= 0) {
            return class_2561.method_43470(INGREDIENT_NAMES.get(i));
        }
        i = KEY_MODELS.indexOf(loot);
        if (i >= 0) {
            // Only the room name takes the key's color; "Ключ от " stays in the default color.
            return class_2561.method_43470("Ключ от ")
                    .method_10852(class_2561.method_43470(KEY_NAMES.get(i)).method_54663(KEY_COLORS.get(i)));
        }
        if (loot.equals("medkit")) {
            return class_2561.method_43470("Аптечка").method_54663(0xe71313);
        }
        return null;
    }

    /**
     * A short text line for a picked-up item: ingredient and key names for loot, plain words for everything
     * else.
     */
    public static String pickupName(class_1799 s) {
        class_9326 components = s.method_57380();
        // A name already set in the stack's components wins over every rule below.
        if (components.method_57845(class_9334.field_49631) != null
                || components.method_57845(class_9334.field_50239) != null) {
            // an item with its own name keeps it
            return s.method_7964().getString();
        }
        // Ingredients are matched by item type, not by model, so any stack of that item counts.
        int i = PsihSync.INGREDIENTS.indexOf(s.method_7909());
        if (i >= 0) {
            return INGREDIENT_NAMES.get(i);
        }
        class_2960 model = s.method_58694(class_9334.field_54199);
        if (model != null) {
            // Takes the text after the last '/', so "loot/key_red" gives "key_red"; a path without
            // '/' is used whole. Unlike lootName, the namespace is not checked.
            i = KEY_MODELS.indexOf(model.method_12832().substring(model.method_12832().lastIndexOf('/') + 1));
            if (i >= 0) {
                return "ключ от " + KEY_NAMES.get(i);
            }
        }
        // A key item without a known room model still gets a generic word.
        if (s.method_31574(class_1802.field_8408)) {
            return "ключ";
        }
        if (s.method_31574(class_1802.field_8713)) {
            return "аптечка";
        }
        if (s.method_31574(class_1802.field_8475)) {
            return "топор";
        }
        if (s.method_31574(class_1802.field_8360) || s.method_31574(class_1802.field_8674)) {
            return "записка";
        }
        return "предмет";
    }
}
