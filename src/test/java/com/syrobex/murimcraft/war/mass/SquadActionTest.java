/*
 * Tests SquadAction, mainly next, the state machine that takes the current action and an In
 * snapshot to the following action. It also tests the helpers that give shooting, volley ticks,
 * speed multipliers, shock and reflect factors and names.
 */
package com.syrobex.murimcraft.war.mass;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class SquadActionTest {

    private static SquadAction.In far(boolean marching) {
        // A foe 100 away and no contact, so only the marching flag decides the result.
        return new SquadAction.In(false, -1, 100, 0, false, 0, false, false, marching);
    }

    private static SquadAction.In foe(double dist, double cav, boolean hold, boolean advancing) {
        // A contact tick of -1 means no contact; the distance, cavalry share and hold and
        // advancing flags vary.
        return new SquadAction.In(false, -1, dist, cav, false, 0, hold, advancing, true);
    }

    @Test
    void routAndContactOverrideAndShockHoldsForShockTicks() {
        // The first flag routs a squad even while it is swinging in contact.
        assertEquals(SquadAction.ROUT, SquadAction.next(SquadAction.SWING,
                new SquadAction.In(true, 5, 1, 0, false, 0, false, false, false)));
        // In the 12-argument form, the last extra flag routs a marching squad with no foe near.
        assertEquals(SquadAction.ROUT, SquadAction.next(SquadAction.MARCH,
                new SquadAction.In(false, -1, 100, 0, false, 0, false, false, true, false, false, true)));
        // In contact, a charge or brace keeps its action and a march turns into a swing.
        SquadAction.In contact = new SquadAction.In(false, 10, 1, 0, false, 0, false, true, true);
        assertEquals(SquadAction.CHARGE, SquadAction.next(SquadAction.CHARGE, contact));
        assertEquals(SquadAction.BRACE, SquadAction.next(SquadAction.BRACE, contact));
        assertEquals(SquadAction.SWING, SquadAction.next(SquadAction.MARCH, contact));
        // At SHOCK_TICKS of contact, a charge gives way to a swing.
        SquadAction.In late = new SquadAction.In(false, SquadAction.SHOCK_TICKS, 1, 0, false, 0, false, true, true);
        assertEquals(SquadAction.SWING, SquadAction.next(SquadAction.CHARGE, late));
    }

    @Test
    void foesInRangeDeployBraceHaltOrChargeWithWiderRangesOnceCommitted() {
        assertEquals(SquadAction.MARCH, SquadAction.next(SquadAction.HALT, far(true)));
        assertEquals(SquadAction.HALT, SquadAction.next(SquadAction.MARCH, far(false)));
        // The fifth flag with a count of 1 turns a march into a deploy when the foe is 20 away.
        assertEquals(SquadAction.DEPLOY, SquadAction.next(SquadAction.MARCH,
                new SquadAction.In(false, -1, 20, 0, true, 1, true, false, true)));
        // For a holding foe at 20, a cavalry share of 0.25 braces and 0.2 halts, so the threshold
        // lies between them.
        assertEquals(SquadAction.BRACE, SquadAction.next(SquadAction.MARCH, foe(20, 0.25, true, false)));
        assertEquals(SquadAction.HALT, SquadAction.next(SquadAction.MARCH, foe(20, 0.2, true, false)));
        // An advancing foe triggers a charge from a march at 16 but not at 20. A charge already
        // under way carries on at 20.
        assertEquals(SquadAction.CHARGE, SquadAction.next(SquadAction.MARCH, foe(16, 0, false, true)));
        assertEquals(SquadAction.MARCH, SquadAction.next(SquadAction.MARCH, foe(20, 0, false, true)));
        assertEquals(SquadAction.CHARGE, SquadAction.next(SquadAction.CHARGE, foe(20, 0, false, true)));
        // a committed squad still sees the foe at 30, a fresh one does not
        assertEquals(SquadAction.HALT, SquadAction.next(SquadAction.BRACE, foe(30, 0.1, true, false)));
        assertEquals(SquadAction.MARCH, SquadAction.next(SquadAction.MARCH, foe(30, 0.1, true, false)));
        // skirmishers close to 22 then halt; a push never charges
        assertEquals(SquadAction.HALT, SquadAction.next(SquadAction.MARCH,
                new SquadAction.In(false, -1, 20, 0, false, 0, false, true, true, false, true, false)));
        assertEquals(SquadAction.MARCH, SquadAction.next(SquadAction.MARCH,
                new SquadAction.In(false, -1, 10, 0, false, 0, false, true, true, true, false, false)));
    }

    @Test
    void firingVolleysSpeedsAndShockFollowTheAction() {
        // A halted squad shoots up to 48 inclusive. Marching and charging squads do not shoot, and
        // swinging squads do.
        assertTrue(SquadAction.shoots(SquadAction.HALT, 48));
        assertFalse(SquadAction.shoots(SquadAction.HALT, 48.1));
        assertFalse(SquadAction.shoots(SquadAction.MARCH, 10));
        assertFalse(SquadAction.shoots(SquadAction.CHARGE, 10));
        assertTrue(SquadAction.shoots(SquadAction.SWING, 10));
        assertTrue(SquadAction.volleyTick(0, 120));
        assertTrue(SquadAction.volleyTick(1, 53));
        assertFalse(SquadAction.volleyTick(1, 60));
        assertTrue(SquadAction.volleyTick(-1, 7));
        // Speed multipliers are 1.6 for a charge, 1.75 for a rout and 1.0 for a halt.
        assertEquals(1.6, SquadAction.speed(SquadAction.CHARGE));
        assertEquals(1.75, SquadAction.speed(SquadAction.ROUT));
        assertEquals(1.0, SquadAction.speed(SquadAction.HALT));
        // The shock factor grows with the first argument up to 1.5, and the second flag holds it
        // at 1.0.
        assertEquals(1.35, SquadAction.shock(0.5, false), 1e-9);
        assertEquals(1.5, SquadAction.shock(3, false), 1e-9);
        assertEquals(1.0, SquadAction.shock(1, true), 1e-9);
        assertEquals(1.1, SquadAction.reflect(0.5, true), 1e-9);
        assertEquals(1.0, SquadAction.reflect(1, false), 1e-9);
        // An unknown action index is named "?".
        assertEquals("?", SquadAction.name(8));
    }
}
