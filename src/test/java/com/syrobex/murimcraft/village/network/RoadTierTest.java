/*
 * Checks how RoadTier.pick maps a distance and a flag to a tier, the width, grade and step each
 * tier carries, and how fromOrdinal reads stored indexes.
 */
package com.syrobex.murimcraft.village.network;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class RoadTierTest {

    @Test
    void roadsGrowGranderNearerTheCultAndVillageLinksStayTrails() {
        // Each *_WITHIN constant is an exclusive bound: one below GRAND_WITHIN is still GRAND,
        // while the value itself already drops a tier, and the same holds down to TRAIL.
        assertEquals(RoadTier.GRAND, RoadTier.pick(RoadTier.GRAND_WITHIN - 1, false));
        assertEquals(RoadTier.STONE, RoadTier.pick(RoadTier.GRAND_WITHIN, false));
        assertEquals(RoadTier.ROAD, RoadTier.pick(RoadTier.STONE_WITHIN, false));
        assertEquals(RoadTier.TRAIL, RoadTier.pick(RoadTier.ROAD_WITHIN, false));
        // With the flag set the result is TRAIL even at distance 0.
        assertEquals(RoadTier.TRAIL, RoadTier.pick(0, true));
    }

    @Test
    void eachTierHasItsWidthGradeAndStepAndUnknownOrdinalsReadAsTrail() {
        assertEquals(7, RoadTier.GRAND.width());
        assertEquals(1, RoadTier.TRAIL.width());
        assertEquals(0.5, RoadTier.STONE.grade());
        assertEquals(2, RoadTier.TRAIL.maxStep());
        assertEquals(1, RoadTier.GRAND.maxStep());
        assertEquals(RoadTier.STONE, RoadTier.fromOrdinal(2));
        // Indexes past the end and below zero both fall back to TRAIL instead of throwing.
        assertEquals(RoadTier.TRAIL, RoadTier.fromOrdinal(9));
        assertEquals(RoadTier.TRAIL, RoadTier.fromOrdinal(-1));
    }
}
