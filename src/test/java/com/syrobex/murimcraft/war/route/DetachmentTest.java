/*
 * Checks Detachment, which moves a column's anchor along an ArmyRoute at a set speed per tick. The
 * anchor holds while a recent report puts a soldier far from its slot, and the column is flagged
 * blocked when it makes no way for BLOCK_TICKS. A deployed line stays fixed facing a foe. The
 * tests drive it with sync and report calls at chosen ticks and read back s, stuckShare,
 * stuckCentre, blocked and release.
 */
package com.syrobex.murimcraft.war.route;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class DetachmentTest {
    private static final double EPS = 1e-9;

    private static ArmyRoute route() {
        return new ArmyRoute(1, 0, RouteCost.MARCH, List.of(new Pt(0, 0), new Pt(100, 0)),
                List.of(100.0), List.of(RoadClass.GRAND.ordinal()), 100, 0, 0, 0);
    }

    @Test
    void anchorAdvancesBySpeedButWaitsForAFarStraggler() {
        Detachment d = new Detachment(route(), 10);
        d.setSpeed(0.5);
        d.sync(0);
        d.sync(10);
        // The anchor starts at 10; from tick 0 to 10 at 0.5 per tick it moves 5, reaching 15.
        assertEquals(15.0, d.s(), EPS);
        d.report(0, 15, 20, 10); // 20 blocks beside its slot
        d.sync(20);
        // The straggler 20 blocks to the side of its slot holds the anchor at 15 through the sync
        // at tick 20.
        assertEquals(15.0, d.s(), EPS);
        // The one reporting soldier is the whole stuck share, and its own point (15, 20) is the
        // stuck centre.
        assertEquals(1.0, d.stuckShare(20), EPS);
        assertArrayEquals(new double[]{15, 20}, d.stuckCentre(20), EPS);
        // the report goes stale and the anchor walks on
        d.sync(10 + Detachment.REPORT_TTL + 1);
        assertTrue(d.s() > 15.0);
        assertEquals(0.0, d.stuckShare(10 + Detachment.REPORT_TTL + 1), EPS);
    }

    @Test
    void aColumnMakingNoWayIsBlockedAfterBlockTicks() {
        Detachment d = new Detachment(route(), 10);
        d.setSpeed(0.5);
        d.sync(0);
        // The one soldier reports 20 blocks to the side of the anchor at s=10, which holds the
        // anchor in place.
        d.report(0, 10, 20, 0);
        d.sync(Detachment.BLOCK_TICKS - 1);
        assertFalse(d.blocked(Detachment.BLOCK_TICKS - 1));
        // A fresh report keeps the hold alive, so by BLOCK_TICKS the column has made no way long
        // enough to be blocked.
        d.report(0, 10, 20, Detachment.BLOCK_TICKS - 1);
        d.sync(Detachment.BLOCK_TICKS);
        assertTrue(d.blocked(Detachment.BLOCK_TICKS));
        // A detachment that gets no reports is not blocked and has no stuck centre, even at tick
        // 1000.
        Detachment idle = new Detachment(route(), 10);
        idle.sync(0);
        assertFalse(idle.blocked(1000));
        assertNull(idle.stuckCentre(1000));
    }

    @Test
    void deployedLineFacesTheFoeWithArchersBehindAndReleasesAfterDeployTicks() {
        Detachment d = new Detachment(route(), 50);
        // The anchor sits at (50, 0) and the foe point (50, 40) lies straight along +z, so the
        // line faces (0, 1). Soldier 1 carries flag 1 and is set two rows back as an archer.
        d.deploy(50, 40, 100, new int[]{0, 1});
        assertArrayEquals(new double[]{0, 1}, d.facing(), EPS);
        ColumnLayout.Slot melee = d.slot(0);
        ColumnLayout.Slot archer = d.slot(1);
        assertEquals(0, melee.row());
        assertEquals(2, archer.row());
        // Two rows behind a line that faces +z puts the archer at z = -2 SPACING.
        assertEquals(-2 * ColumnLayout.SPACING, archer.z(), EPS);
        // Release comes only once DEPLOY_TICKS have passed since the deploy at tick 100.
        assertFalse(d.release(100 + Detachment.DEPLOY_TICKS - 1));
        assertTrue(d.release(100 + Detachment.DEPLOY_TICKS));
        // a deployed column neither moves nor counts as blocked
        d.setSpeed(1);
        d.sync(1000);
        d.sync(2000);
        assertEquals(50.0, d.s(), EPS);
        assertFalse(d.blocked(5000));
    }
}
