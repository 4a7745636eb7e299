/*
 * Pins WorldScale: stretch widens distances inside HEART_EDGE without a jump at it and leaves
 * HEART_EDGE and 12000 unchanged, while mapX and mapZ keep a point's direction and scale its
 * stretched distance by FACTOR.
 */
package com.syrobex.murimcraft.world.geo;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class WorldScaleTest {

    @Test
    void stretchWidensTheHeartAndIsContinuousAtItsEdge() {
        assertEquals(7000, WorldScale.stretch(5000), 1e-9);
        assertEquals(WorldScale.HEART_EDGE, WorldScale.stretch(WorldScale.HEART_EDGE), 1e-9);
        assertEquals(WorldScale.HEART_EDGE - 1e-3, WorldScale.stretch(WorldScale.HEART_EDGE - 1e-3), 1e-2);
        assertEquals(12_000, WorldScale.stretch(12_000), 1e-9);
        assertEquals(1.8, WorldScale.stretch(1) , 1e-3);
    }

    @Test
    void positionsKeepTheirDirectionAndDistancesScaleUniformly() {
        assertEquals(0, WorldScale.mapX(0, 0));
        assertEquals(7000 * WorldScale.FACTOR, WorldScale.mapX(5000, 0), 1e-6);
        assertEquals(0, WorldScale.mapZ(5000, 0), 1e-9);
        double x = WorldScale.mapX(3000, 4000), z = WorldScale.mapZ(3000, 4000);
        assertEquals(0.75, x / z, 1e-12);
        // (3000, 4000) lies 5000 from the origin, so it lands at 7000 times FACTOR, the same
        // distance as (5000, 0).
        assertEquals(7000 * WorldScale.FACTOR, Math.hypot(x, z), 1e-6);
        assertEquals(-WorldScale.radial(5000.0), WorldScale.radial(-5000.0), 1e-9);
        // radial(1600) equals 1600 times 1.672 times FACTOR, rounded, so the stretch at 1600 is
        // 1.672.
        assertEquals(Math.round(1600 * 1.672 * WorldScale.FACTOR), WorldScale.radial(1600));
        assertEquals(333, WorldScale.of(80));
        assertEquals(250, WorldScale.from20(100));
        assertEquals(100, WorldScale.to20(WorldScale.from20(100.0)), 1e-9);
    }
}
