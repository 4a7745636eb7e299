/*
 * Checks that tier parsing matches ids exactly and with case, that unknown or null text falls back
 * to MISCELLANEOUS, and that every tier's id parses back to that tier.
 */
package com.syrobex.murimcraft.npc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class NpcTierTest {

    @Test
    void parseIsLenientAndRoundTripsIds() {
        assertEquals(NpcTier.ESSENTIAL, NpcTier.parse("essential"));
        assertEquals(NpcTier.MISCELLANEOUS, NpcTier.parse("miscellaneous"));
        assertEquals(NpcTier.MISCELLANEOUS, NpcTier.parse("Essential"));
        assertEquals(NpcTier.MISCELLANEOUS, NpcTier.parse(null));
        for (NpcTier t : NpcTier.values()) assertEquals(t, NpcTier.parse(t.id()));
    }
}
