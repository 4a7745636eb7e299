/*
 * Unit tests of BookStudies, a per-technique record of study state, mastery and risk. Its with,
 * withRisk and withMastery return updated copies, or the same instance when the change does not
 * apply.
 */
package com.syrobex.murimcraft.cultivation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrobex.murimcraft.cultivation.BookStudies.State;
import com.syrobex.murimcraft.cultivation.BookStudies.Study;
import net.minecraft.resources.Identifier;
import org.junit.jupiter.api.Test;

class BookStudiesTest {
    private static final Identifier T = Identifier.fromNamespaceAndPath("m", "palm");

    @Test
    void studyNormalisesStateMasteryAndRisk() {
        // Study's constructor normalises its fields. UNKNOWN and null become INCOMPLETE with
        // mastery 0, risk 500 is capped to 100, and UNDERSTOOD caps mastery 150 to 100 and clears
        // the risk.
        assertEquals(new Study(State.INCOMPLETE, 0, 30), new Study(State.UNKNOWN, 80, 30));
        assertEquals(new Study(State.INCOMPLETE, 0, 100), new Study(null, 5, 500));
        assertEquals(new Study(State.UNDERSTOOD, 100, 0), new Study(State.UNDERSTOOD, 150, 40));
    }

    @Test
    void withKeepsRiskUntilUnderstoodAndUnknownForgets() {
        // Risk set while ADAPTED survives a later ADAPTED update. Becoming UNDERSTOOD clears the
        // risk and ends pending, after which withRisk changes nothing. Setting UNKNOWN makes state
        // report UNKNOWN.
        BookStudies b = BookStudies.EMPTY.with(T, State.ADAPTED, 40).withRisk(T, 25);
        assertEquals(25, b.risk(T));
        assertTrue(b.pending());
        assertEquals(25, b.with(T, State.ADAPTED, 60).risk(T));
        BookStudies done = b.with(T, State.UNDERSTOOD, 90);
        assertEquals(0, done.risk(T));
        assertFalse(done.pending());
        assertSame(done, done.withRisk(T, 50));
        assertEquals(State.UNKNOWN, b.with(T, State.UNKNOWN, 0).state(T));
    }

    @Test
    void masteryOnlyForStudiedAndNotIncompleteAndDeathWipesOnlyWhenCurtained() {
        // An INCOMPLETE or absent technique reports mastery 0 and ignores withMastery, while
        // ADAPTED accepts 70. afterDeath(false) keeps the instance and afterDeath(true) wipes it
        // to EMPTY.
        BookStudies incomplete = BookStudies.EMPTY.with(T, State.INCOMPLETE, 50);
        assertEquals(0, incomplete.mastery(T));
        assertSame(incomplete, incomplete.withMastery(T, 70));
        assertSame(BookStudies.EMPTY, BookStudies.EMPTY.withMastery(T, 70));
        assertEquals(70, BookStudies.EMPTY.with(T, State.ADAPTED, 10).withMastery(T, 70).mastery(T));
        assertSame(incomplete, incomplete.afterDeath(false));
        assertEquals(BookStudies.EMPTY, incomplete.afterDeath(true));
    }
}
