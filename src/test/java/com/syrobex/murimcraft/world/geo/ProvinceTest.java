/*
 * Pins the geography tables: which provinces MAINLAND omits and which carry an island radius, that
 * ridge lookups are symmetric and tolerate null, and that home and place coordinates go through
 * WorldScale while ring slots such as SUPREME_SNOW_GATE's 7 stay plain.
 */
package com.syrobex.murimcraft.world.geo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class ProvinceTest {

    @Test
    void mainlandLeavesOutTheSeaAndIslandsWhichGetTheirRadius() {
        assertFalse(Arrays.asList(Province.MAINLAND).contains(Province.SEA));
        assertFalse(Arrays.asList(Province.MAINLAND).contains(Province.TAIWAN));
        // Exactly three entries of values() are left out of MAINLAND; SEA and TAIWAN are checked
        // here as two of them, and HENAN leads the array.
        assertEquals(Province.values().length - 3, Province.MAINLAND.length);
        assertEquals(Province.HENAN, Province.MAINLAND[0]);
        assertEquals(WorldScale.of(520), Province.HAINAN.islandRadius);
        assertEquals(WorldScale.of(340), Province.TAIWAN.islandRadius);
        assertEquals(0, Province.HENAN.islandRadius);
        assertFalse(Province.SEA.land());
        // homeX is the nominal point (280, -480) sent through mapX and rounded to the nearest int.
        assertEquals((int) Math.round(WorldScale.mapX(280, -480)), Province.HENAN.homeX);
        assertEquals(WorldScale.of(80), Province.HENAN.jitter);
    }

    @Test
    void ridgesAreSymmetricAndNeverBetweenAProvinceAndItself() {
        assertTrue(Province.ridge(Province.SHAANXI, Province.SICHUAN));
        assertTrue(Province.ridge(Province.SICHUAN, Province.SHAANXI));
        assertFalse(Province.ridge(Province.HENAN, Province.HUBEI));
        assertFalse(Province.ridge(Province.TIBET, Province.TIBET));
        // A null side yields false rather than throwing.
        assertFalse(Province.ridge(null, Province.TIBET));
    }

    @Test
    void ringAnchorsKeepTheirSlotWhilePlacesAreMappedToBlocks() {
        assertEquals(7, Anchor.SUPREME_SNOW_GATE.nominalX);
        assertTrue(Anchor.SUPREME_SNOW_GATE.supreme());
        assertFalse(Anchor.KAIFENG.supreme());
        assertEquals((int) Math.round(WorldScale.mapZ(1800, -1500)), Anchor.KAIFENG.nominalZ);
        assertEquals(0, Anchor.NANYANG.nominalX);
        assertEquals(WorldScale.of(64), Anchor.KAIFENG.jitter);
    }
}
