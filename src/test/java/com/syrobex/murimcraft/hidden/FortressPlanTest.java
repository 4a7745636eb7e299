/*
 * Checks FortressPlan's block layout for sect fortresses. ring classifies x, z offsets in the
 * outer band as out, apron, moat, bridge, gate, tower or wall, and returns null inside the wall.
 * cell gives named palaces their own inner layout and every other sect a plain court. rise gives
 * the height above ground from plateaus, ramps and terraces, and ground adds that rise to the base
 * height.
 */
package com.syrobex.murimcraft.hidden;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrobex.murimcraft.hidden.FortressPlan.Cell;
import org.junit.jupiter.api.Test;

class FortressPlanTest {
    private static final String ICE = "north_sea_ice_palace";
    private static final String BEAST = "beast_palace";

    @Test
    void ringAnswersApronMoatWallTowersGateAndBridgeAndNullInside() {
        // 577 is past the apron and -570 is still on it. A 540 offset on the gate axis is the
        // bridge, while the same band off the axis at 536 is apron.
        assertEquals(Cell.OUT, FortressPlan.ring(577, 0));
        assertEquals(Cell.APRON, FortressPlan.ring(0, -570));
        assertEquals(Cell.MOAT, FortressPlan.ring(FortressPlan.MOAT_SAMPLE_X, FortressPlan.MOAT_SAMPLE_Z));
        assertEquals(Cell.BRIDGE, FortressPlan.ring(0, 540));
        assertEquals(Cell.GATE, FortressPlan.ring(0, 528));
        // Towers stand at the corner (528, 528) and beside the gate at x 10. At x 200 the 528 line
        // is plain wall, and 521 is already inside, so ring returns null.
        assertEquals(Cell.TOWER, FortressPlan.ring(528, 528));
        assertEquals(Cell.TOWER, FortressPlan.ring(10, 528));
        assertEquals(Cell.WALL, FortressPlan.ring(200, -528));
        assertEquals(Cell.APRON, FortressPlan.ring(200, 536));
        assertNull(FortressPlan.ring(200, 521));
        assertTrue(FortressPlan.isPalace(BEAST));
        assertFalse(FortressPlan.isPalace("wudang"));
    }

    @Test
    void insideTheWallEachPalaceHasItsLayoutAndOthersAPlainCourt() {
        assertEquals(Cell.COURT, FortressPlan.cell("wudang", 0, 0));
        // In the ice palace, x 0 at z 176 is the avenue and x 100 on the same line is inner
        // ground. The beast palace has its arena, pens and temple at the offsets shown.
        assertEquals(Cell.HALL, FortressPlan.cell(ICE, 0, -20));
        assertEquals(Cell.INNER, FortressPlan.cell(ICE, 100, 176));
        assertEquals(Cell.AVENUE, FortressPlan.cell(ICE, 0, 176));
        assertEquals(Cell.PLAZA, FortressPlan.cell(ICE, 30, 480));
        assertEquals(Cell.ARENA, FortressPlan.cell(BEAST, 140, 30));
        assertEquals(Cell.PEN, FortressPlan.cell(BEAST, 56, 252));
        assertEquals(Cell.INNER, FortressPlan.cell(BEAST, 80, 0));
        assertEquals(Cell.TEMPLE, FortressPlan.cell(BEAST, 0, -62));
    }

    @Test
    void riseFollowsPlateauRampAndTerraces() {
        // The ice palace ramp falls from 8 at z 164 to 4 at 172 and to 0 at 180, half a block per
        // block. Along x the plateau ends sharply between 171 and 172.
        assertEquals(8, FortressPlan.rise(ICE, 0, 164));
        assertEquals(4, FortressPlan.rise(ICE, 0, 172));
        assertEquals(0, FortressPlan.rise(ICE, 0, 180));
        assertEquals(8, FortressPlan.rise(ICE, 171, 0));
        assertEquals(0, FortressPlan.rise(ICE, 172, 0));
        // The beast palace terraces step 16, 10, 6 and 5 at the offsets shown, down to 0 at z 330.
        assertEquals(16, FortressPlan.rise(BEAST, 80, 0));
        assertEquals(10, FortressPlan.rise(BEAST, 200, 0));
        assertEquals(5, FortressPlan.rise(BEAST, 0, -320));
        assertEquals(10, FortressPlan.rise(BEAST, 0, 190));
        assertEquals(6, FortressPlan.rise(BEAST, 0, 214));
        assertEquals(0, FortressPlan.rise(BEAST, 0, 330));
        assertEquals(0, FortressPlan.rise("wudang", 0, 0));
        // ground is the base less one plus the rise: 64 - 1 + 0 = 63 for a plain sect, and 64 - 1
        // + 8 = 71 at the ice palace centre.
        assertEquals(63, FortressPlan.ground("wudang", 64, 0, 0));
        assertEquals(71, FortressPlan.ground(ICE, 64, 0, 0));
    }
}
