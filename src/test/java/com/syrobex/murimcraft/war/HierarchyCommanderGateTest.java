/*
 * Checks, through the shared INSTANCE, which war sizes a hierarchy rank string may command.
 */
package com.syrobex.murimcraft.war;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Optional;

import org.junit.jupiter.api.Test;

class HierarchyCommanderGateTest {
    private static final HierarchyCommanderGate G = HierarchyCommanderGate.INSTANCE;

    @Test
    void aRankCommandsEveryWarSizeUpToItsRung() {
        // elder reaches SMALL, heir reaches MEDIUM and alliance_leader reaches LARGE; each rank
        // covers every size up to its own.
        assertTrue(G.mayCommand(Optional.of("elder"), WarSize.SMALL));
        assertFalse(G.mayCommand(Optional.of("elder"), WarSize.MEDIUM));
        assertTrue(G.mayCommand(Optional.of("heir"), WarSize.MEDIUM));
        assertFalse(G.mayCommand(Optional.of("heir"), WarSize.LARGE));
        assertTrue(G.mayCommand(Optional.of("alliance_leader"), WarSize.LARGE));
        // disciple and an absent rank command nothing.
        assertFalse(G.mayCommand(Optional.of("disciple"), WarSize.SMALL));
        assertFalse(G.mayCommand(Optional.empty(), WarSize.SMALL));
        // Matching is case-sensitive, so ELDER in capitals reads as Ladder.NONE.
        assertEquals(HierarchyCommanderGate.Ladder.NONE, HierarchyCommanderGate.ladder(Optional.of("ELDER")));
    }
}
