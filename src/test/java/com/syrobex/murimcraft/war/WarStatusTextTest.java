/*
 * Checks the plain-text war report: two header lines for battle size and offline destruction, a
 * block per war with its terms, elapsed time, score parts and caps, goal state and destruction
 * verdict, then a truce list. The expected strings pin exact spacing and newlines, so any change
 * to the report layout shows up here.
 */
package com.syrobex.murimcraft.war;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Runs on the test fixture rules (src/test/resources/.../war_rules/default.json). */
class WarStatusTextTest {
    private static final WarRules R = WarRules.SHIPPED;

    @Test
    void theStatusShowsEachWarsTermsScorePartsAndDestructionVerdict() {
        // 24 is printed as the battle size per side, and true turns the destruction header to
        // allowed.
        String s = WarStatusText.format(WarSamples.phase1(R), R, 24, true);
        assertTrue(s.startsWith("Battle size: 24 per side\nOffline sect destruction: allowed (defender power x 2)\n"));
        assertTrue(s.contains("War war-1  active\n"));
        assertTrue(s.contains("  size small  target 1-24 h  goal sites 1  commander elder+  casus claim_site\n"));
        assertTrue(s.contains("  elapsed 1 h 0 m\n"));
        // kill 8, site 3 lifts to 5, caravans 1 + 0.5, mission 3, commander 6, goal 1
        assertTrue(s.contains("  score +24.5  (range -100.0 to 100.0)\n"));
        assertTrue(s.contains("  battles +8.0  cap \u00b140.0\n"));
        assertTrue(s.contains("  sites +5.0\n"));
        assertTrue(s.contains("  goal +1.0  cap \u00b120.0\n"));
        assertTrue(s.contains("  goal held: yes\n"));
        assertTrue(s.contains("  offline destruction: this war does not allow destruction\n"));
        assertTrue(s.endsWith("Truces: none\n"));
    }

    @Test
    void anEmptyStateSaysSoAndTrucesPrintInSortedOrder() {
        // A state with no wars and two truces given out of order; the report sorts them by key,
        // a|b before b|c, each with its minutes.
        WarState truces = new WarState(0, 0, 1, Map.of(), Map.of(), List.of(),
                Map.of("b|c", 30, "a|b", 90), List.of(), Map.of());
        // False prints the destruction header as disabled.
        String s = WarStatusText.format(truces, R, 8, false);
        assertTrue(s.contains("Offline sect destruction: disabled"));
        assertTrue(s.contains("No wars.\n"));
        assertTrue(s.endsWith("Truces:\n  a|b 90 min\n  b|c 30 min\n"));
    }
}
