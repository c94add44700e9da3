package ru.jalvifen.maniac;

import net.minecraft.class_13;
import net.minecraft.class_1308;
import net.minecraft.class_14;
import net.minecraft.class_1409;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_7;
import net.minecraft.class_9316;

/**
 * Ground navigation with maniac-specific node rules: blocked cells, obstacles and openable iron doors.
 */
public class ManiacNavigation extends class_1409 {
    public ManiacNavigation(class_1308 mob, class_1937 world) {
        super(mob, world);
        super.method_70687(true);
        method_6354(true);
        // Only the shown value is applied; what it controls lives in the base navigation class.
        method_23964(3f);
    }

    protected class_13 method_6336(int range) {
        // A fresh evaluator is made for each pathfinder, so the node rules below always apply.
        field_6678 = new ManiacNodeEvaluator();
        field_6678.method_15(true);
        field_6678.method_20(true);
        return new class_13(field_6678, range);
    }

    /** Always keeps this flag on, whatever callers pass. */
    @Override
    public void method_70687(boolean ignored) {
        super.method_70687(true);
    }

    /** Node evaluator that walls off cells blocked for the maniac. */
    static final class ManiacNodeEvaluator extends class_14 {
        @Override
        public class_7 method_17(class_9316 context, int x, int y, int z) {
            // Blocked cells are checked first, so locked doors, fire doors, lockers and safe zones
            // override every other node type.
            if (ManiacManager.isBlockedForManiac(x, y, z)) return class_7.field_22;
            class_2338 pos = new class_2338(x, y, z);
            // Obstacles get their own type before the vanilla evaluation runs.
            if (NavGrid.obstacle(context.method_57621(), pos, context.method_57623(pos))) {
                return class_7.field_10;
            }
            class_7 type = super.method_17(context, x, y, z);
            // iron doors the door goal can open get a passable type
            if (type == class_7.field_8 && IronDoorGoal.openable(context.method_57621(), pos) != null) return class_7.field_23;
            if (type == class_7.field_12) {
                // never stand on top of an obstacle
                class_2338 under = pos.method_10074();
                if (NavGrid.obstacle(context.method_57621(), under, context.method_57623(under))) return class_7.field_22;
            }
            return type;
        }
    }
}
