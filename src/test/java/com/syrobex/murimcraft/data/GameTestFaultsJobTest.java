package com.syrobex.murimcraft.data;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrobex.murimcraft.StartHarness;

import java.util.Arrays;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Starts of their own on the game test server: the game tests that failed on a fault of the mod's code or data now pass. */
class GameTestFaultsJobTest {
    /**
     * Runs the named game tests on one fresh server of its own, and fails with the whole output
     * unless every one of them reports itself passed.
     */
    static void passOnTheGameTestServer(String... tests) throws Exception {
        // Each name becomes one "test run murimcraft:<name>" command, run in the order given.
        String out = StartHarness.fresh(Map.of("fml.production", "false", "start.gametest", "true", "start.ticks", "120"),
                Arrays.stream(tests).map(t -> "test run murimcraft:" + t).toArray(String[]::new));
        for (String t : tests) {
            // Only the pass line sent to the player counts, so a test that fails or never reports
            // also fails here.
            assertTrue(out.contains("[to Player] murimcraft:" + t + " passed"), t + ": " + out);
        }
    }

    /** The shipped data: no realm ward or bigu beyond the realm's comforts, and a realm-1 starter art for Namgung. */
    @Test
    void theGameTestsThatFixTheComfortsAndTheSectStartersPass() throws Exception {
        // Both tests run in the same start and share its world.
        passOnTheGameTestServer("stats_comfort_per_realm", "acceptance_every_sect_has_a_starter");
    }

    /** A non-lethal blow is floored after the target's armour, so it leaves exactly 1 health. */
    @Test
    void aNonLethalBlastLeavesOneHealth() throws Exception {
        passOnTheGameTestServer("shaolin_exploding_fist_leaves_1hp");
    }

    /** Sprinting multiplies the host's movement speed by 1.3, which a player's self-limited sprint divides out. */
    @Test
    void aSelfLimitedSprintRunsAtItsLimit() throws Exception {
        passOnTheGameTestServer("stats_self_limit_attributes");
    }
}
