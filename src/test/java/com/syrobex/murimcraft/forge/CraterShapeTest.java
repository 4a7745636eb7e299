/*
 * Pins CraterShape's pure numbers: depth grows with radius but never drops below 3, floorDrop
 * falls from full depth at the centre to 0 at the radius and beyond, and rimRise is a hump near
 * the lip that is 0 on either side.
 */
package com.syrobex.murimcraft.forge;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class CraterShapeTest {

    @Test
    void depthScalesWithRadiusFlooredAtThree() {
        assertEquals(4, CraterShape.depth(8));
        assertEquals(5, CraterShape.depth(12));
        assertEquals(3, CraterShape.depth(2));
    }

    @Test
    void floorFallsQuadraticallyToZeroAtRadius() {
        assertEquals(CraterShape.depth(10), CraterShape.floorDrop(0, 10));
        assertEquals(4, CraterShape.floorDrop(5, 10));
        assertEquals(0, CraterShape.floorDrop(10, 10));
        assertEquals(0, CraterShape.floorDrop(15, 10));
    }

    @Test
    void rimIsAHumpAroundTheLip() {
        // 8.4 and 13.1 both give 0, while 10.75, just past radius 10, gives 2.
        assertEquals(0, CraterShape.rimRise(8.4, 10));
        assertEquals(2, CraterShape.rimRise(10.75, 10));
        assertEquals(0, CraterShape.rimRise(13.1, 10));
    }
}
