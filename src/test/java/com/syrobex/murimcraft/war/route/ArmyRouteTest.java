/*
 * Tests ArmyRoute built from a two-leg route. It covers folding the shared joint, clamping the arc
 * position, the road class and speed factor at each position, and advance carrying leftover time
 * onto the next leg. It also covers the eta, point, tangent and projection along the arc, lenient
 * codec decoding and withLead.
 */
package com.syrobex.murimcraft.war.route;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class ArmyRouteTest {
    private static final double EPS = 1e-9;

    /** Road 0..10 along +x, then off-road 10..20 along +z from (10,0). */
    private static ArmyRoute bent() {
        Route r = new Route(RouteCost.MARCH, List.of(
                new Route.Leg(RoadClass.ROAD, List.of(new Pt(0, 0), new Pt(10, 0)), 10),
                new Route.Leg(RoadClass.OFFROAD, List.of(new Pt(10, 0), new Pt(10, 10)), 10)),
                List.of(), 20, 0, 0.5);
        return ArmyRoute.of(r, 3, 10, 10);
    }

    @Test
    void ofFoldsSharedJointsAndKeepsCumulativeLegEnds() {
        ArmyRoute a = bent();
        // The joint (10, 0) shared by both legs is stored once, which gives three points.
        assertEquals(3, a.points().size());
        assertEquals(List.of(10.0, 20.0), a.legEnds());
        assertEquals(List.of(RoadClass.ROAD.ordinal(), RoadClass.OFFROAD.ordinal()), a.legClass());
        assertEquals(20.0, a.length(), EPS);
        assertTrue(a.valid());
        assertEquals(20.0, a.at(99).s(), EPS);
        // Arc positions are clamped to the range from 0 to the length, and 20 counts as arrived.
        assertEquals(0.0, a.at(-5).s(), EPS);
        assertTrue(a.at(20).arrived());
    }

    @Test
    void classAndFactorFollowTheLegAndFallBackPastTheEnd() {
        ArmyRoute a = bent();
        assertEquals(RoadClass.ROAD, a.classAt(0));
        assertEquals(RoadClass.OFFROAD, a.classAt(10));
        assertEquals(RoadClass.OFFROAD, a.classAt(25));
        // The factor is 0.9 on the road, 0.5 off-road and 1.0 at or past the end.
        assertEquals(0.9, a.factorAt(9.9), EPS);
        assertEquals(0.5, a.factorAt(15), EPS);
        assertEquals(1.0, a.factorAt(20), EPS);
        ArmyRoute bare = new ArmyRoute(1, 0, RouteCost.MARCH, List.of(new Pt(0, 0), new Pt(5, 0)),
                List.of(), List.of(), 5, 0, 0, 0);
        // With empty leg lists, the class defaults to ROAD.
        assertEquals(RoadClass.ROAD, bare.classAt(1));
    }

    @Test
    void advanceSpendsLeftoverTimeAtTheNextLegsFactorAndStopsAtTheEnd() {
        ArmyRoute a = bent().at(9);
        // 1 block at 0.9 takes 1/0.9 of time at pace 1.8 -> 1/1.62; the rest goes at 0.9 on off-road.
        double pace = 1.8;
        double used = 1.0 / (pace * 0.9);
        double expected = 10 + (1 - used) * pace * 0.5;
        assertEquals(expected, a.advance(pace).s(), 1e-9);
        // From 0, a pace of 5 at factor 0.9 covers 4.5, all of it on the road.
        assertEquals(4.5, bent().advance(5).s(), EPS);
        // Advancing is capped at the route's end.
        assertEquals(20.0, bent().at(19).advance(100).s(), EPS);
    }

    @Test
    void etaSumsEachLegAtItsFactor() {
        assertEquals(10 / 0.9 + 10 / 0.5, bent().etaMinutes(1), 1e-9);
        // From 10 at pace 2, only the off-road leg remains: 10 / 0.5 / 2 = 10 minutes.
        assertEquals(10 / 0.5 / 2, bent().at(10).etaMinutes(2), 1e-9);
        assertEquals(0.0, bent().at(20).etaMinutes(1), EPS);
    }

    @Test
    void pointTangentAndProjectionWalkTheArc() {
        ArmyRoute a = bent();
        assertEquals(new Pt(5, 0), a.pointAt(5));
        assertEquals(new Pt(10, 5), a.pointAt(15));
        assertEquals(new Pt(10, 10), a.pointAt(50));
        assertArrayEquals(new double[]{1, 0}, a.tangentAt(5), EPS);
        assertArrayEquals(new double[]{0, 1}, a.tangentAt(15), EPS);
        assertArrayEquals(new double[]{0, 1}, a.tangentAt(30), EPS);
        // The point (12, 5) projects onto (10, 5) at s = 15, and (4, 3) onto (4, 0). The last two
        // arguments bound the result, so a window ending at 8 returns 8.
        assertEquals(15.0, a.project(12, 5, 0, 20), EPS);
        assertEquals(4.0, a.project(4, 3, 0, 20), EPS);
        // the window clamps the answer
        assertEquals(8.0, a.project(12, 5, 0, 8), EPS);
        assertEquals(2.0, a.distanceTo(12, 5), EPS);
    }

    @Test
    void savedRoutesDecodeLeniently() {
        // The unknown profile "sprint" decodes as MARCH. The odd trailing coordinate 9 is dropped,
        // leaving (0, 0) to (3, 4), a length of 5. The leg end 9, past that length, is dropped,
        // and s = 99 is clamped to 5.
        ArmyRoute a = ArmyRoute.CODEC.parse(com.mojang.serialization.JsonOps.INSTANCE, com.google.gson.JsonParser.parseString(
                "{\"profile\": \"sprint\", \"pts\": [0, 0, 3, 4, 9], \"leg_end\": [5, 9], \"leg_cls\": [2],"
                        + " \"s\": 99, \"gx\": 3, \"gz\": 4}")).getOrThrow();
        assertEquals(RouteCost.MARCH, a.profile());
        assertEquals(2, a.points().size());
        assertEquals(5.0, a.length(), EPS);
        assertEquals(List.of(5.0), a.legEnds());
        assertEquals(List.of(2), a.legClass());
        assertEquals(5.0, a.s(), EPS);
        assertEquals(ArmyRoute.FORMAT, a.format());
    }

    @Test
    void withLeadPrependsARoadLegAndShiftsOldLegEndsByLeadAndGap() {
        // The lead runs 10 from (-12, 0) to (-2, 0), and the 2-block gap to the old start shifts
        // the old leg ends by 12, to 22 and 32.
        ArmyRoute a = bent().withLead(List.of(new Pt(-12, 0), new Pt(-2, 0)), 0);
        assertEquals(List.of(10.0, 22.0, 32.0), a.legEnds());
        assertEquals(RoadClass.ROAD.ordinal(), a.legClass().getFirst());
        assertEquals(32.0, a.length(), EPS);
        assertEquals(RoadClass.OFFROAD, a.classAt(25));
        assertFalse(a.arrived());
    }
}
