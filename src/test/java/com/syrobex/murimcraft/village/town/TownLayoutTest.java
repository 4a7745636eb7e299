/*
 * Tests TownLayout.find, which fits a town plan at a site for a given rotation, using a Terrain
 * that reports a Column for each world position, and passes each rejection reason to a consumer.
 * Success cases check the plan's local-to-world mapping, floors, exits and column count, and
 * failure cases check that the last reason names the failed check. Column's shallow and buildable
 * rules are pinned separately.
 */
package com.syrobex.murimcraft.village.town;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Test;

class TownLayoutTest {
    private static final int CX = 1000, CZ = -2000;

    private static Optional<TownLayout.Plan> find(int rotation, TownLayout.Terrain t, List<String> why) {
        // The false flag is passed in every case, and each rejection reason is appended to why.
        return TownLayout.find(CX, CZ, rotation, false, t, why::add);
    }

    @Test
    void flatDryGroundTakesATownLevelWithTheGroundAndCentredOnTheSite() {
        List<String> why = new ArrayList<>();
        for (int rotation = 0; rotation < 4; rotation++) {
            // For every rotation, local CENTER_X, CENTER_Z maps back onto the site itself.
            TownLayout.Plan p = find(rotation, (x, z) -> new TownLayout.Column(64, true), why).orElseThrow();
            assertEquals(CX, p.worldX(TownLayout.CENTER_X, TownLayout.CENTER_Z));
            assertEquals(CZ, p.worldZ(TownLayout.CENTER_X, TownLayout.CENTER_Z));
            // On ground level at 64, the first eleven floors and every exit take height 64.
            for (int i = 0; i < 11; i++) assertEquals(64, p.floors()[i]);
            for (int e : p.exits()) assertEquals(64, e);
            assertTrue(p.columns() <= TownLayout.MAX_COLUMNS);
        }
        // A successful search reports no reasons.
        assertEquals(List.of(), why);
    }

    @Test
    void deepWaterWetTerminalsAndCrossSlopedTerminalsAreRejectedWithAReason() {
        // why is shared across the three cases, so each assertion looks only at its last entry.
        List<String> why = new ArrayList<>();
        // Water 14 blocks deep over ground at 50 fails the lot corner check.
        assertFalse(find(0, (x, z) -> new TownLayout.Column(50, false, 64), why).isPresent());
        assertTrue(why.getLast().startsWith("lot_corner_dry:"));
        // shallow water is buildable for lots, but a terminal must stand on dry ground
        assertFalse(find(0, (x, z) -> new TownLayout.Column(62, false, 64), why).isPresent());
        assertTrue(why.getLast().startsWith("terminal_dry:"));
        // the north terminals (local z -7) climb along x
        int oz = CZ - TownLayout.CENTER_Z;
        int ox = CX - TownLayout.CENTER_X;
        // Ground at local z of -4 or more stays at 64, while rows below local z -4 rise one block
        // for every two along x.
        TownLayout.Terrain slope = (x, z) -> new TownLayout.Column(z - oz < -4 ? 64 + (x - ox) / 2 : 64, true);
        assertFalse(find(0, slope, why).isPresent());
        // The reason carries an index after the colon, 0 here.
        assertEquals("terminal_cross_slope:0", why.getLast());
    }

    @Test
    void aDryHillsideRisingOneBlockInFourTakesATown() {
        List<String> why = new ArrayList<>();
        // Ground rising one block every four along x is accepted, and why::toString supplies the
        // collected reasons as the failure message.
        assertTrue(find(0, (x, z) -> new TownLayout.Column(64 + Math.floorDiv(x - CX, 4), true), why).isPresent(),
                why::toString);
    }

    @Test
    void aWetColumnIsShallowOnlyWithOneToFourBlocksOfWaterOverIt() {
        // A wet column is shallow when the third value is 1 to 4 above the first: 61 and 64 over
        // 60 qualify, 65 and 60 do not, and a dry column is never shallow.
        assertTrue(new TownLayout.Column(60, false, 61).shallow());
        assertTrue(new TownLayout.Column(60, false, 64).shallow());
        assertFalse(new TownLayout.Column(60, false, 65).shallow());
        assertFalse(new TownLayout.Column(60, false, 60).shallow());
        assertFalse(new TownLayout.Column(60, true, 62).shallow());
        // A dry column is buildable, but water 10 deep is not.
        assertTrue(new TownLayout.Column(60, true).buildable());
        assertFalse(new TownLayout.Column(60, false, 70).buildable());
    }
}
