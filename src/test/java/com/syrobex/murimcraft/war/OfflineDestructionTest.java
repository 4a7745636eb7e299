/*
 * Checks the offline-destruction verdict: the three leading flags alone can allow or refuse, and
 * where power counts, the attacker must reach the defender's power times the scale factor.
 */
package com.syrobex.murimcraft.war;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class OfflineDestructionTest {

    @Test
    void offlineDefendersNeedTheToggleAndScaledPower() {
        assertFalse(OfflineDestruction.check(true, false, false, 999, 1, 1).allowed());
        assertTrue(OfflineDestruction.check(false, true, false, 0, 50, 1.5).allowed());
        assertFalse(OfflineDestruction.check(false, true, true, 999, 50, 1.5).allowed());
        // The threshold is 50 × 1.5 = 75, so 74.9 falls short; the reason prints 75 without
        // decimals, and the next check shows that exactly 75 is enough.
        OfflineDestruction.Verdict weak = OfflineDestruction.check(true, true, true, 74.9, 50, 1.5);
        assertFalse(weak.allowed());
        assertEquals(75.0, weak.requiredAttackerPower(), 1e-9);
        assertEquals("offline destruction needs attacker power 75 against defender power 50", weak.reason());
        assertTrue(OfflineDestruction.check(true, true, true, 75, 50, 1.5).allowed());
    }
}
