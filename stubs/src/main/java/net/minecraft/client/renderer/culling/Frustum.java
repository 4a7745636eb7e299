// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.client.renderer.culling;

import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.AABB;

/** The view volume; the stand-in sees everything. */
public class Frustum {
    public boolean isVisible(AABB box) {
        return true;
    }

    public boolean cubeInFrustum(BoundingBox box) {
        return true;
    }
}
