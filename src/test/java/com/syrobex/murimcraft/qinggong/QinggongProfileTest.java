/*
 * Tests the default qinggong tuning. Per-realm tables are read with the realm clamped into range.
 * Qi cost and speed vary by flight mode, throttle and a top-speed argument, and flight top and
 * speed depend on the realm. Two fighters are ordered by realm, then by inner qi with a margin.
 */
package com.syrobex.murimcraft.qinggong;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class QinggongProfileTest {
    private static final QinggongProfile P = QinggongProfile.DEFAULT;

    @Test
    void perRealmTablesClampAndWallRunLengthensFromRealmFive() {
        // Realms past either end clamp: 42 gives 3 air steps and -1 gives 0.
        assertEquals(3, P.airSteps(42));
        assertEquals(0, P.airSteps(-1));
        assertEquals(1.5f, P.wallSeconds(4));
        assertEquals(2.5f, P.wallSeconds(5));
    }

    @Test
    void modeCostsAndSpeedsWithThrottleAndTopCap() {
        assertEquals(10f, P.cruiseCost(0.5f), 1e-6);
        // CRUISE at throttle 2 costs 12 per second, above the 10 at half throttle. DESCENT is
        // free, and HOVER still costs 4 at zero throttle.
        assertEquals(12f, P.costPerSecond(FlightMode.CRUISE, 2f), 1e-6);
        assertEquals(0f, P.costPerSecond(FlightMode.DESCENT, 1f));
        assertEquals(4f, P.costPerSecond(FlightMode.HOVER, 0f));
        assertEquals(13.2f, P.speedBlocksPerSecond(FlightMode.TREAD, 0f, 100f), 1e-5);
        assertEquals(6f, P.speedBlocksPerSecond(FlightMode.WALL, 0f, 100f));
        assertEquals(1f, P.speedBlocksPerSecond(FlightMode.BURST, 0f, 0f));
        // CRUISE at half throttle moves 11. CRUSH reports a speed of 0 even at full throttle.
        assertEquals(11f, P.speedBlocksPerSecond(FlightMode.CRUISE, 0.5f, 100f), 1e-6);
        assertEquals(0f, P.speedBlocksPerSecond(FlightMode.CRUSH, 1f, 100f));
    }

    @Test
    void flightTopAndSpeedScaleFromRealmNine() {
        // With a cap of 100, realm 9 gives a top of 50 and realm 8 gives 40. A cap of 30 holds
        // realm 9 to 30.
        assertEquals(50f, P.flyTop(9, 100f), 1e-6);
        assertEquals(40f, P.flyTop(8, 100f), 1e-6);
        assertEquals(30f, P.flyTop(9, 30f), 1e-6);
        assertEquals(38.75f, P.flySpeed(9, 0.5f, true, 100f), 1e-5);
        assertEquals(11f, P.flySpeed(8, 0f, false, 100f), 1e-6);
        // A negative input gives no acceleration.
        assertEquals(0f, QinggongProfile.flyingAccel(-5f));
        assertEquals(20, P.liftTicks());
        assertEquals(11f, P.crushFallBlocks());
        assertEquals(32f, P.sonicBlocksPerSecond(40f), 1e-5);
    }

    @Test
    void strongerByRealmThenByInnerWithAMargin() {
        // A higher realm wins whatever the inner qi. At equal realms the inner qi must lead by
        // more than a small margin: 0.01 is enough and 0.0005 is not.
        assertTrue(QinggongProfile.stronger(5, 0f, 4, 999f));
        assertFalse(QinggongProfile.stronger(4, 999f, 5, 0f));
        assertTrue(QinggongProfile.stronger(5, 10.01f, 5, 10f));
        assertFalse(QinggongProfile.stronger(5, 10.0005f, 5, 10f));
    }
}
