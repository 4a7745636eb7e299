/*
 * Pins CartController's key mapping: forward gives 1, back gives -1 and both together give 0.
 * Shift halves forward to 0.5 and gives 0 with no key held, and horsePitch maps 60 to 30.
 */
package com.syrobex.murimcraft.entity.cart;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class CartControllerTest {

    @Test
    void forwardAndBackCancelAndShiftHalvesTheSpeed() {
        assertEquals(1f, CartController.forward(true, false, false));
        assertEquals(-1f, CartController.forward(false, true, false));
        assertEquals(0f, CartController.forward(true, true, false));
        assertEquals(0.5f, CartController.forward(true, false, true));
        assertEquals(0f, CartController.forward(false, false, true));
        assertEquals(30f, CartController.horsePitch(60f));
    }
}
