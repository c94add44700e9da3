/*
 * Draws the maniac mob with ManiacModel, baked from ManiacModel.LAYER, and adds a held-item layer
 * and an eyes layer. For each frame, method_62355 copies entity flags into the ManiacModel.State
 * created by method_55269, and the model reads them while posing.
 */
package ru.jalvifen.maniac.client.model;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10035;
import net.minecraft.class_10426;
import net.minecraft.class_12249;
import net.minecraft.class_1632;
import net.minecraft.class_1921;
import net.minecraft.class_2960;
import net.minecraft.class_4606;
import net.minecraft.class_5617;
import net.minecraft.class_927;
import net.minecraft.class_989;

import ru.jalvifen.maniac.net.PsihNet;

/**
 * Renders the maniac with ManiacModel, a held-item layer and an emissive eyes
 * layer.
 */
@Environment(EnvType.CLIENT)
public final class ManiacRenderer extends class_927<class_1632, class_10035, ManiacModel> {
    private static final class_2960 TEXTURE = PsihNet.id("textures/entity/maniac.png");
    /**
     * The render type is built once from the eyes texture and reused by the layer below.
     */
    private static final class_1921 EYES =
            class_12249.method_76014(PsihNet.id("textures/entity/maniac_eyes.png"));

    public ManiacRenderer(class_5617.class_5618 ctx) {
        // The float is the superclass's shadow radius.
        super(ctx, new ManiacModel(ctx.method_32167(ManiacModel.LAYER)), 0.55f);
        this.method_4046(new class_989(this));
        // The anonymous layer only supplies the EYES render type and leaves the drawing to
        // class_4606.
        this.method_4046(new class_4606<class_10035, ManiacModel>(this) {
            public class_1921 method_23193() { return EYES; }
        });
    }

    @Override
    public void method_62355(class_1632 entity, class_10035 state, float delta) {
        // The superclass fills the base state first, and the fields set below are written over it.
        super.method_62355(entity, state, delta);
        class_10426.method_65577(entity, state, this.field_55298, delta);
        state.field_53421 = entity.method_5765();   // riding flag
        state.field_53423 = entity.method_6068();   // main arm for the swing pose
        // ManiacModel compares this value with its attack value to choose the melee swing pose.
        state.field_53424 = entity.method_6990();
        // This value is passed to the swing pose helper together with the main arm.
        state.field_53427 = entity.method_6055(delta);
        // attacking flag, also switches the model into its alert pose
        state.field_53422 = entity.method_6510();
        // carrying while something rides on the maniac
        if (state instanceof ManiacModel.State ns) ns.carrying = entity.method_5782();
    }

    @Override public class_2960 method_3885(class_10035 state) { return TEXTURE; }

    /**
     * This must stay a ManiacModel.State. Otherwise method_62355 never sets carrying and the model
     * never enters its carrying pose.
     */
    @Override public class_10035 method_55269() {
        return new ManiacModel.State();
    }

    /** Never shows a name tag. */
    @Override protected boolean method_4071(class_1632 mob, double dist) { return false; }

    @Override protected boolean method_62483(class_10035 state) { return !state.field_53461; }
}
