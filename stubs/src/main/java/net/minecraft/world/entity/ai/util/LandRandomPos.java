// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.entity.ai.util;

import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.phys.Vec3;

public class LandRandomPos {
    /** A point about the given distance from the mob, directly away from the given position. */
    public static Vec3 getPosAway(PathfinderMob mob, int horizontal, int vertical, Vec3 from) {
        Vec3 away = mob.position().subtract(from);
        Vec3 dir = new Vec3(away.x, 0.0, away.z).normalize();
        if (dir.lengthSqr() == 0.0) {
            return null;
        }
        // Not random and unchecked, unlike the game.
        return mob.position().add(dir.scale(horizontal));
    }
}
