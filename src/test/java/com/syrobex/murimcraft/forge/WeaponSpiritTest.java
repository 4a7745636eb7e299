/*
 * Tests WeaponSpirit as a value whose methods return spirits, against the default artifact spirit
 * rules. carriedBy keeps an ordered, capped list of bearers, and newMaster lowers a high-stage
 * spirit when it passes to a new bearer.
 */
package com.syrobex.murimcraft.forge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import org.junit.jupiter.api.Test;

class WeaponSpiritTest {
    private static final ArtifactRules.Spirit RULES = ArtifactRules.DEFAULT.spirit();

    @Test
    void bearersAreRecordedOnceMostRecentLastAndCapped() {
        // A repeated bearer moves to the end rather than being listed twice.
        WeaponSpirit s = WeaponSpirit.DORMANT.carriedBy("a").carriedBy("b").carriedBy("a");
        assertEquals(List.of("b", "a"), s.masters());
        // When nothing changes, the same instance comes back: for a bearer already last, or for an
        // empty name.
        assertSame(s, s.carriedBy("a"));
        assertSame(s, s.carriedBy(""));
        // Ten more bearers push past MASTERS; the oldest fall away and m9 stays last.
        for (int i = 0; i < 10; i++) s = s.carriedBy("m" + i);
        assertEquals(WeaponSpirit.MASTERS, s.masters().size());
        assertEquals("m9", s.masters().getLast());
    }

    @Test
    void newMasterDropsHighStagesCapsPointsAndKeepsSlainOnlyFromStageTwo() {
        WeaponSpirit three = new WeaponSpirit(3, 9000f, true, List.of("old"));
        WeaponSpirit two = three.newMaster(RULES, "new");
        // Stage 3 drops to 2 with points cut from 9000 to 2000 and slain kept; the next new master
        // leaves stage 1 with 500 points and no slain, and stage 1 goes no lower.
        assertEquals(2, two.stage());
        assertEquals(2000f, two.points());
        assertTrue(two.slain());
        assertEquals(List.of("old", "new"), two.masters());
        WeaponSpirit one = two.newMaster(RULES, "next");
        assertEquals(1, one.stage());
        assertEquals(500f, one.points());
        assertFalse(one.slain());
        assertEquals(1, one.newMaster(RULES, "x").stage());
        // Under the default rules, needs(0) is 0 and needs(5) is 6000.
        assertEquals(0f, RULES.needs(0));
        assertEquals(6000f, RULES.needs(5));
    }
}
