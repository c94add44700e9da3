/*
 * Blocks players from using decorative entities, certain block types and skniro_furniture
 * containers by returning class_1269.field_5814, and returns field_5811 to let the action proceed.
 * decorEntity and decorBlock are plain instanceof checks used by onEntity and onUse. onFurniture
 * acts only on the server and checks whether the block entity's registry namespace is
 * "skniro_furniture".
 */
package ru.jalvifen.maniac;

import net.minecraft.class_11586;
import net.minecraft.class_11891;
import net.minecraft.class_1263;
import net.minecraft.class_1269;
import net.minecraft.class_1297;
import net.minecraft.class_1531;
import net.minecraft.class_1533;
import net.minecraft.class_1657;
import net.minecraft.class_1937;
import net.minecraft.class_2248;
import net.minecraft.class_2272;
import net.minecraft.class_2362;
import net.minecraft.class_2586;
import net.minecraft.class_3965;
import net.minecraft.class_5545;
import net.minecraft.class_7714;
import net.minecraft.class_7923;
import net.minecraft.class_8168;

/**
 * Отменяет взаимодействие игроков с декоративными сущностями, блоками и мебелью skniro_furniture.
 */
public final class Decor {
    private Decor() {
    }

    private static boolean decorEntity(class_1297 entity) {
        return entity instanceof class_1533
                || entity instanceof class_1531
                || entity instanceof class_11891;
    }

    private static boolean decorBlock(class_2248 block) {
        return block instanceof class_11586
                || block instanceof class_2362
                || block instanceof class_7714
                || block instanceof class_8168
                || block instanceof class_2272
                || block instanceof class_5545;
    }

    public static class_1269 onEntity(class_1657 player, class_1297 entity) {
        // Players for whom method_68878 is true are never blocked, and entities that Skins.isStand
        // recognizes stay usable.
        if (!player.method_68878() && decorEntity(entity) && !Skins.isStand(entity)) return class_1269.field_5814;
        return class_1269.field_5811;
    }

    public static class_1269 onUse(class_1657 player, class_1937 level, class_3965 hit) {
        // Looks up the block at the hit position and blocks the use if its type is in decorBlock's
        // list.
        if (!player.method_68878() && decorBlock(level.method_8320(hit.method_17777()).method_26204())) return class_1269.field_5814;
        return class_1269.field_5811;
    }

    /** Запрещает открывать контейнеры мебели skniro_furniture на сервере. */
    public static class_1269 onFurniture(class_1657 player, class_1937 level, class_3965 hit) {
        // Lets the action through on the client, and for players for whom method_68878 or
        // method_7325 is true.
        if (level.method_8608() || player.method_68878() || player.method_7325())
            return class_1269.field_5811;
        class_2586 entity = level.method_8321(hit.method_17777());
        // Blocks only block entities that are class_1263 and whose type's registry namespace
        // equals "skniro_furniture".
        if (entity instanceof class_1263
                && class_7923.field_41181.method_10221(entity.method_11017()).method_12836()
                .equals("skniro_furniture")) return class_1269.field_5814;
        return class_1269.field_5811;
    }
}
