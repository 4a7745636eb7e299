/*
 * Pins CultivationMath's formatting of progress fractions, percentages, tick clocks and qi years,
 * including how it clamps out-of-range and bad input.
 */
package com.syrobex.murimcraft.client.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class CultivationMathTest {

    @Test
    void progressClampsAndEmptyRangeIsFull() {
        // (15 − 10) / (20 − 10) = 0.5; a value below the range clamps to 0, and an empty range
        // counts as full.
        assertEquals(0.5f, CultivationMath.progress(15, 10, 20));
        assertEquals(0f, CultivationMath.progress(5, 10, 20));
        assertEquals(1f, CultivationMath.progress(5, 10, 10));
    }

    @Test
    void percentAndExactLineFloor() {
        // Percent floors, so 0.959 shows 95%, and values above 1 show 100%.
        assertEquals("95%", CultivationMath.percent(0.959f));
        assertEquals("100%", CultivationMath.percent(1.5f));
        assertEquals("29%", CultivationMath.percent(0.29f));
        assertEquals("2.5 / 10.0 years (25%)", CultivationMath.exact(2.5f, 10f));
        assertEquals("2.5 / 0.0 years (0%)", CultivationMath.exact(2.5f, 0f));
    }

    @Test
    void clockRoundsSecondsUp() {
        assertEquals("0:00", CultivationMath.clock(0));
        assertEquals("0:01", CultivationMath.clock(20));
        // Ticks become seconds at 20 per second, rounding up, so 21 ticks is 2 seconds and 1300
        // ticks is 65 seconds, shown as 1:05.
        assertEquals("0:02", CultivationMath.clock(21));
        assertEquals("1:05", CultivationMath.clock(1300));
    }

    @Test
    void qiYearsChoosesPrecisionAndZeroesBadValues() {
        assertEquals("123", CultivationMath.qiYears(123.4f));
        assertEquals("2.5", CultivationMath.qiYears(2.5f));
        assertEquals("2.25", CultivationMath.qiYears(2.25f));
        assertEquals("0.0", CultivationMath.qiYears(Float.NaN));
        assertEquals("0.0", CultivationMath.qiYears(-4f));
    }
}
