/*
 * Tests ArmyRouter on a small test road graph. It covers choosing the faster road class, blocking
 * the start edge and repair, and the lengths of links with no polyline. It also covers sorting and
 * limiting snaps, slice, simplify, and BlockedEdges expiry and direction-free ids.
 */
package com.syrobex.murimcraft.war.route;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.junit.jupiter.api.Test;

class ArmyRouterTest {
    private static final double EPS = 1e-6;
    private static final RoadGraphView.Node A = new RoadGraphView.Node(1, 0, 0, 0, 0);
    private static final RoadGraphView.Node B = new RoadGraphView.Node(2, 1000, 0, 1, 0);
    private static final RoadGraphView.Node C = new RoadGraphView.Node(3, 1000, 1000, 1, 1);
    private static final RoadGraphView.Node D = new RoadGraphView.Node(4, 0, 1000, 0, 1);

    private static RoadGraphView.Link link(RoadGraphView.Node a, RoadGraphView.Node b, RoadClass cls) {
        // The link's polyline is just its two end points.
        return new RoadGraphView.Link(a, b, cls, List.of(a.pt(), b.pt()));
    }

    /** A square: a grand road A-B-C and a hill track A-D-C of the same length. */
    private static RoadGraphView square() {
        return RoadGraphView.forTest(List.of(link(A, B, RoadClass.GRAND), link(B, C, RoadClass.GRAND),
                link(A, D, RoadClass.HILLS), link(D, C, RoadClass.HILLS)));
    }

    private static List<RoadClass> classes(Route r) {
        return r.legs().stream().map(Route.Leg::cls).toList();
    }

    @Test
    void theRouteTakesTheFasterRoadFromMidEdgeToMidEdge() {
        // The start (300, -10) lies 10 off A-B at 300 along it, and the goal is 10 past C. The
        // length is 10 off-road, 700 to B, 1000 to C and 10 off-road. The eta counts the grand
        // road at factor 1 and off-road at 0.5: 20 + 1700 + 20 = 1740.
        Route r = new ArmyRouter(RouteCost.MARCH).route(square(), 300, -10, 1000, 1010, 1.0).orElseThrow();
        assertEquals(List.of(RoadClass.OFFROAD, RoadClass.GRAND, RoadClass.OFFROAD), classes(r));
        assertEquals(10 + 700 + 1000 + 10, r.length(), EPS);
        assertEquals(10 / 0.5 + 1700 + 10 / 0.5, r.etaMinutes(), EPS);
        assertEquals(1700.0 / 1720.0, r.roadShare(), EPS);
        assertEquals(new Pt(300, -10), r.polyline().getFirst());
        assertEquals(new Pt(1000, 1010), r.polyline().getLast());
        assertTrue(r.usesOffRoadOnlyAtEnds());
    }

    @Test
    void aBlockedStartEdgeIsLeftThroughTheEndFartherFromTheGoal() {
        ArmyRouter router = new ArmyRouter(RouteCost.MARCH);
        RoadGraphView view = square();
        // The edge under the start is A-B, the first edge of A.
        BlockedEdges.Id ab = router.blockedEdge(view, 300, -10).orElseThrow();
        assertEquals(BlockedEdges.Id.of(view.edgesOf(A).getFirst()), ab);
        // A is about 1421 from the goal and B 1010, so the route backs 300 along the grand road to
        // A and then takes the 2000-long hill track.
        Route r = router.route(view, 300, -10, 1000, 1010, 1.0, Set.of(ab)).orElseThrow();
        assertEquals(List.of(RoadClass.OFFROAD, RoadClass.GRAND, RoadClass.HILLS, RoadClass.OFFROAD), classes(r));
        assertEquals(10 + 300 + 2000 + 10, r.length(), EPS);
        // repair with no known blocks gives a route of the same length as routing with the start
        // edge blocked.
        assertEquals(r.length(), router.repair(view, Set.of(), 300, -10, 1000, 1010, 1.0).orElseThrow().length(), EPS);
        // with no other way out of A the army has no route
        RoadGraphView line = RoadGraphView.forTest(List.of(link(A, B, RoadClass.GRAND), link(B, C, RoadClass.GRAND)));
        // Without the hill track, A has no way out, so there is no route.
        assertFalse(router.route(line, 300, -10, 1000, 1010, 1.0, Set.of(ab)).isPresent());
        // No edge lies near (500, 500), so there is no blocked edge, and a start at (5000, 5000)
        // has no route.
        assertEquals(Optional.empty(), router.blockedEdge(view, 500, 500));
        assertFalse(router.route(view, 5000, 5000, 1000, 1010, 1.0).isPresent());
    }

    @Test
    void straightLinksCountLongerAndSnapsSortByDistance() {
        RoadGraphView v = RoadGraphView.forTest(List.of(new RoadGraphView.Link(A, B, RoadClass.ROAD, null),
                link(A, D, RoadClass.ROAD)));
        // A 1000-long link with a null polyline counts as 1250.
        assertEquals(1250, v.edgesOf(B).getFirst().length(), EPS);
        assertEquals(1000, v.edgesOf(D).getFirst().length(), EPS);
        // The point (100, 30) is 30 from A-B at s = 100 and 100 from A-D. Only two edges exist, so
        // a limit of 3 returns two snaps and a limit of 1 returns one.
        List<RoadGraphView.Snap> snaps = v.snaps(100, 30, 256, 3);
        assertEquals(2, snaps.size());
        assertEquals(30, snaps.get(0).distance(), EPS);
        assertEquals(100, snaps.get(0).s(), EPS);
        assertEquals(100, snaps.get(1).distance(), EPS);
        assertEquals(1, v.snaps(100, 30, 256, 1).size());
        // from returns the polyline oriented to start at the given node.
        assertEquals(List.of(B.pt(), A.pt()), v.edgesOf(B).getFirst().from(B.id()));
    }

    @Test
    void slicesCutPolylinesByArcLengthAndSimplifyDropsNearlyStraightPoints() {
        List<Pt> l = List.of(new Pt(0, 0), new Pt(10, 0), new Pt(10, 10));
        // The slice keeps the corner at (10, 0). A range past the end gives two copies of the
        // first point.
        assertEquals(List.of(new Pt(5, 0), new Pt(10, 0), new Pt(10, 5)), ArmyRouter.slice(l, 5, 15));
        assertEquals(List.of(new Pt(0, 0), new Pt(0, 0)), ArmyRouter.slice(l, 50, 60));
        // A middle point 1.5 off the chord is dropped, and one 3 off is kept.
        assertEquals(List.of(new Pt(0, 0), new Pt(20, 0)),
                ArmyRouter.simplify(List.of(new Pt(0, 0), new Pt(10, 1.5), new Pt(20, 0))));
        assertEquals(3, ArmyRouter.simplify(List.of(new Pt(0, 0), new Pt(10, 3), new Pt(20, 0))).size());
    }

    @Test
    void blockedEdgesExpireAfterTheirTtl() {
        BlockedEdges b = new BlockedEdges();
        BlockedEdges.Id id = new BlockedEdges.Id(1, 2, RoadClass.ROAD);
        b.mark(id, 100);
        // A mark is active until TTL_MINUTES after it was made, and reading it after expiry also
        // empties the set.
        assertEquals(Set.of(id), b.active(100 + BlockedEdges.TTL_MINUTES - 1));
        assertEquals(Set.of(), b.active(100 + BlockedEdges.TTL_MINUTES));
        assertTrue(b.isEmpty());
        RoadGraphView.Edge e = square().edgesOf(B).getFirst();
        RoadGraphView.Edge reversed = new RoadGraphView.Edge(e.b(), e.a(), e.cls(), e.length(), e.polyline());
        // An edge and its reverse map to the same Id.
        assertEquals(BlockedEdges.Id.of(e), BlockedEdges.Id.of(reversed));
    }
}
