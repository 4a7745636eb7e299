/*
 * Checks FigureLayout: splitting men into squads of 48, a figure's index in the marching column,
 * packing type and index into keys and unit, key and figure into tags, a figure's rout drift over
 * time, and where a figure stands on the road. That spot is taken from the route when one exists
 * and from SquadLayout.march when not.
 */
package com.syrobex.murimcraft.war.mass;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrobex.murimcraft.war.route.ArmyRoute;
import com.syrobex.murimcraft.war.route.ColumnLayout;
import com.syrobex.murimcraft.war.route.Pt;
import com.syrobex.murimcraft.war.route.RoadClass;
import com.syrobex.murimcraft.war.route.RouteCost;

import java.util.List;

import org.junit.jupiter.api.Test;

class FigureLayoutTest {

    @Test
    void squadsHoldFortyEightEachAndTheColumnLaysKindsOneAfterAnother() {
        // Negative men give no squads, and 49 men need a second squad.
        assertEquals(0, FigureLayout.squads(-5));
        assertEquals(1, FigureLayout.squads(48));
        assertEquals(2, FigureLayout.squads(49));
        // 100 men fill squads 0 and 1 with 48 each and leave 4 for squad 2, so squad 3 is empty.
        assertEquals(4, FigureLayout.size(100, 2));
        assertEquals(48, FigureLayout.size(100, 0));
        assertEquals(0, FigureLayout.size(100, 3));
        // The counts of kinds before kind 3 add up with the negative one read as 0 (10 + 5); then
        // come one full squad of 48 for squad index 1, then figure 7, for 70.
        assertEquals(10 + 5 + 48 + 7, FigureLayout.columnIndex(new int[]{10, -3, 5, 99}, 3, 1, 7));
        // 133 is 2 × 64 + 5, which keyType and keyIndex split back into type 2 and index 5.
        assertEquals(133, FigureLayout.key(2, 5));
        assertEquals(2, FigureLayout.keyType(133));
        assertEquals(5, FigureLayout.keyIndex(133));
    }

    @Test
    void figureAndAgentTagsRoundTripAndNeverCollide() {
        // A tag of unit 40000, a key and figure 47 stays non-negative and splits back into each
        // part; agent tags are told apart from figure tags, and -1 is not one.
        int t = FigureLayout.tag(40_000, FigureLayout.key(4, 3), 47);
        assertTrue(t >= 0);
        assertEquals(40_000, FigureLayout.tagUnit(t));
        assertEquals(FigureLayout.key(4, 3), FigureLayout.tagKey(t));
        assertEquals(47, FigureLayout.tagFigure(t));
        assertFalse(FigureLayout.isAgentTag(t));
        int a = FigureLayout.agentTag(65_535, 20_000);
        assertTrue(FigureLayout.isAgentTag(a));
        assertEquals(65_535, FigureLayout.tagUnit(a));
        assertEquals(20_000, FigureLayout.tagAgent(a));
        assertFalse(FigureLayout.isAgentTag(-1));
    }

    @Test
    void routDriftGrowsOverSpreadTicksAndStaysFixedPerFigure() {
        // The drift is zero at tick 0, half its full size at 20, full at 40 and unchanged at 400,
        // so it stops growing at 40; each axis stays within ROUT_SPREAD.
        assertArrayEquals(new double[2], FigureLayout.routOffset(1, 2, 3, 0, 0, 1));
        double[] half = FigureLayout.routOffset(1, 2, 3, 20, 0, 1);
        double[] full = FigureLayout.routOffset(1, 2, 3, 40, 0, 1);
        assertEquals(full[0] / 2, half[0], 1e-9);
        assertEquals(full[1] / 2, half[1], 1e-9);
        assertArrayEquals(full, FigureLayout.routOffset(1, 2, 3, 400, 0, 1));
        assertTrue(Math.abs(full[0]) <= FigureLayout.ROUT_SPREAD && Math.abs(full[1]) <= FigureLayout.ROUT_SPREAD);
    }

    @Test
    void roadSlotsFollowTheRouteAndFallBackToMarchingLinesWithoutOne() {
        // A straight route north from (0, 0) to (0, 100) on one grand road segment.
        ArmyRoute route = new ArmyRoute(1, 0, RouteCost.MARCH, List.of(new Pt(0, 0), new Pt(0, 100)),
                List.of(100.0), List.of(RoadClass.GRAND.ordinal()), 100, 0, 0, 0);
        int[] counts = {5, 5};
        // On the road the slot matches ColumnLayout.slot with column position 5, which fits five
        // figures of kind 0 ahead of the first figure of kind 1.
        double[] onRoad = FigureLayout.slot(FigureLayout.ROAD, route, 50, 3, false, 0, 0, 0, 0, 1, counts, 1, 0, 0);
        ColumnLayout.Slot expect = ColumnLayout.slot(route, 50, 5, 3);
        assertArrayEquals(new double[]{expect.x(), expect.z(), expect.fx(), expect.fz()}, onRoad, 1e-9);
        // With no route, figure 4 takes its SquadLayout.march place around (10, 10) and keeps
        // facing (0, 1).
        double[] noRoute = FigureLayout.slot(FigureLayout.ROAD, null, 50, 3, false, 0, 10, 10, 0, 1, counts, 0, 0, 4);
        SquadLayout.Pos p = SquadLayout.march(4, 10, 10, 0, 1);
        assertArrayEquals(new double[]{p.x(), p.z(), 0, 1}, noRoute, 1e-9);
    }
}
