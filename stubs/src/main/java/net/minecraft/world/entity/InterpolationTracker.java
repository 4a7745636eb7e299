// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.entity;

import net.minecraft.world.phys.Vec3;

/** The last position sent to clients. */
public class InterpolationTracker {
    private Vec3 base = Vec3.ZERO;

    public void updateTracking(Vec3 pos) {
        this.base = pos;
    }

    public Vec3 base() {
        return base;
    }
}
