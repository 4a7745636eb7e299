/*
 * Checks Geography's placement rules on three seeds: places and province centres fall inside their
 * own provinces, great places keep their spacing and a reserve of open ground, a capital's spacing
 * is relaxed only inside its own province, and grand roads are found along their own lines. It
 * also checks that points far outside the map read as sea with no road.
 */
package com.syrobex.murimcraft.world.geo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class GeographyTest {
    /**
     * A negative seed is included along with 0 and 42.
     */
    private static final long[] SEEDS = {0L, 42L, -7L};

    @Test
    void everyPlaceAndProvinceCentreLiesInItsOwnProvince() {
        for (long seed : SEEDS) {
            for (Anchor a : Anchor.values()) {
                // Only anchors of kind PLACE have to lie in their own province.
                if (a.kind != Anchor.Kind.PLACE) continue;
                assertEquals(a.province, Geography.province(seed, Geography.anchorX(seed, a), Geography.anchorZ(seed, a)),
                        seed + " " + a);
            }
            for (Province p : Province.values()) {
                if (!p.land()) continue;
                assertEquals(p, Geography.province(seed, Geography.centreX(seed, p), Geography.centreZ(seed, p)), seed + " " + p);
            }
        }
    }

    @Test
    void greatPlacesKeepTheirSpacingAndOpenGroundBetweenThem() {
        for (long seed : SEEDS) {
            for (Anchor a : Anchor.values()) {
                for (Anchor b : Anchor.values()) {
                    // Each unordered pair of great anchors is checked once, by skipping pairs
                    // where the first ordinal is not lower.
                    if (a.ordinal() >= b.ordinal() || !a.great || !b.great) continue;
                    double d = Math.hypot(Geography.anchorX(seed, a) - Geography.anchorX(seed, b),
                            Geography.anchorZ(seed, a) - Geography.anchorZ(seed, b));
                    // One block of slack allows for rounding in the anchors' coordinates.
                    assertTrue(d >= Geography.greatSpacing(a, b) - 1, seed + " " + a + " " + b);
                    assertTrue(Geography.terrainGap(seed, a, b) >= Geography.RESERVE_MARGIN - 1, seed + " " + a + " " + b);
                }
            }
        }
    }

    @Test
    void spacingIsRelaxedOnlyForACapitalReserveWithinItsProvince() {
        // Kaifeng and Shaolin share a province, so their spacing is scaled by
        // CAPITAL_PROVINCE_SPACING, while pairs across provinces keep the full GREAT_SPACING.
        assertEquals(Geography.GREAT_SPACING * Geography.CAPITAL_PROVINCE_SPACING,
                Geography.greatSpacing(Anchor.KAIFENG, Anchor.SHAOLIN), 1e-9);
        assertEquals(Geography.GREAT_SPACING, Geography.greatSpacing(Anchor.KAIFENG, Anchor.WUDANG), 1e-9);
        assertEquals(Geography.GREAT_SPACING, Geography.greatSpacing(Anchor.SHAOLIN, Anchor.LUOYANG), 1e-9);
        // Kaifeng reaches 2232 and Shaolin 440, Luoyang has the plain PLACE_REACH, and
        // SUPREME_HAMI reaches 0.
        assertEquals(2232, Geography.reachOf(Anchor.KAIFENG));
        assertEquals(440, Geography.reachOf(Anchor.SHAOLIN));
        assertEquals(Geography.PLACE_REACH, Geography.reachOf(Anchor.LUOYANG));
        assertEquals(0, Geography.reachOf(Anchor.SUPREME_HAMI));
        // The point (13, 14) lies 3 and 4 outside the box from 0 to 10, giving 5; a point inside
        // gives 0.
        assertEquals(5.0, Geography.boxDistance(new int[]{0, 0, 10, 10}, 13, 14), 1e-9);
        assertEquals(0.0, Geography.boxDistance(new int[]{0, 0, 10, 10}, 5, 5), 1e-9);
    }

    @Test
    void grandRoadsAreFoundAlongTheirLineAndTheHeartHoldsTheOrigin() {
        long seed = 42L;
        for (Geography.Road r : Geography.Road.values()) {
            double len = Geography.roadLength(seed, r);
            double[] mid = Geography.roadAt(seed, r, len / 2);
            // The road midpoint is rounded to a block, so the along and distance checks allow 2
            // blocks of slack.
            int x = (int) Math.round(mid[0]), z = (int) Math.round(mid[1]);
            assertEquals(r, Geography.road(seed, x, z));
            assertEquals(len / 2, Geography.roadAlong(seed, r, x, z), 2.0);
            assertTrue(Geography.roadDistance(seed, x, z) < 2.0);
        }
        // At x = 200000 the point is outside the map: no road, and the province is SEA.
        assertNull(Geography.road(seed, 200_000, 0));
        assertTrue(Geography.inMap(seed, 0, 0));
        assertTrue(Geography.oreKept(seed, 0, 0));
        assertFalse(Geography.inMap(seed, 200_000, 0));
        assertEquals(Province.SEA, Geography.province(seed, 200_000, 0));
    }
}
