/*
 * Runs fengshui commands as player Fs1 through the harness and checks the echoed chat: a value set
 * for wood shows up when reading chunk [0, 0], and an unknown element name is refused.
 */
package com.syrobex.murimcraft.fengshui;

import static com.syrobex.murimcraft.StartHarness.run;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class FengShuiCommandsTest {
    @Test
    void setWritesTheChunksElementThatReadShowsAndRefusesAnUnknownElement() {
        assertTrue(run("Fs1", "fengshui set wood 80").contains("[to Fs1] Set Wood to 80.0"));
        String out = run("Fs1", "fengshui");
        assertTrue(out.contains("[to Fs1] Feng Shui [0, 0]: wood 80.0, fire "), out);
        assertTrue(run("Fs1", "fengshui set ice 5").contains("[to Fs1] Unknown element: ice"));
    }
}
