/*
 * Checks MeritState's clamps and pruning: merit is held at or below the earned field, additions
 * stop at CAP, and the kill map is trimmed only once it is both large and old.
 */
package com.syrobex.murimcraft.hierarchy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.Map;
import java.util.UUID;
import org.junit.jupiter.api.Test;

class MeritStateTest {

    @Test
    void meritNeverExceedsEarnedAndAddingStopsAtTheCap() {
        // A merit above the first field is clamped down to it on construction, so 80 becomes 50.
        assertEquals(new MeritState(50, 50, 0, Map.of()), new MeritState(50, 80, 0, Map.of()));
        MeritState near = new MeritState(999_990, 5, 0, Map.of());
        // Only the amount that fit under CAP is credited to merit: 5 rises to 15, not 55.
        assertEquals(new MeritState(MeritState.CAP, 15, 0, Map.of()), near.add(50));
        assertSame(near, near.add(0));
        assertEquals(0, new MeritState(100, 30, 0, Map.of()).spend(50).merit());
        assertEquals(new MeritState(70, 70, 0, Map.of()), near.withStanding(70));
    }

    @Test
    void atLeastRaisesBothToTheFloorAndNeverLowers() {
        MeritState s = new MeritState(300, 100, 0, Map.of());
        assertEquals(new MeritState(500, 500, 0, Map.of()), s.atLeast(500));
        assertEquals(new MeritState(300, 200, 0, Map.of()), s.atLeast(200));
        assertEquals(s, s.atLeast(100));
    }

    @Test
    void killsArePrunedOnlyPastSixtyFourAndOnlyWhenOld() {
        MeritState s = MeritState.EMPTY;
        for (int i = 0; i < 64; i++) s = s.withKill(new UUID(0, i), 0L);
        // After 64 kills at time 0, a repeat victim just updates its entry; a new victim at
        // 1,728,001 prunes every old entry, but at 1,728,000 none is old enough and the map grows
        // to 65.
        assertEquals(64, s.withKill(new UUID(0, 0), 1_728_001L).kills().size());
        assertEquals(1, s.withKill(new UUID(1, 1), 1_728_001L).kills().size());
        assertEquals(65, s.withKill(new UUID(1, 1), 1_728_000L).kills().size());
        assertEquals(0b1000, MeritState.EMPTY.withRealm(3).realms());
    }
}
