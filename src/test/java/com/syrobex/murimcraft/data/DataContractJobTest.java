/*
 * Two fresh starts outside production run named mod game tests as commands, then search the
 * captured output. The first start loads every data file and must show no load failure and no
 * data-contract line. The second also turns the game test server on. Every named test must print
 * its own passed line.
 */
package com.syrobex.murimcraft.data;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrobex.murimcraft.StartHarness;

import java.util.Map;

import org.junit.jupiter.api.Test;

/** A start of its own outside production: it loads every data file and runs the mod's game tests of its data contract. */
class DataContractJobTest {
    @Test
    void theStartLoadsEveryDataFileAndTheDataContractGameTestsPass() throws Exception {
        String[] tests = {"data_contracts_loaded", "fx_play", "aim_reach_floors", "aim_pitch_strike_shadow_fang",
                "cinematic_timeline", "renown_names_the_duellist", "shaolin_gmat_data", "domain_data",
                "weapon_tags", "milk_leaves_poisons", "feng_shui_blocks_shape_land"};
        // Each test name becomes one command of the form "test run murimcraft:<name>", kept in the
        // listed order.
        String out = StartHarness.fresh(Map.of("fml.production", "false", "start.ticks", "120"),
                java.util.Arrays.stream(tests).map(t -> "test run murimcraft:" + t).toArray(String[]::new));
        assertFalse(out.contains("[start] failed loading"), out);
        assertFalse(out.contains("Data contract:"), out);
        for (String t : tests) {
            assertTrue(out.contains("[to Player] murimcraft:" + t + " passed"), t + ": " + out);
        }
    }

    @Test
    void theGameTestsThatFixShippedValuesPassOnTheGameTestServer() throws Exception {
        String[] tests = {"village_tea_and_ale", "cult_merit_villager_and_monster_kills", "tournament_bracket_champion",
                "blood_price_gate_and_clamp", "npc_technique_qi", "encounter_spoils_after_a_fight", "faction_bandits",
                "breakthrough_fail_rescue", "war_score", "war_kill_score"};
        // Differs from the first start only by start.gametest, and here only the passed lines are
        // checked.
        String out = StartHarness.fresh(Map.of("fml.production", "false", "start.gametest", "true", "start.ticks", "120"),
                java.util.Arrays.stream(tests).map(t -> "test run murimcraft:" + t).toArray(String[]::new));
        for (String t : tests) {
            assertTrue(out.contains("[to Player] murimcraft:" + t + " passed"), t + ": " + out);
        }
    }
}
