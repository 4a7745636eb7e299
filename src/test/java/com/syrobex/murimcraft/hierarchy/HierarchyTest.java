/*
 * Checks a hand-built Hierarchy of three ranks: lord at 5000 merit needing realm 7, elder at 800
 * needing realm 4, and soldier at 0. Ranks are looked up by merit from the top, optionally capped
 * by realm. Ids, arts and titles resolve through the table, with a fallback for unknown ids.
 */
package com.syrobex.murimcraft.hierarchy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import net.minecraft.resources.Identifier;
import org.junit.jupiter.api.Test;

class HierarchyTest {
    private static final Identifier PALM = Identifier.fromNamespaceAndPath("murimcraft", "palm");
    private static final Hierarchy H = new Hierarchy(Identifier.fromNamespaceAndPath("murimcraft", "cult"), "demonic",
            List.of(new Hierarchy.Rank("lord", 5000, 0f, 7, 1, false, List.of(), List.of()),
                    new Hierarchy.Rank("elder", 800, 0f, 4, 0, false, List.of(), List.of()),
                    new Hierarchy.Rank("soldier", 0, 0f)),
            List.of(), Hierarchy.KillRules.DEFAULT, null, Map.of(PALM, "elder"), List.of(), 0, List.of());

    @Test
    void rankByMeritFromTheTopAndRealmDropsToWhereBothHold() {
        // Merit bounds are inclusive: 800 is elder and 799 is soldier. A negative merit falls to
        // the last rank.
        assertEquals(0, H.rankIndex(6000));
        assertEquals(1, H.rankIndex(800));
        assertEquals(2, H.rankIndex(799));
        assertEquals(2, H.rankIndex(-5));
        // With 6000 merit but realm 5, lord's realm 7 is out of reach, so the rank drops to elder.
        // At realm 3 even elder's 4 fails, which leaves soldier.
        assertEquals(1, H.rankIndex(6000, 5));
        assertEquals(2, H.rankIndex(6000, 3));
        // qualifies needs both the merit and the realm: 4999 misses lord's 5000 even at realm 9.
        assertTrue(H.qualifies(0, 5000, 7));
        assertFalse(H.qualifies(0, 4999, 9));
    }

    @Test
    void idsArtsAndFaction() {
        // An unknown rank id falls back to the last index, 2. The palm art maps to elder's index
        // through the art map, and an unmapped art gives empty.
        assertEquals(1, H.indexOf("elder"));
        assertEquals(2, H.indexOf("nobody"));
        assertEquals(Optional.of(1), H.artRank(PALM));
        assertEquals(Optional.empty(), H.artRank(Identifier.fromNamespaceAndPath("murimcraft", "fist")));
        assertEquals(-1, H.titleIndex("x"));
        assertTrue(H.hasSeats());
        assertTrue(H.demonic());
    }
}
