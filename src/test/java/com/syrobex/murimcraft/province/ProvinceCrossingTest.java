/*
 * Tests the tracker that decides when a province change is announced. The first land province is
 * taken silently as the shown one, and the sea or null never changes it. A new province is
 * announced only once GAP ticks have passed.
 */
package com.syrobex.murimcraft.province;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.syrobex.murimcraft.world.geo.Province;

import org.junit.jupiter.api.Test;

class ProvinceCrossingTest {

    @Test
    void crossingsAreDeclaredAtMostOncePerGapAndTheSeaChangesNothing() {
        ProvinceCrossing c = new ProvinceCrossing();
        assertNull(c.at(Province.SEA, 0));
        assertNull(c.at(Province.HENAN, 0));
        assertEquals(Province.HENAN, c.shown());
        assertEquals(Province.HUBEI, c.at(Province.HUBEI, 10));
        assertNull(c.at(Province.HUBEI, 20));
        // Going back to HENAN one tick before GAP has passed since the crossing at tick 10 is not
        // announced. At exactly 10 + GAP it is.
        assertNull(c.at(Province.HENAN, 10 + ProvinceCrossing.GAP - 1));
        assertNull(c.at(Province.SEA, 10 + ProvinceCrossing.GAP + 5));
        assertNull(c.at(null, 10 + ProvinceCrossing.GAP + 5));
        assertEquals(Province.HUBEI, c.shown());
        assertEquals(Province.HENAN, c.at(Province.HENAN, 10 + ProvinceCrossing.GAP));
    }
}
