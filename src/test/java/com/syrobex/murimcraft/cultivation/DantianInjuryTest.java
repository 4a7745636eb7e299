/*
 * Checks DantianInjury as a pure value: how its fields are normalised, how notes accumulate each
 * day, and what death does to it. The pill bits are flags combined with bitwise OR, so a note that
 * adds MERIDIAN (4) to HEART|GATHERING makes 7.
 */
package com.syrobex.murimcraft.cultivation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class DantianInjuryTest {

    @Test
    void onlyACrippledDantianCarriesCureDayAndPillsWithinTheMask() {
        // When not crippled, the cure tick, day and pills are normalised, so any such value equals
        // (false, 0, -1, 0).
        assertEquals(new DantianInjury(false, 0L, -1, 0), new DantianInjury(false, -5L, 3, 7));
        // A pill mask of 0xFF is cut down to ALL.
        assertEquals(DantianInjury.ALL, new DantianInjury(true, 0L, 3, 0xFF).pills());
        DantianInjury locked = new DantianInjury(true, 100L, -1, 0);
        // locked(t) holds only strictly before the cure tick: true at 99, false at 100.
        assertTrue(locked.locked(99));
        assertFalse(locked.locked(100));
    }

    @Test
    void notesAccumulateOnTheSameDayAndResetOnAnother() {
        DantianInjury d = new DantianInjury(true, 0L, 3, DantianInjury.HEART | DantianInjury.GATHERING);
        assertEquals(7, d.note(3, DantianInjury.MERIDIAN).pills());
        assertEquals(3, d.note(3, DantianInjury.MERIDIAN).counted());
        // A note on day 4 starts over, so the pills hold only MERIDIAN (4) and the day becomes 4.
        assertEquals(new DantianInjury(true, 0L, 4, 4), d.note(4, DantianInjury.MERIDIAN));
        // Noting zero bits returns the same instance, and NONE ignores notes.
        assertSame(d, d.note(3, 0));
        assertSame(DantianInjury.NONE, DantianInjury.NONE.note(3, DantianInjury.HEART));
    }

    @Test
    void deathLiftsTheLockOrWipesEverything() {
        DantianInjury d = new DantianInjury(true, 500L, 3, 1);
        // afterDeath(false) only clears the cure tick to 0; afterDeath(true) resets to NONE.
        assertEquals(new DantianInjury(true, 0L, 3, 1), d.afterDeath(false));
        assertEquals(DantianInjury.NONE, d.afterDeath(true));
    }
}
