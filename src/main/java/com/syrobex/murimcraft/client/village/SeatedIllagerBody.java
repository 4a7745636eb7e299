package com.syrobex.murimcraft.client.village;

import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

/**
 * The illager-layout body the NPC renderer draws on an illager base texture: head with hat and
 * nose, the robed body, the crossed arms, and separate arms and legs that the poses (and a
 * seated or riding figure) move.
 */
final class SeatedIllagerBody {
    private SeatedIllagerBody() {}

    static LayerDefinition create() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        head(root);
        // The robe is part of the body here, so it turns and sits with it.
        root.addOrReplaceChild("body", CubeListBuilder.create()
                        .texOffs(16, 20).addBox(-4F, 0F, -3F, 8F, 12F, 6F)
                        .texOffs(0, 38).addBox(-4F, 0F, -3F, 8F, 20F, 6F, new CubeDeformation(0.5F)),
                PartPose.ZERO);
        // The crossed arms shown while the arms are not posed.
        root.addOrReplaceChild("arms", CubeListBuilder.create()
                        .texOffs(44, 22).addBox(-8F, -2F, -2F, 4F, 8F, 4F)
                        .texOffs(44, 22).addBox(4F, -2F, -2F, 4F, 8F, 4F, true)
                        .texOffs(40, 38).addBox(-4F, 2F, -2F, 8F, 4F, 4F),
                PartPose.offsetAndRotation(0F, 3F, -1F, -0.75F, 0F, 0F));
        limbs(root);
        // Every texture offset fits this 64x64 sheet. For example, the 8x20x6 robe at (0, 38)
        // spans u 0 to 28 (2 x (6 + 8)) and v 38 to 64 (38 + 6 + 20).
        return LayerDefinition.create(mesh, 64, 64);
    }

    /** The head, with the hat over it and the nose in front. */
    static void head(PartDefinition root) {
        // The head is 10 tall (y -10 to 0), and the hat is 12 tall and inflated by 0.45 so it
        // wraps the head. The nose sits in front of the face at z -6.
        PartDefinition head = root.addOrReplaceChild("head", CubeListBuilder.create()
                .texOffs(0, 0).addBox(-4F, -10F, -4F, 8F, 10F, 8F), PartPose.ZERO);
        head.addOrReplaceChild("hat", CubeListBuilder.create()
                .texOffs(32, 0).addBox(-4F, -10F, -4F, 8F, 12F, 8F, new CubeDeformation(0.45F)),
                PartPose.ZERO);
        head.addOrReplaceChild("nose", CubeListBuilder.create()
                .texOffs(24, 0).addBox(-1F, -1F, -6F, 2F, 4F, 2F), PartPose.offset(0F, -2F, 0F));
    }

    /** Separate arms at the shoulders and legs at the hips. */
    static void limbs(PartDefinition root) {
        // With a pivot at x -5 and a box from -3 to 1, the right arm spans x -8 to -4, just
        // outside the body's -4 to 4. The left arm mirrors this at 4 to 8.
        root.addOrReplaceChild("right_arm", CubeListBuilder.create()
                .texOffs(40, 46).addBox(-3F, -2F, -2F, 4F, 12F, 4F), PartPose.offset(-5F, 2F, 0F));
        // mirror() flips the shared (40, 46) texture region, so both arms draw from the same
        // pixels.
        root.addOrReplaceChild("left_arm", CubeListBuilder.create()
                .texOffs(40, 46).mirror().addBox(-1F, -2F, -2F, 4F, 12F, 4F), PartPose.offset(5F, 2F, 0F));
        // The legs hang from y 12, where the 12-tall body ends.
        root.addOrReplaceChild("right_leg", CubeListBuilder.create()
                .texOffs(0, 22).addBox(-2F, 0F, -2F, 4F, 12F, 4F), PartPose.offset(-2F, 12F, 0F));
        root.addOrReplaceChild("left_leg", CubeListBuilder.create()
                .texOffs(0, 22).mirror().addBox(-2F, 0F, -2F, 4F, 12F, 4F), PartPose.offset(2F, 12F, 0F));
    }
}
