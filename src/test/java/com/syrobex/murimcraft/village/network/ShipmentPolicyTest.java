/*
 * Pins ShipmentPolicy.quantity, which turns six stock and capacity figures into the amount to
 * ship, over ordinary, zero, negative and maximal inputs.
 */
package com.syrobex.murimcraft.village.network;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ShipmentPolicyTest {

    @Test
    void shipsTheSmallestOfSurplusShortageAndCapacityNeverNegative() {
        // With 5 in the third argument the result is 15, below both the 50 on hand and the cap of
        // 64. The cap of 64 limits the 500 case, and a first argument under the second ships
        // nothing.
        assertEquals(15, ShipmentPolicy.quantity(50, 10, 5, 30, 10, 64));
        assertEquals(40, ShipmentPolicy.quantity(50, 10, 0, 100, 0, 64));
        assertEquals(64, ShipmentPolicy.quantity(500, 0, 0, 500, 0, 64));
        assertEquals(0, ShipmentPolicy.quantity(5, 10, 0, 30, 0, 64));
        // A third argument of 20 leaves nothing to ship here.
        assertEquals(0, ShipmentPolicy.quantity(50, 0, 20, 30, 10, 64));
        // negative reserve/target/promise/capacity count as zero
        assertEquals(30, ShipmentPolicy.quantity(50, -5, -5, 30, -5, 64));
        assertEquals(0, ShipmentPolicy.quantity(50, 0, 0, 30, 0, -1));
        // All-maximal inputs return Integer.MAX_VALUE, so no intermediate sum wraps negative.
        assertEquals(Integer.MAX_VALUE,
                ShipmentPolicy.quantity(Integer.MAX_VALUE, 0, 0, Integer.MAX_VALUE, 0, Integer.MAX_VALUE));
    }
}
