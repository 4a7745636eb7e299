/*
 * Checks ParticleBudget's per-frame accounting. beginFrame sets the tick and the cap, frees stored
 * slots whose expiry tick has come and resets the live mesh count. allow grants stored particles
 * with a lifetime, and allowMesh grants mesh particles for the current frame only. Grants marked
 * as cues are given even past the cap.
 */
package com.syrobex.murimcraft.fx;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ParticleBudgetTest {

    @Test
    void storedGrantsStopAtCapCountingMeshButCuesIgnoreIt() {
        ParticleBudget b = new ParticleBudget();
        b.beginFrame(0, 10);
        // With a cap of 10, 4 mesh particles leave room for 6 of the 9 asked, and later non-cue
        // grants get 0. The cue grants of 3 and 5 pass anyway. stored counts only allow grants, so
        // it reads 6 + 3 = 9.
        assertEquals(4, b.allowMesh(4, false));
        assertEquals(6, b.allow(9, false, 30));
        assertEquals(0, b.allow(1, false, 30));
        assertEquals(0, b.allowMesh(1, false));
        assertEquals(3, b.allow(3, true, 30));
        assertEquals(5, b.allowMesh(5, true));
        assertEquals(9, b.stored());
        assertEquals(0, b.allow(0, true, 30));
    }

    @Test
    void pruneRunsOncePerTickDropsSlotsExpiringNowAndMeshResetsEachFrame() {
        ParticleBudget b = new ParticleBudget();
        b.beginFrame(0, 100);
        b.allow(2, false, 5);
        b.allow(1, false, 10);
        b.allowMesh(7, false);
        b.beginFrame(0, 100);
        assertEquals(3, b.stored());
        assertEquals(0, b.meshLive());
        b.beginFrame(5, 100);
        assertEquals(1, b.stored());
        b.beginFrame(10, -5);
        assertEquals(0, b.stored());
        assertEquals(0, b.cap());
        assertEquals(0, b.allow(1, false, 5));
    }

    @Test
    void fullArrayCueTakesOverANonCueSlotAndIsGrantedEvenWithoutOne() {
        ParticleBudget b = new ParticleBudget();
        b.beginFrame(0, 5000);
        // The stored slots fill at 2000: 1999 cue slots leave exactly one for a non-cue grant of
        // 5. A cue of 2 then takes over that non-cue slot, and its other particle is granted
        // without a slot, so stored stays 2000. All of them were granted at tick 0 with lifetime
        // 30, so tick 30 clears them.
        assertEquals(1999, b.allow(1999, true, 30));
        assertEquals(1, b.allow(5, false, 30));
        assertEquals(2, b.allow(2, true, 30));
        assertEquals(2000, b.stored());
        b.beginFrame(30, 5000);
        assertEquals(0, b.stored());
    }
}
