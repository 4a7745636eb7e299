/*
 * Pins out: at 0 it equals HYSTERESIS, and at the embody radius R_IN it is 80.
 */
package com.syrobex.murimcraft.offscreen;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class OffscreenTest {

    @Test
    void theFoldRadiusLiesHysteresisBeyondTheEmbodyRadius() {
        assertEquals(80, Offscreen.out(Offscreen.R_IN));
        assertEquals(Offscreen.HYSTERESIS, Offscreen.out(0));
    }
}
