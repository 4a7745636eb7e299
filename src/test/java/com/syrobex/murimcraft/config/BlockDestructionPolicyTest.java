/*
 * Checks that BlockDestructionPolicy.allowed returns true only when both of its flags are true.
 * The test name reads the two flags as the game rule and the config.
 */
package com.syrobex.murimcraft.config;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class BlockDestructionPolicyTest {

    @Test
    void bothGameRuleAndConfigMustAllow() {
        assertTrue(BlockDestructionPolicy.allowed(true, true));
        assertFalse(BlockDestructionPolicy.allowed(true, false));
        assertFalse(BlockDestructionPolicy.allowed(false, true));
    }
}
