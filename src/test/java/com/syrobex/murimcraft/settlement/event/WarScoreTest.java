/*
 * Checks that WarScore.record reaches the sink installed with bind only when both sect ids are
 * present and the outcome is a real result. Also checks that bind(null) puts WarScore.NONE back as
 * the current sink. The sink is static, process-wide state, so the test restores it in a finally
 * block.
 */
package com.syrobex.murimcraft.settlement.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class WarScoreTest {

    @Test
    void recordSkipsMissingSectsAndAbortedOutcomesAndNullBindRestoresNone() {
        List<String> seen = new ArrayList<>();
        // The recording sink writes each forwarded call as "attacker>defender:outcome:score", so
        // the list captures both the order and the arguments.
        WarScore.bind((level, a, d, outcome, score, center) -> seen.add(a + ">" + d + ":" + outcome + ":" + score));
        try {
            // Of these six calls, only the first and the last should be forwarded. A null
            // attacker, a null defender, ABORTED and a null outcome are dropped.
            WarScore.record(null, "a", "b", EventOutcome.VICTORY, 3, null);
            WarScore.record(null, null, "b", EventOutcome.VICTORY, 3, null);
            WarScore.record(null, "a", null, EventOutcome.DEFEAT, 3, null);
            WarScore.record(null, "a", "b", EventOutcome.ABORTED, 3, null);
            WarScore.record(null, "a", "b", null, 3, null);
            WarScore.record(null, "a", "b", EventOutcome.DEFEAT, 1, null);
            assertEquals(List.of("a>b:VICTORY:3", "a>b:DEFEAT:1"), seen);
        } finally {
            // Runs even if the assertion fails, so later tests do not inherit the recording sink.
            WarScore.bind(null);
        }
        assertSame(WarScore.NONE, WarScore.current());
    }
}
