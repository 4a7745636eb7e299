/*
 * Checks WalkPlanner.route over made-up Surface fields of flat height, with water and road set by
 * predicates. Open ground gives a near-straight PLAINS walk, and a lake forces a detour over dry
 * blocks only. Road everywhere gives an all-road route, and a goal ringed by wide water gives no
 * route. Results are read back through the Route's profile, leg classes, length, ETA, polyline
 * ends and road share.
 */
package com.syrobex.murimcraft.war.route;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class WalkPlannerTest {

    /**
     * Builds a Surface with one height everywhere whose water and road tests defer to the given
     * predicates.
     */
    private static WalkPlanner.Surface field(int height, java.util.function.BiPredicate<Integer, Integer> water,
                                             java.util.function.BiPredicate<Integer, Integer> road) {
        return new WalkPlanner.Surface() {
            @Override public int height(int x, int z) { return height; }
            @Override public boolean water(int x, int z) { return water.test(x, z); }
            @Override public boolean road(int x, int z) { return road.test(x, z); }
        };
    }

    @Test
    void openLevelGroundIsWalkedNearlyStraightAsPlains() {
        Route r = new WalkPlanner().route(field(64, (x, z) -> false, (x, z) -> false), 0, 0, 1000, 0, 1.0).orElseThrow();
        assertEquals(RouteCost.WALK, r.profile());
        assertEquals(List.of(RoadClass.PLAINS), r.legs().stream().map(Route.Leg::cls).distinct().toList());
        // The walk is at least the straight 1000 blocks and under 10% longer.
        assertTrue(r.length() >= 1000 - 1e-6 && r.length() < 1100);
        // On plains the ETA is length over 0.6, so 1000 blocks take about 1667.
        assertEquals(r.length() / 0.6, r.etaMinutes(), 1e-6);
        assertEquals(new Pt(0, 0), r.polyline().getFirst());
        assertEquals(new Pt(1000, 0), r.polyline().getLast());
        assertEquals(0.0, r.roadShare());
    }

    @Test
    void aLakeIsWalkedAroundAndARoadIsTakenAsRoad() {
        // Water fills x 400 to 600 and |z| up to 300 across the straight line, so the walk must go
        // round it.
        WalkPlanner.Surface lake = field(64, (x, z) -> x >= 400 && x <= 600 && Math.abs(z) <= 300, (x, z) -> false);
        Route r = new WalkPlanner().route(lake, 0, 0, 1000, 0, 1.0).orElseThrow();
        assertTrue(r.length() > 1200);
        // Each polyline point is floored to its block and must be dry.
        for (Pt p : r.polyline()) assertFalse(lake.water((int) Math.floor(p.x()), (int) Math.floor(p.z())));
        WalkPlanner.Surface road = field(64, (x, z) -> false, (x, z) -> true);
        Route onRoad = new WalkPlanner().route(road, 0, 0, 1000, 0, 1.0).orElseThrow();
        assertEquals(1.0, onRoad.roadShare(), 1e-9);
        // On road the ETA is length over 0.9.
        assertEquals(onRoad.length() / 0.9, onRoad.etaMinutes(), 1e-6);
    }

    @Test
    void aGoalBeyondAWideMoatHasNoWalk() {
        // Water fills a ring from 100 to 400 blocks around the goal, 300 wide, which no walk
        // crosses.
        WalkPlanner.Surface moat = field(64, (x, z) -> {
            double d = Math.hypot(x - 1000, z);
            return d > 100 && d < 400;
        }, (x, z) -> false);
        assertFalse(new WalkPlanner().route(moat, 0, 0, 1000, 0, 1.0).isPresent());
    }
}
