package ru.jalvifen.maniac.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_1675;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_3965;
import net.minecraft.class_3966;
import net.minecraft.class_8150;

import ru.jalvifen.maniac.Carry;

/**
 * Adjusts the crosshair target: aiming at someone carried on a shoulder targets
 * the carrier, and an interaction entity at a non-occluding block that was hit
 * takes the pick from that block.
 */
@Environment(EnvType.CLIENT)
public final class PropPick {
    private PropPick() {}

    public static void adjust(float partialTick) {
        class_310 mc = class_310.method_1551();

        // Aimed at someone on a shoulder (and not on our own): target the one carrying them.
        if (mc.field_1765 instanceof class_3966 on
                && Carry.onShoulder(on.method_17782())
                && on.method_17782().method_5854() != mc.field_1724) {
            class_1297 him = on.method_17782().method_5854();
            // The carrier becomes the target, keeping the hit point of the original pick.
            mc.field_1765 = new class_3966(him, on.method_17784());
            mc.field_1692 = him;
            return;
        }

        class_1297 cam = mc.method_1560();
        if (mc.field_1724 == null || mc.field_1687 == null || cam == null) return;
        // Only a block hit goes on; a miss or an entity hit keeps its pick.
        if (!(mc.field_1765 instanceof class_3965 hit) || hit.method_17783() != class_239.class_240.field_1332) return;

        // An occluding block keeps the pick.
        class_2338 pos = hit.method_17777();
        if (mc.field_1687.method_8320(pos).method_26225()) return;

        double reach = mc.field_1724.method_55755();
        class_243 eye = cam.method_5836(partialTick);
        class_243 look = cam.method_5828(partialTick);
        class_243 end = eye.method_1019(look.method_1021(reach));
        // The camera box, swept along the look by the reach and grown by one block, bounds the
        // candidates.
        class_238 sweep = cam.method_5829().method_18804(look.method_1021(reach)).method_1014(1.0);
        class_3966 box = class_1675.method_18075(cam, eye, end, sweep,
                e -> e instanceof class_8150 && !e.method_7325(), reach * reach);
        if (box == null) return;

        // Only an entity at the hit block itself takes the pick, not one farther along the ray.
        if (!new class_238(pos).method_1014(0.35).method_994(box.method_17782().method_5829())) return;

        mc.field_1765 = box;
        mc.field_1692 = box.method_17782();
    }
}
