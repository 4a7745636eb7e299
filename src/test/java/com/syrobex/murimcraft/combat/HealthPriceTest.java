/*
 * Checks the health left after paying a share of maximum health, including what zero or non-finite
 * inputs give.
 */
package com.syrobex.murimcraft.combat;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class HealthPriceTest {

    @Test
    void priceIsAShareOfMaxNeverBelowHalfAHeart() {
        assertEquals(15f, HealthPrice.after(20f, 20f, 0.25f));
        // A price of 10 would leave -7, so health stops at 1, while health already at 0.5 stays as
        // it is.
        assertEquals(1f, HealthPrice.after(3f, 20f, 0.5f));
        assertEquals(0.5f, HealthPrice.after(0.5f, 20f, 0.5f));
        assertEquals(20f, HealthPrice.after(30f, 20f, 0f));
        assertEquals(20f, HealthPrice.after(20f, 20f, Float.NaN));
        assertEquals(0f, HealthPrice.after(Float.NaN, 20f, 0.5f));
        assertEquals(7f, HealthPrice.after(7f, 0f, 0.5f));
        assertEquals(0f, HealthPrice.after(-7f, Float.POSITIVE_INFINITY, 0.5f));
    }
}
