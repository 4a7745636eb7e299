/*
 * Defines the gold serpent's mesh and its per-frame sway. createBodyLayer builds a head and six
 * segments named seg0 to seg5. The constructor looks up those same names, so the two must stay in
 * step. setupAnim moves each segment sideways with a sine wave that lags 0.9 radians per segment,
 * which makes the ripple travel from head to tail. Both the sway and the yaw grow with walk speed
 * up to a cap.
 */
package com.syrobex.murimcraft.client.entity;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;

/**
 * The gold serpent: a head and six body segments tapering towards the tail. The body sways
 * with age and walk animation, harder the faster it moves.
 */
public final class GoldSerpentModel extends EntityModel<LivingEntityRenderState> {
    /**
     * Registered with createBodyLayer in MurimEntityRenderers, and baked by GoldSerpentRenderer.
     */
    public static final ModelLayerLocation LAYER =
            new ModelLayerLocation(Identifier.fromNamespaceAndPath("murimcraft", "gold_serpent"), "main");
    static final int SEGMENTS = 6;

    private final ModelPart head;
    /**
     * Index 0 sits behind the head and index 5 is the tail tip.
     */
    private final ModelPart[] body = new ModelPart[SEGMENTS];

    public GoldSerpentModel(ModelPart root) {
        super(root);
        head = root.getChild("head");
        for (int i = 0; i < SEGMENTS; i++) {
            // getChild needs a part with exactly this name from createBodyLayer.
            body[i] = root.getChild("seg" + i);
        }
    }

    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        root.addOrReplaceChild("head", CubeListBuilder.create()
                        .texOffs(0, 0).addBox(-2.5f, -4f, -6f, 5f, 4f, 6f)   //head
                        .texOffs(22, 0).addBox(-1.5f, -3f, -8f, 3f, 2f, 2f), //snout
                PartPose.offset(0f, 21f, -12f));
        for (int i = 0; i < SEGMENTS; i++) {
            // This gives widths 4, 4, 4, 4, 3, 2 for segments 0 to 5.
            float w = i < 4 ? 4f : i == 4 ? 3f : 2f; //four full segments, then narrowing to the tail
            // The texture rows cycle through 10, 17, 24. Each 4-long segment starts at z = -12 +
            // 4i, so seg0 covers -12 to -8 and seg5 covers 8 to 12.
            root.addOrReplaceChild("seg" + i, CubeListBuilder.create()
                    .texOffs(0, 10 + (i % 3) * 7)
                    .addBox(-w / 2f, -w, 0f, w, w, 4f), PartPose.offset(0f, 24f, -12f + i * 4));
        }
        // UV offsets above assume a 64x32 texture.
        return LayerDefinition.create(mesh, 64, 32);
    }

    @Override
    public void setupAnim(LivingEntityRenderState state) {
        // The 0.15 floor keeps the body swaying at rest. There the position factor is min(1.5,
        // 0.3) = 0.3, and it reaches the 1.5 cap once walk speed is 0.6.
        float speed = 0.15f + state.walkAnimationSpeed;
        float phase = state.ageInTicks * 0.12f + state.walkAnimationPos * .6f;
        for (int i = 0; i < SEGMENTS; i++) {
            float q = i * 0.9f;
            // Amplitude grows along the body, from 0.6 at seg0 to 1.85 at seg5. At rest seg5
            // therefore sways about 0.555 units.
            body[i].x = Mth.sin(phase - q) * (0.6f + i * 0.25f) * Math.min(1.5f, speed * 2f);
            body[i].yRot = Mth.cos(phase - q) * 0.25f * Math.min(1f, speed * 2f);
        }
        head.x = Mth.sin(phase + 0.9f) * .4f;
        // This replaces the head's y each frame, keeping it at 21 from the layer definition plus
        // up to 0.4 of bob.
        head.y = 21f + Mth.sin(state.ageInTicks * .05f) * .4f; //slight idle bob
        // The head turns by half the yaw and pitch held in the state, converted from degrees to
        // radians.
        head.yRot = state.yRot * Mth.DEG_TO_RAD * .5f;
        head.xRot = state.xRot * Mth.DEG_TO_RAD * .5f;
    }
}
