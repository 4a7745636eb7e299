/*
 * Covers RoutePlanner. connectable decides whether two stations may be linked at all, directRoad
 * decides whether a pair gets its own road given the other stations, and plan searches a
 * block-by-block path over a Terrain predicate within a work budget. The staircase case checks the
 * movement rules on every step of the returned path.
 */
package com.syrobex.murimcraft.village.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class RoutePlannerTest {

    private static RoutePlanner.Point p(int x, int y, int z) {
        return new RoutePlanner.Point(x, y, z);
    }

    @Test
    void stationsLinkBelowTheLinkLimitAndNeverToThemselves() {
        // Points 999 blocks apart still link and 1000 do not, and a point that differs from
        // another only in height is not linkable.
        assertTrue(RoutePlanner.connectable(p(0, 64, 0), p(999, 64, 0)));
        assertFalse(RoutePlanner.connectable(p(0, 64, 0), p(1000, 64, 0)));
        assertFalse(RoutePlanner.connectable(p(0, 64, 0), p(0, 90, 0)));
    }

    @Test
    void farPairsLoseTheirRoadWhenAStationLiesNearlyOnTheWay() {
        RoutePlanner.Point a = p(0, 64, 0), b = p(600, 64, 0);
        RoutePlanner.Point onWay = p(300, 64, 100);
        RoutePlanner.Point offWay = p(300, 64, 400);
        // The list holds the endpoints themselves, and they must not count as stations in the way.
        // A station 100 blocks off the 600-block line removes the road, while one 400 blocks off
        // does not.
        assertFalse(RoutePlanner.directRoad(a, b, List.of(a, b, onWay)));
        assertTrue(RoutePlanner.directRoad(a, b, List.of(a, b, offWay)));
        // close pairs always get a road
        RoutePlanner.Point c = p(400, 64, 0);
        // At 400 blocks apart the road stays even with a station exactly midway. At 1200 the pair
        // is past the link limit, so no road is given even with no other stations.
        assertTrue(RoutePlanner.directRoad(a, c, List.of(a, c, p(200, 64, 0))));
        assertFalse(RoutePlanner.directRoad(a, p(1200, 64, 0), List.of()));
    }

    @Test
    void planStepsOneBlockAtATimeNeverClimbingTwiceInARow() {
        // A staircase: ground height is x / 1 at x in [0, 4], i.e. one rise per block.
        RoutePlanner.Terrain stairs = q -> Math.abs(q.z()) <= 3 && q.x() >= -2 && q.x() <= 6
                && q.y() == Math.max(0, Math.min(4, q.x()));
        List<RoutePlanner.Point> path = RoutePlanner.plan(p(0, 0, 0), p(4, 4, 0), stairs, 10_000);
        assertFalse(path.isEmpty());
        assertEquals(p(0, 0, 0), path.getFirst());
        assertEquals(p(4, 4, 0), path.getLast());
        boolean lastStepped = false;
        // Height depends only on x, so a path that never climbs twice in a row has to put sideways
        // z steps between the rises; lastStepped carries whether the previous step changed height.
        for (int i = 1; i < path.size(); i++) {
            RoutePlanner.Point a = path.get(i - 1), b = path.get(i);
            assertEquals(1, Math.abs(a.x() - b.x()) + Math.abs(a.z() - b.z()));
            int dy = Math.abs(a.y() - b.y());
            assertTrue(dy <= 1);
            assertFalse(lastStepped && dy == 1);
            lastStepped = dy == 1;
        }
        // flat ground: the shortest path
        RoutePlanner.Terrain flat = q -> q.y() == 0;
        // The Manhattan distance from (0,0,0) to (3,0,2) is 5, which gives 6 points with both ends
        // included.
        assertEquals(6, RoutePlanner.plan(p(0, 0, 0), p(3, 0, 2), flat, 10_000).size());
        // A start at height 5 is not walkable on flat ground, and a budget of 5 cannot reach a
        // point 300 blocks away, so both calls return an empty list.
        assertTrue(RoutePlanner.plan(p(0, 5, 0), p(3, 0, 2), flat, 10_000).isEmpty());
        assertTrue(RoutePlanner.plan(p(0, 0, 0), p(300, 0, 0), flat, 5).isEmpty());
    }
}
