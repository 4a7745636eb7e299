/*
 * Checks per-player hotkey groups: a player always sees GROUPS lists, keys start at 1, and binding
 * a key drops blank and repeated ids before capping at GROUP_UNITS.
 */
package com.syrobex.murimcraft.war;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class TableRtsDataTest {
    private static final UUID P = new UUID(0, 7);

    @Test
    void hotkeysHoldUpToTwelveDistinctIdsAndOutOfRangeKeysAreIgnored() {
        TableRtsData d = new TableRtsData();
        // A player with nothing bound still gets a full set of empty groups.
        assertEquals(TableRtsData.GROUPS, d.groups(P).size());
        List<String> units = new ArrayList<>(List.of("a", " ", "a", "b"));
        for (int i = 0; i < 20; i++) units.add("u" + i);
        // Key 1 fills the first list: the blank and the second "a" are skipped, then the u ids
        // fill the remaining slots up to the cap.
        d.setGroup(P, 1, units);
        List<String> g = d.groups(P).getFirst();
        assertEquals(TableRtsData.GROUP_UNITS, g.size());
        assertEquals(List.of("a", "b", "u0"), g.subList(0, 3));
        // Keys 0 and 10 fall outside the accepted range and change nothing.
        d.setGroup(P, 0, List.of("x"));
        d.setGroup(P, 10, List.of("x"));
        assertTrue(d.groups(P).subList(1, TableRtsData.GROUPS).stream().allMatch(List::isEmpty));
        // clearing the last bound key forgets the player
        d.setGroup(P, 1, List.of());
        assertTrue(d.groups(P).stream().allMatch(List::isEmpty));
        // reset also empties the shared order queue.
        d.reset();
        assertTrue(d.queue().isEmpty());
    }
}
