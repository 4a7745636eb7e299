// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.client.renderer.culling;

import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.AABB;

/** The view volume; the stand-in sees everything. */
public class Frustum {
    public static final int INSIDE = -2;
    public static final int OUTSIDE = -1;

    public boolean isVisible(AABB box) {
        // Every box counts as visible in this stub; Minecraft tests it against the view planes.
        return true;
    }

    /** Where a box lies: {@link #INSIDE}, {@link #OUTSIDE}, or the plane index that cuts it. Here always inside. */
    public int cubeInFrustum(BoundingBox box) {
        return INSIDE;
    }
}
