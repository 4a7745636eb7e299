/*
 * Checks the flat aim direction, the arc test and the lane test against 1 × 2 × 1 boxes placed
 * around feet at the origin, facing negative z.
 */
package com.syrobex.murimcraft.combat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class HitShapesTest {
    private static final Vec3 FEET = new Vec3(0, 0, 0);
    private static final Vec3 NORTH = new Vec3(0, 0, -1);

    /** A 1 × 2 × 1 body standing at (x, y, z). */
    private static AABB body(double x, double y, double z) {
        return new AABB(x - 0.5, y, z - 0.5, x + 0.5, y + 2, z + 0.5);
    }

    @Test
    void flatDirectionFallsBackToNorthWhenVertical() {
        // A straight-up look has no horizontal part, so the result falls back to (0, 0, -1);
        // otherwise y is dropped and the rest is normalised.
        Vec3 f = HitShapes.flat(new Vec3(0, 5, 0));
        assertEquals(-1.0, f.z);
        assertEquals(1.0, HitShapes.flat(new Vec3(3, 7, 0)).x, 1e-9);
    }

    @Test
    void arcNeedsNearestPointInRangeInsideBandAndAngleWidenedByTheBox() {
        assertTrue(HitShapes.inArc(FEET, 1.6, NORTH, body(0, 0, -3), 4, 90));
        assertFalse(HitShapes.inArc(FEET, 1.6, NORTH, body(0, 0, -10), 4, 90));
        assertFalse(HitShapes.inArc(FEET, 1.6, NORTH, body(3, 0, 0), 4, 90));
        // The box centre is about 48° off the aim, yet a hit is expected, because the angle test
        // is widened by the box.
        assertTrue(HitShapes.inArc(FEET, 1.6, NORTH, body(2.2, 0, -2), 4, 90));
        assertFalse(HitShapes.inArc(FEET, 1.6, NORTH, body(0, 6, -2), 10, 90));
        assertFalse(HitShapes.inArc(FEET, 1.6, NORTH, body(0, -4, -2), 10, 90));
        assertTrue(HitShapes.inArc(FEET, 1.6, NORTH, body(0.2, 0, 0.2), 4, 10));
    }

    @Test
    void slabIsALaneAlongTheAimWidenedByTheBox() {
        assertTrue(HitShapes.inSlab(FEET, NORTH, body(0, 0, -3), 0, 5, 1, 2));
        // The lane half-width of 1 plus the box half-width of 0.5 puts the edge at x = 1.5, so 1.5
        // hits and 1.6 misses.
        assertTrue(HitShapes.inSlab(FEET, NORTH, body(1.5, 0, -3), 0, 5, 1, 2));
        assertFalse(HitShapes.inSlab(FEET, NORTH, body(1.6, 0, -3), 0, 5, 1, 2));
        assertFalse(HitShapes.inSlab(FEET, NORTH, body(0, 0, 2), 0, 5, 1, 2));
        // At z = -5.5 the box's near face sits exactly at the far end, 5, so it still counts; at
        // -5.6 it lies past it.
        assertTrue(HitShapes.inSlab(FEET, NORTH, body(0, 0, -5.5), 0, 5, 1, 2));
        assertFalse(HitShapes.inSlab(FEET, NORTH, body(0, 0, -5.6), 0, 5, 1, 2));
        assertFalse(HitShapes.inSlab(FEET, NORTH, body(0, 3, -3), 0, 5, 1, 2));
        assertFalse(HitShapes.inSlab(FEET, NORTH, body(0, 0, -3), 5, 0, 1, 2));
    }
}
