/*
 * Tests MassTiers squad selection. It covers the distance from a viewer to a squad's footprint
 * edge with the viewer's position predicted ahead. It also covers choose, which picks squads under
 * a figure budget, holds incumbents and dwelling squads, and gives each viewer a turn, and active,
 * which picks puppets near viewers and records when each was near.
 */
package com.syrobex.murimcraft.war.mass;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class MassTiersTest {
    /**
     * A viewer at the origin with zero velocity.
     */
    private static final MassTiers.Viewer STILL = new MassTiers.Viewer(0, 0, 0, 0);

    private static MassTiers.Squad fresh(int id, double x, int figures) {
        // A squad with no footprint radius that is not an incumbent.
        return new MassTiers.Squad(id, x, 0, 0, figures, false, 0);
    }

    @Test
    void distanceIsToTheFootprintEdgeFromTheLeadPredictedViewer() {
        MassTiers.Squad s = new MassTiers.Squad(1, 30, 0, 10, 5, false, 0);
        // A footprint radius of 10 at x = 30 puts the edge 20 from the origin. A viewer at 24 is
        // inside the edge, and a viewer moving at 0.5 predicted 40 ahead reaches x = 20, so both
        // distances are 0.
        assertEquals(20, MassTiers.distance(s, STILL, 0), 1e-9);
        assertEquals(0, MassTiers.distance(s, new MassTiers.Viewer(24, 0, 0, 0), 0), 1e-9);
        assertEquals(0, MassTiers.distance(s, new MassTiers.Viewer(0, 0, 0.5, 0), 40), 1e-9);
    }

    @Test
    void chooseKeepsNearSquadsUnderTheFigureBudgetAndHoldsIncumbentsLonger() {
        List<MassTiers.Squad> squads = List.of(fresh(1, 10, 6), fresh(2, 20, 6), fresh(3, 30, 3), fresh(4, 45, 1));
        // With a budget of 10, squad 1 (6) is taken, squad 2 (6) would make 12 and is skipped, and
        // squad 3 brings the total to 9. Squad 4 would fit at 10 but is too far for a fresh squad.
        assertEquals(Set.of(1, 3), MassTiers.choose(squads, List.of(STILL), 10, 0));
        assertEquals(Set.of(), MassTiers.choose(squads, List.of(STILL), 0, 0));
        // an incumbent at 45 stays (within FAR); a fresh one at 45 does not
        assertEquals(Set.of(1, 2, 3), MassTiers.choose(squads, List.of(STILL), 100, 0));
        MassTiers.Squad held = new MassTiers.Squad(4, 45, 0, 0, 1, true, 0);
        // The incumbent flag alone keeps a squad at 45.
        assertEquals(Set.of(4), MassTiers.choose(List.of(held), List.of(STILL), 100, 1000));
        // beyond FAR only the dwell keeps it
        MassTiers.Squad far = new MassTiers.Squad(5, 70, 0, 0, 1, true, 990);
        // At 70 the squad is held at 1000 but dropped by 1050.
        assertEquals(Set.of(5), MassTiers.choose(List.of(far), List.of(STILL), 100, 1000));
        assertEquals(Set.of(), MassTiers.choose(List.of(far), List.of(STILL), 100, 1050));
        // a moving viewer pulls in a fresh squad ahead of it
        MassTiers.Viewer running = new MassTiers.Viewer(0, 0, 1, 0);
        // A viewer moving +x at 1 reaches a fresh squad at 70 that a still viewer would not.
        assertEquals(Set.of(6), MassTiers.choose(List.of(fresh(6, 70, 1)), List.of(running), 100, 0));
    }

    @Test
    void eachViewerGetsAFirstPickBeforeAnyGetsASecond() {
        List<MassTiers.Squad> squads = List.of(fresh(1, 0, 5), fresh(2, 5, 5), fresh(3, 1000, 5), fresh(4, 1005, 5));
        List<MassTiers.Viewer> two = List.of(STILL, new MassTiers.Viewer(1000, 0, 0, 0));
        Set<Integer> chosen = MassTiers.choose(squads, two, 10, 0);
        // Each viewer first takes the squad nearest it, and the budget of 10 ends the choice
        // before either takes a second.
        assertEquals(Set.of(1, 3), chosen);
    }

    @Test
    void activeTakesTheNearestPuppetsAndHoldsRecentOnesInTheWiderRadius() {
        List<MassTiers.Squad> squads = List.of(fresh(1, 10, 5), fresh(2, 20, 5), fresh(3, 28, 5));
        Map<Integer, Long> near = new HashMap<>();
        // The last argument is the current tick, which is stored in the near map for squads chosen
        // this call.
        Set<Integer> act = MassTiers.active(squads, Set.of(1, 2, 3), List.of(STILL), Set.of(), near, 100);
        assertEquals(Set.of(1, 2), act);
        assertEquals(100L, near.get(1));
        // a non-puppet still uses up a nearest slot
        assertEquals(Set.of(2), MassTiers.active(squads, Set.of(2, 3), List.of(STILL), Set.of(), new HashMap<>(), 100));
        // squad 3 was active and near recently: kept inside ACTIVE_FAR
        Map<Integer, Long> recent = new HashMap<>(Map.of(3, 90L));
        // A recent-near time of 90 at tick 100 keeps squad 3, while 30 is too old.
        assertTrue(MassTiers.active(squads, Set.of(1, 2, 3), List.of(STILL), Set.of(3), recent, 100).contains(3));
        Map<Integer, Long> stale = new HashMap<>(Map.of(3, 30L));
        assertEquals(Set.of(1, 2), MassTiers.active(squads, Set.of(1, 2, 3), List.of(STILL), Set.of(3), stale, 100));
    }
}
