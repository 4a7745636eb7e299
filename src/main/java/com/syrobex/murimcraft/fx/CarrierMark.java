package com.syrobex.murimcraft.fx;

import net.minecraft.world.phys.Vec3;

/**
 * Pure geometry for the carrier's mark: a stroke whose tilt is derived from a seed, whose half-length follows a
 * margin, and whose axis is built in a roll-free basis around a forward direction.
 */
public final class CarrierMark {

    /** Straight up the screen. */
    public static final float UPRIGHT = (float) Math.PI / 2F;

    /**
     * The stroke's tilt in radians: sign from the seed's low bit, magnitude 50 to 65 degrees from the next
     * four bits.
     */
    public static float tilt(long seed) {
        // The mask keeps four bits, so the angle runs from 50 to 65 degrees; for example seed
        // 0b10110 gives 50 + 11 = 61 degrees, positive since bit 0 is 0.
        float half = 50L + ((seed >>> 1) & 0xFL);
        return (float) Math.toRadians((seed & 1L) == 0L ? half : -half);
    }

    /** The seed's tilt, always negative. */
    public static float crossTilt(long seed) {
        return -Math.abs(tilt(seed));
    }

    /** The stroke's half-length in blocks: the margin (at least 0.75) plus 0.75, never below 1.5. */
    public static float halfLength(double margin) {
        // A margin of 0.3 gives 1.5 and a margin of 2 gives 2.75.
        return (float) Math.max(Math.max(margin, 0.75) + 0.75, 1.5);
    }

    /**
     * The horizontal right axis of a forward vector; falls back to +X when the forward vector is vertical or zero.
     */
    public static Vec3 right(Vec3 fwd) {
        // This is the forward vector rotated a quarter turn about Y with its height dropped, so it
        // stays horizontal.
        Vec3 r = new Vec3(-fwd.z, 0.0, fwd.x);
        // The threshold avoids normalising a near-zero vector when looking straight up or down.
        return r.lengthSqr() < 1.0e-8 ? new Vec3(1.0, 0.0, 0.0) : r.normalize();
    }

    /**
     * The stroke's axis for a forward direction and an angle: a rotation by {@code tilt} in the plane spanned by
     * the right axis and the upward-pointing perpendicular. A zero forward vector is treated as +Z.
     */
    public static Vec3 axis(Vec3 fwd, float tilt) {
        Vec3 dir = fwd.lengthSqr() < 1.0e-8 ? new Vec3(0.0, 0.0, 1.0) : fwd.normalize();
        Vec3 right = right(dir);
        // Flipping to positive y keeps a positive tilt pointing up-screen whichever way the
        // forward vector faces.
        Vec3 screenUp = right.cross(dir).normalize();
        if (screenUp.y < 0.0)
            screenUp = screenUp.scale(-1.0);
        // A tilt of UPRIGHT gives cos 0 and sin 1, so the stroke points straight up the screen.
        return right.scale(Math.cos(tilt)).add(screenUp.scale(Math.sin(tilt)));
    }

    private CarrierMark() {
    }
}
