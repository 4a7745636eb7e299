/*
 * Checks two Route rules. Off-road legs may appear only as the first or last leg of a route.
 * RouteCost turns a span's length into cost by dividing it by the class's march factor. The helper
 * builds a route with one leg per class and empty point lists.
 */
package com.syrobex.murimcraft.war.route;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class RouteTest {

    /**
     * Each leg gets length 1, so the route's length is the number of classes given.
     */
    private static Route of(RoadClass... classes) {
        List<Route.Leg> legs = new java.util.ArrayList<>();
        for (RoadClass c : classes) legs.add(new Route.Leg(c, List.of(), 1));
        return new Route(RouteCost.MARCH, legs, List.of(), classes.length, 0, 0);
    }

    @Test
    void offRoadIsAllowedOnlyOnTheFirstAndLastLegs() {
        assertTrue(of(RoadClass.OFFROAD, RoadClass.ROAD, RoadClass.OFFROAD).usesOffRoadOnlyAtEnds());
        assertTrue(of(RoadClass.OFFROAD, RoadClass.OFFROAD).usesOffRoadOnlyAtEnds());
        // An OFFROAD leg in the middle breaks the rule.
        assertFalse(of(RoadClass.ROAD, RoadClass.OFFROAD, RoadClass.ROAD).usesOffRoadOnlyAtEnds());
        // HILLS does not count as off-road for this rule.
        assertTrue(of(RoadClass.ROAD, RoadClass.HILLS, RoadClass.ROAD).usesOffRoadOnlyAtEnds());
    }

    @Test
    void spanCostIsLengthOverTheClassMarchFactor() {
        // For 10 blocks to cost 10, GRAND's march factor must be 1; for 10 OFFROAD blocks to cost
        // 20 under WALK, that factor must be 0.5.
        assertEquals(10.0, RouteCost.MARCH.cost(RoadClass.GRAND, 10), 1e-9);
        assertEquals(20.0, RouteCost.WALK.cost(RoadClass.OFFROAD, 10), 1e-9);
        assertEquals(RoadClass.ROAD.marchFactor, RouteCost.WALK.factor(RoadClass.ROAD));
        // ROAD has a higher factor than PLAINS, so the same length costs less on it.
        assertTrue(RouteCost.MARCH.cost(RoadClass.ROAD, 10) < RouteCost.MARCH.cost(RoadClass.PLAINS, 10));
    }
}
