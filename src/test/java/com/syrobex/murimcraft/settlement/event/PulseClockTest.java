/*
 * Checks that everyOtherPulse is on for ticks 0 to 19, off for 20 to 39 and on again from 40.
 */
package com.syrobex.murimcraft.settlement.event;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class PulseClockTest {

    @Test
    void everyOtherTwentyTickWindowIsOn() {
        assertTrue(PulseClock.everyOtherPulse(0));
        assertTrue(PulseClock.everyOtherPulse(19));
        assertFalse(PulseClock.everyOtherPulse(20));
        assertFalse(PulseClock.everyOtherPulse(39));
        assertTrue(PulseClock.everyOtherPulse(40));
        // 24,000,000 divided by 20 is 1,200,000, an even window, so it is on.
        assertTrue(PulseClock.everyOtherPulse(24_000L * 1000));
    }
}
