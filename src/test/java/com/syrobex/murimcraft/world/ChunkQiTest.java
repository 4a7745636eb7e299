/*
 * Checks ChunkQi, a chunk's qi energy and capacity for five elements together with survey and
 * update ticks. Construction clamps each value, and the first survey fills the chunk. Time refills
 * energy linearly over REFILL_TICKS, and a drain takes from an element and half as much from its
 * mother. dominant picks the largest element, taking the first on ties. Each operation returns a
 * new ChunkQi and leaves the one it was called on as it was, which the drains from q rely on.
 */
package com.syrobex.murimcraft.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.syrobex.murimcraft.data.ElementTable.Element;

import java.util.List;

import org.junit.jupiter.api.Test;

class ChunkQiTest {
    /**
     * Capacities 100, 50, 200, 0 and NaN: 200 is cut to the maximum of 150, and NaN becomes 0.
     */
    private static final List<Float> CAP = List.of(100f, 50f, 200f, 0f, Float.NaN);

    @Test
    void valuesAreClampedToCapacityAndCapacityToTheMaximum() {
        // Energy 500 is cut to 100, -3 rises to 0, 180 is cut to 150, and both 9s fall to their
        // zero capacities.
        ChunkQi q = new ChunkQi(List.of(500f, -3f, 180f, 9f, 9f), CAP, 0, 0);
        assertEquals(List.of(100f, 50f, 150f, 0f, 0f), q.capacity());
        assertEquals(List.of(100f, 0f, 150f, 0f, 0f), q.energy());
        // A list of one value is rejected, since five are required.
        assertThrows(IllegalArgumentException.class, () -> new ChunkQi(List.of(1f), List.of(1f), 0, 0));
    }

    @Test
    void theFirstSurveyFillsLaterOnesKeepTheStockAndTimeRefillsLinearly() {
        ChunkQi q = ChunkQi.UNSURVEYED.surveyed(List.of(100f, 100f, 100f, 100f, 100f), 10);
        assertEquals(500f, q.total(), 1e-4);
        ChunkQi drained = q.drainAll(500);
        assertEquals(0f, drained.total(), 1e-4);
        // A quarter of REFILL_TICKS after tick 10 brings each element back to 25 of 100, and the
        // survey tick stays 10.
        ChunkQi quarter = drained.at(10 + ChunkQi.REFILL_TICKS / 4);
        assertEquals(25f, quarter.energy().getFirst(), 1e-4);
        assertEquals(10, quarter.surveyed());
        // A tick earlier than the record's own gives back the same instance.
        assertSame(quarter, quarter.at(0));
        // Long after the drain every element is full again, and the refill never passes capacity.
        assertEquals(500f, drained.at(10 + 10 * ChunkQi.REFILL_TICKS).total(), 1e-4);
        // The later survey leaves the first element at 10, inside the new value of 10, and stamps
        // tick 99 as updated.
        ChunkQi resurveyed = quarter.surveyed(List.of(10f, 10f, 10f, 10f, 10f), 99);
        assertEquals(10f, resurveyed.energy().getFirst(), 1e-4);
        assertEquals(99, resurveyed.updated());
    }

    @Test
    void drainingTakesTheElementAndHalfFromItsMotherAndDominantPrefersTheFirst() {
        Element[] e = Element.values();
        ChunkQi q = new ChunkQi(List.of(100f, 100f, 100f, 100f, 100f), List.of(150f, 150f, 150f, 150f, 150f), 0, 0);
        // Draining 40 of e[1] with mother e[0] leaves e[1] at 100 - 40 = 60 and e[0] at 100 - 20 =
        // 80.
        ChunkQi d = q.drain(e[1], e[0], 40);
        assertEquals(80f, d.energy(e[0]), 1e-4);
        assertEquals(60f, d.energy(e[1]), 1e-4);
        // When an element is its own mother both takes hit it: 100 - 40 - 20 = 40.
        assertEquals(40f, q.drain(e[2], e[2], 40).energy(e[2]), 1e-4);
        // A drain larger than the stock stops at 0.
        assertEquals(0f, q.drain(e[3], e[0], 1000).energy(e[3]), 1e-4);
        // In d, e[2] to e[4] tie at 100 and the first of them, e[2], wins; in q all five tie and
        // e[0] wins.
        assertEquals(e[2], d.dominant());
        assertEquals(e[0], q.dominant());
    }
}
