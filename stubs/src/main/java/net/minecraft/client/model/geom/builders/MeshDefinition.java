// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.client.model.geom.builders;

import java.util.ArrayList;

import net.minecraft.client.model.geom.PartPose;

/** The root of a model being defined. */
public class MeshDefinition {
    private final PartDefinition root = new PartDefinition(new ArrayList<>(), PartPose.ZERO);

    public PartDefinition getRoot() {
        return this.root;
    }
}
