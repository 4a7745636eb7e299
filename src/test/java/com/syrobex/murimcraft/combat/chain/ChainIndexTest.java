/*
 * Checks the step counter of a combo chain: which step each press lands on, when it wraps or
 * restarts, and how synced state is taken over.
 */
package com.syrobex.murimcraft.combat.chain;

import static org.junit.jupiter.api.Assertions.assertEquals;

import net.minecraft.resources.Identifier;
import org.junit.jupiter.api.Test;

class ChainIndexTest {
    private static final Identifier SWORD = Identifier.fromNamespaceAndPath("murimcraft", "sword");
    private static final Identifier FIST = Identifier.fromNamespaceAndPath("murimcraft", "fist");

    @Test
    void chainAdvancesWrapsAndRestartsOnNewKeyOrAfterResetWindow() {
        // 1.5 × 8 = 12 ticks, and a product of 0 is raised to 1.
        assertEquals(12, ChainIndex.resetTicks(1.5f, 8f));
        assertEquals(1, ChainIndex.resetTicks(0f, 8f));
        ChainIndex c = new ChainIndex();
        assertEquals(0, c.press(0, SWORD, 3, 10));
        assertEquals(1, c.press(10, SWORD, 3, 10));
        assertEquals(2, c.press(20, SWORD, 3, 10));
        assertEquals(0, c.press(30, SWORD, 3, 10));
        // Presses 10 ticks apart advance, but 11 ticks exceed the window of 10, so the chain
        // restarts at step 0.
        assertEquals(0, c.press(41, SWORD, 3, 10));
        assertEquals(0, c.press(42, FIST, 3, 10));
        assertEquals(0, c.press(43, FIST, 0, 10));
        c.reset();
        assertEquals(0, c.press(44, FIST, 3, 10));
    }

    @Test
    void syncTakesOverAStepWrappedIntoTheChain() {
        ChainIndex c = new ChainIndex();
        c.sync(-1, 3, 100, SWORD);
        assertEquals(0, c.press(105, SWORD, 3, 10));
        c.sync(4, 3, 100, SWORD);
        // Step 4 wraps to 1 in a chain of 3, so the next press lands on step 2.
        assertEquals(2, c.press(105, SWORD, 3, 10));
    }
}
