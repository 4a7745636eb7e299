/*
 * Checks by example which TranscendentPhase resolve picks from a comprehension and a level.
 */
package com.syrobex.murimcraft.technique;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class TranscendentPhaseTest {

    @Test
    void resolvesHighestPhaseWhoseComprehensionAndLevelAreBothMet() {
        // DOMAIN needs more than 0.85 comprehension and level 8, so 1.0 at level 7 drops to
        // HEAVENLY. HEAVENLY needs 0.85 and level 7, so 0.84 at level 9 or 1.0 at level 6 stays
        // NORMAL.
        assertEquals(TranscendentPhase.DOMAIN, TranscendentPhase.resolve(1.0f, 8));
        assertEquals(TranscendentPhase.HEAVENLY, TranscendentPhase.resolve(1.0f, 7));
        assertEquals(TranscendentPhase.HEAVENLY, TranscendentPhase.resolve(0.85f, 9));
        assertEquals(TranscendentPhase.NORMAL, TranscendentPhase.resolve(0.84f, 9));
        assertEquals(TranscendentPhase.NORMAL, TranscendentPhase.resolve(1.0f, 6));
    }
}
