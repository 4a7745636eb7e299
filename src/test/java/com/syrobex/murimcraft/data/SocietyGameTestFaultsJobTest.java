package com.syrobex.murimcraft.data;

import static com.syrobex.murimcraft.data.GameTestFaultsJobTest.passOnTheGameTestServer;

import org.junit.jupiter.api.Test;

/** Starts of their own on the game test server: the society, event and domain game tests that failed on a fault now pass. */
class SocietyGameTestFaultsJobTest {
    /** A domain spares a player it killed until he has left it, and puts its blocks back only after it lingered. */
    @Test
    void aDomainKeepsItsZoneBlockAndItsBlocksUntilItsTime() throws Exception {
        // Both domain tests run in one start, so they share one world and its domain state.
        passOnTheGameTestServer("domain_zone_block_lifts_on_exit", "domain_tier2_restores");
    }

    /** The spirit wolves' ambush is aggressive: the pack hunts a survival player. */
    @Test
    void theSpiritWolvesHuntTheirQuarry() throws Exception {
        // The wolves are spawned by the game test itself and must attack a player in survival.
        passOnTheGameTestServer("encounter_spirit_wolves_hunt_a_survivor");
    }

    /** A villager saved and loaded keeps its inventory (its stock and its bread) and its home. */
    @Test
    void aReloadedVillagerKeepsItsStockAndItsHome() throws Exception {
        // The villager is saved and loaded inside the game test, then checked for its stock, its
        // bread and its home.
        passOnTheGameTestServer("village_meal_conservation_reload");
    }
}
