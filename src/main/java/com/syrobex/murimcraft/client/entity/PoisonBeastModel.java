/*
 * Defines and animates the squat quadruped mesh for the poison beast. createBodyLayer builds a
 * mesh on a 64x32 texture: a body part carrying three boxes and four legs that share one cube
 * list. The constructor then looks up the same five part names on the baked root, so renaming a
 * part in one place but not the other makes getChild fail. setupAnim runs from the render state on
 * each frame, swinging the legs in diagonal pairs and rocking the body.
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
 * Low, squat quadruped: one body plus four legs. The part names
 * ({@code body}, {@code leg_fl/fr/bl/br}) are the whole rig contract.
 */
public final class PoisonBeastModel extends EntityModel<LivingEntityRenderState> {
    /**
     * Key the renderer passes to bakeLayer; the layer baked under it has to come from
     * createBodyLayer, since the constructor expects exactly its five part names.
     */
    public static final ModelLayerLocation LAYER = new ModelLayerLocation(
            Identifier.fromNamespaceAndPath("murimcraft", "poison_beast"), "main");

    private final ModelPart body, legFL, legFR, legBL, legBR;

    public PoisonBeastModel(ModelPart root) {
        super(root);
        body = root.getChild("body");
        legFL = root.getChild("leg_fl");
        legFR = root.getChild("leg_fr");
        legBL = root.getChild("leg_bl");
        legBR = root.getChild("leg_br");
    }

    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        // The body pivot sits at y 24 and its boxes use negative y, so they extend upward from it.
        // The first box spans y -6 to -1, a smaller box sits above it from -9 to -6, and a third
        // reaches out to z -10.
        root.addOrReplaceChild("body", CubeListBuilder.create()
                        .texOffs(0, 0).addBox(-5F, -6F, -6F, 10F, 5F, 12F)
                        .texOffs(32, 0).addBox(-3F, -9F, -1F, 6F, 3F, 6F)
                        .texOffs(0, 18).addBox(-4F, -5F, -10F, 8F, 4F, 4F),
                PartPose.offset(0F, 24F, 0F));
        // One cube list serves all four legs. Each leg is a 3x3x3 cube hanging down from its
        // pivot, so pivots at y 21 put the leg bottoms at 24, level with the body pivot.
        CubeListBuilder leg = CubeListBuilder.create()
                .texOffs(44, 18).addBox(-1.5F, 0F, -1.5F, 3F, 3F, 3F);
        root.addOrReplaceChild("leg_fl", leg, PartPose.offset(-3.5F, 21F, -4F));
        root.addOrReplaceChild("leg_fr", leg, PartPose.offset(3.5F, 21F, -4F));
        root.addOrReplaceChild("leg_bl", leg, PartPose.offset(-3.5F, 21F, 4F));
        root.addOrReplaceChild("leg_br", leg, PartPose.offset(3.5F, 21F, 4F));
        return LayerDefinition.create(mesh, 64, 32);
    }

    // Diagonal leg pairs swing together, scaled by walk speed; the body bobs
    // slowly with age.
    @Override
    public void setupAnim(LivingEntityRenderState s) {
        // Peak swing is 0.8 radians times walk speed, so a standing beast's legs rest at zero; for
        // example, speed 0.5 at the cosine peak gives 0.4 rad, about 23 degrees.
        float swing = Mth.cos(s.walkAnimationPos * 0.7F) * 0.8F * s.walkAnimationSpeed;
        legFL.xRot = swing;
        legBR.xRot = swing;
        legFR.xRot = -swing;
        legBL.xRot = -swing;
        // The sway is independent of walking: plus or minus 0.03 rad with a period of 2π/0.08,
        // about 78.5 ticks.
        body.xRot = Mth.cos(s.ageInTicks * 0.08F) * 0.03F;
    }
}
