/*
 * Checks the static helpers of CityStyle. quarter maps a point to one of four quarters by the
 * signs of its coordinates, or to -1 near the centre. sect names the sect for that spot. byName
 * looks up a style by its name.
 */
package com.syrobex.murimcraft.village.city;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.syrobex.murimcraft.faction.MurimAlliance;

import org.junit.jupiter.api.Test;

class CityStyleTest {

    @Test
    void quartersSplitOnSignOutsideTheFortressAndNameTheirMemberSect() {
        // (30, 30) and (0, 43) fall in the central area (-1), while (0, 44) is already in quarter
        // 1.
        assertEquals(-1, CityStyle.quarter(30, 30));
        assertEquals(-1, CityStyle.quarter(0, 43));
        assertEquals(1, CityStyle.quarter(0, 44));
        assertEquals(0, CityStyle.quarter(5, -50));
        assertEquals(2, CityStyle.quarter(-50, 0));
        assertEquals(3, CityStyle.quarter(-50, -1));
        // Negative x splits on z: z 0 gives quarter 2 and z -1 gives quarter 3; the extreme point
        // (MAX, -MAX) still gives quarter 0.
        assertEquals(0, CityStyle.quarter(Integer.MAX_VALUE, -Integer.MAX_VALUE));
        // In the centre the sect is the alliance itself. In quarter 2, as at (-100, 100), it is
        // the member at index 2.
        assertEquals(MurimAlliance.ID, CityStyle.sect(10, 10));
        assertEquals(MurimAlliance.MEMBERS.get(2), CityStyle.sect(-100, 100));
        // Only the exact lowercase "alliance" finds ALLIANCE; null or other casing falls back to
        // CULT.
        assertEquals(CityStyle.ALLIANCE, CityStyle.byName("alliance"));
        assertEquals(CityStyle.CULT, CityStyle.byName(null));
        assertEquals(CityStyle.CULT, CityStyle.byName("Alliance"));
    }
}
