package com.syrobex.murimcraft.village.network;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrobex.murimcraft.StartHarness;

import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The demonic network's caravans on the game test server: they appear beside a player, fold away, are robbed, carry
 * their cargo through a gate, drop it when killed and fill the granaries round their store.
 */
class NetherCaravanJobTest {
    @Test
    void caravansAppearNearAPlayerFoldAwayFromOneAndAreRobbed() throws Exception {
        String[] tests = {"nether_caravan_supply_visible", "nether_caravan_premium_escorts",
                "nether_caravan_looted_no_topup", "nether_caravan_looted_fold_no_refill", "nether_caravan_followed_stays",
                "nether_caravan_portal_folds_unwatched", "nether_caravan_unwatched_numbers", "nether_caravan_portal_cargo",
                "nether_caravan_no_bonus_without_robber", "nether_caravan_granary_flush",
                "nether_caravan_granary_below_anchor", "nether_caravan_premium_loot", "nether_caravan_orphan_reload"};
        // Each runs far from the start's own player and from the others' mock players, so that only its own players
        // watch its caravans.
        String[] lines = new String[tests.length];
        for (int i = 0; i < tests.length; i++) {
            // The tests sit 1000 blocks apart along x, starting at 3000.
            lines[i] = "execute positioned " + (3000 + 1000 * i) + " -60 3000 run test run murimcraft:" + tests[i];
        }
        // A fresh non-production server with game tests on, stopped after 120 ticks.
        String out = StartHarness.fresh(Map.of("fml.production", "false", "start.gametest", "true", "start.ticks", "120"), lines);
        for (String t : tests) {
            // The whole output goes with a failure so that every result can be read.
            assertTrue(out.contains("[to Player] murimcraft:" + t + " passed"), t + ": " + out);
        }
    }
}
