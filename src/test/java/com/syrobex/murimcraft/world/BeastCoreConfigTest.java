/*
 * Checks the default beast core drop chance by realm: realm 1 drops nothing, realm 2 gives 0.03
 * and realm 5 gives 0.06.
 */
package com.syrobex.murimcraft.world;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class BeastCoreConfigTest {

    @Test
    void beastsBelowTheFirstQualityDropNothingAndEachRealmAboveAddsChance() {
        BeastCoreConfig c = BeastCoreConfig.DEFAULT;
        assertEquals(0f, c.dropChance(1));
        assertEquals(0.03f, c.dropChance(2), 1e-6f);
        assertEquals(0.06f, c.dropChance(5), 1e-6f);
    }
}
