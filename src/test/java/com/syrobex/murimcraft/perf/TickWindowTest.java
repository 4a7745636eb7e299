/*
 * Tests a fixed-size ring of tick samples and the stats drawn from it. Each push stores one tick's
 * nanoseconds and call count, overwriting the oldest sample once the ring is full. A tick with
 * calls counts as busy, one with zero calls as idle.
 */
package com.syrobex.murimcraft.perf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class TickWindowTest {

    @Test
    void percentileTakesTheNearestRankAndClampsTheEnds() {
        long[] v = new long[200];
        for (int i = 0; i < v.length; i++) v[i] = i + 1;
        // Nearest rank on the values 1 to 200: 0.95 × 200 gives 190 and 0.50 × 200 gives 100.
        // Fractions outside 0 to 1 clamp to the first or last value, and an empty array gives 0.
        assertEquals(190, TickWindow.percentile(v, 0.95));
        assertEquals(100, TickWindow.percentile(v, 0.50));
        assertEquals(1, TickWindow.percentile(v, -1));
        assertEquals(200, TickWindow.percentile(v, 1.5));
        assertEquals(0, TickWindow.percentile(new long[0], 0.5));
    }

    @Test
    void theRingKeepsTheLastCapacityTicksAndCountsBusyOnesApart() {
        TickWindow w = new TickWindow(3);
        assertSame(TickWindow.Stats.EMPTY, w.stats());
        w.push(100, 1);
        w.push(999, 2);
        w.push(10, 0);
        w.push(40, 1);   // overwrites the 100
        // The kept samples are 999, 10 and 40: the sum is 1049, the median 40 and the calls 2 + 0
        // + 1 = 3. The two busy ticks average (999 + 40) / 2 = 519.5.
        TickWindow.Stats s = w.stats();
        assertEquals(3, s.samples());
        assertEquals(1049, s.sumNanos());
        assertEquals(10, s.minNanos());
        assertEquals(999, s.maxNanos());
        assertEquals(40, s.p50Nanos());
        assertEquals(40, s.newestNanos());
        assertEquals(3, s.calls());
        assertEquals(2, s.busyTicks());
        assertEquals(1, s.idleTicks());
        assertEquals(519.5, s.busyMeanNanos(), 1e-9);
        w.clear();
        assertEquals(0, w.size());
        // A capacity of zero is rejected.
        assertThrows(IllegalArgumentException.class, () -> new TickWindow(0));
    }
}
