package com.syrobex.murimcraft.combat;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.Vec3;

/**
 * Flight reads taken from a projectile's positions rather than its velocity.
 */
public final class ProjectileFlight {
    private ProjectileFlight() {}

    /**
     * Whether the projectile has ticked at least once and sits where entities
     * are ticking.
     */
    public static boolean flown(ServerLevel level, Projectile p) {
        // An unticked projectile still has its previous position equal to its spawn point, so its
        // back vector would mean nothing.
        return p.tickCount > 0 && level.isPositionEntityTicking(p.blockPosition());
    }

    /**
     * The vector from the current position back to the previous tick's
     * position, or zero when the projectile has not flown.
     */
    public static Vec3 back(ServerLevel level, Projectile p) {
        if (!flown(level, p)) {
            return Vec3.ZERO;
        }
        // This is the displacement of the last tick, reversed; it points opposite to travel even
        // when velocity has since been changed.
        return new Vec3(p.xo - p.getX(), p.yo - p.getY(), p.zo - p.getZ());
    }
}
