package com.syrobex.murimcraft.client.village;

import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

/**
 * The villager body in the illager layout, for a villager base texture: the same head and limbs
 * as {@link SeatedIllagerBody}, no crossed arms, and the long coat as a part of its own so a
 * sitter can hide it.
 */
final class SeatedVillagerBody {
    private SeatedVillagerBody() {}

    static LayerDefinition create() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        SeatedIllagerBody.head(root);
        root.addOrReplaceChild("body", CubeListBuilder.create()
                .texOffs(16, 20).addBox(-4F, 0F, -3F, 8F, 12F, 6F), PartPose.ZERO);
        // The coat uses the same texture region and 0.5 inflation as the illager robe. Because it
        // is its own part, it can be hidden without hiding the body.
        root.addOrReplaceChild("coat", CubeListBuilder.create()
                .texOffs(0, 38).addBox(-4F, 0F, -3F, 8F, 20F, 6F, new CubeDeformation(0.5F)), PartPose.ZERO);
        // The head and limbs come from the illager body, so part names and pivots match between
        // the two layouts.
        SeatedIllagerBody.limbs(root);
        return LayerDefinition.create(mesh, 64, 64);
    }
}
