package ru.jalvifen.maniac;

import java.util.EnumSet;

import net.minecraft.class_11;
import net.minecraft.class_1308;
import net.minecraft.class_1352;
import net.minecraft.class_1922;
import net.minecraft.class_2323;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_2680;
import net.minecraft.class_2756;
import net.minecraft.class_3218;
import net.minecraft.class_3481;
import net.minecraft.class_9;

/** Opens a door on the mob's path when it walks up to it and closes it again once passed. */
final class IronDoorGoal extends class_1352 {
    private final class_1308 mob;
    private class_2338 door;
    private int closeIn;
    private boolean passed;

    IronDoorGoal(class_1308 mob) {
        this.mob = mob;
        // No controls are claimed, so this runs alongside the goals that move and steer the mob.
        method_6265(EnumSet.noneOf(class_4134.class));
    }

    /** The lower half of a door at p outside the tag, unless it is an escape or locked door; otherwise null. */
    static class_2338 openable(class_1922 level, class_2338 p) {
        class_2680 state = level.method_8320(p);
        if (!(state.method_26204() instanceof class_2323) || state.method_26164(class_3481.field_15494)) return null;
        // Either half maps to the same lower block, so both halves give one key.
        class_2338 lower = state.method_11654(class_2323.field_10946) == class_2756.field_12607 ? p : p.method_10074();
        return Escape.isDoor(lower) || ManiacManager.isLockedDoor(lower) ? null : lower;
    }

    public boolean method_6264() {
        if (!(mob.method_73183() instanceof class_3218 level)) return false;
        class_11 path = mob.method_5942().method_6345();
        if (path == null || path.method_46()) return false;
        // Look at the nodes around the current one that are within 1.5 blocks horizontally.
        int end = Math.min(path.method_39() + 2, path.method_38());
        for (int i = Math.max(0, path.method_39() - 1); i < end; i++) {
            class_9 node = path.method_40(i);
            // Checked at head height first, then at the node's own block.
            class_2338 p = new class_2338(node.field_40, node.field_39 + 1, node.field_38);
            // 2.25 is 1.5 squared, taken at the mob's own height so only the horizontal offset
            // counts.
            if (mob.method_5649(node.field_40 + 0.5, mob.method_23318(), node.field_38 + 0.5) > 2.25) continue;
            class_2338 lower = openable(level, p);
            if (lower == null) lower = openable(level, p.method_10074());
            if (lower != null) { door = lower; return true; }
        }
        return false;
    }

    public void method_6269() {
        class_3218 level = (class_3218) mob.method_73183();
        class_2680 state = level.method_8320(door);
        if (state.method_26204() instanceof class_2323 gate && !gate.method_30841(state))
            gate.method_10033(mob, level, state, door, true);
        // Counted down only once the mob has moved away.
        closeIn = 60;
        passed = false;
    }

    public boolean method_6266() { return closeIn > 0; }

    public boolean method_38846() { return true; }

    public void method_6268() {
        // 4 is 2 blocks squared from the door's centre; once passed, the countdown keeps running
        // even if the mob comes back.
        if (mob.method_5707(door.method_46558()) > 4) passed = true;
        if (passed) closeIn--;
    }

    public void method_6270() {
        class_3218 level = (class_3218) mob.method_73183();
        class_2680 state = level.method_8320(door);
        if (!(state.method_26204() instanceof class_2323 gate) || !gate.method_30841(state) || state.method_11654(class_2323.field_10940))
            return;
        // Close the open, unpowered door only when nobody stands in the doorway.
        if (!level.method_8335(null, new class_238(door).method_1012(0, 1, 0).method_1014(0.2)).isEmpty()) return;
        gate.method_10033(mob, level, state, door, false);
    }
}
