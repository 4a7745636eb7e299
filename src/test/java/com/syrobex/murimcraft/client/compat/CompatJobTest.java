/*
 * Checks what the JEI and JourneyMap plug-ins do once a player signs in. For JEI it captures the
 * log of a login and requires each recipe category with its stations, then every forge pattern,
 * forge book and pill formula read from the registry data. For JourneyMap it adds a waypoint on
 * the client and runs ticks until the map's overlays hold a marker with the waypoint's title.
 */
package com.syrobex.murimcraft.client.compat;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrobex.murimcraft.StartHarness;
import com.syrobex.murimcraft.alchemy.AlchemyRecipes;
import com.syrobex.murimcraft.client.map.WaypointsClient;
import com.syrobex.murimcraft.forge.PatternKnowledge;
import com.syrobex.murimcraft.forge.Smithing;

import journeymap.client.api.ClientAPI;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** The JEI and JourneyMap plug-ins, loaded by the stand-in hosts at client start. */
class CompatJobTest {
    @Test
    void atLogInTheJeiPluginRegistersItsTwoCategoriesWithTheirStationsAndTheirRecipesFromTheData() {
        // A one-element array lets the lambda below hand the created player out, since a lambda
        // can only capture effectively final locals.
        ServerPlayer[] p = new ServerPlayer[1];
        // The plug-ins register during login, so the whole login runs inside seen to capture their
        // output.
        String seen = StartHarness.seen(() -> p[0] = StartHarness.player("jei_reader"));
        // Each category is logged with its id, its translation key and its stations in a fixed
        // order, so the whole line is matched at once.
        assertTrue(seen.contains("[jei] murimcraft:pill_refining (murimcraft.jei.pill_refining): catalysts "
                + "[murimcraft:clay_pill_furnace, murimcraft:bronze_pill_furnace, murimcraft:purple_gold_pill_furnace]"), seen);
        assertTrue(seen.contains("[jei] murimcraft:blacksmithing (murimcraft.jei.smithing): catalysts "
                + "[murimcraft:smithing_hearth, murimcraft:murim_anvil, murimcraft:quench_trough]"), seen);
        // The blacksmithing pages: a shape for each forge pattern of the data, a page for each forge book.
        Smithing.patterns(p[0].registryAccess()).listElements().forEach(h -> assertTrue(seen.contains(
                "murimcraft:shape/" + h.key().identifier().getPath()), h.key() + " listed in " + seen));
        // Each book read from the data must appear under the book/ prefix, one page per book.
        for (var book : PatternKnowledge.books(p[0].registryAccess())) {
            assertTrue(seen.contains("murimcraft:book/" + book.getKey().getPath()), book.getKey() + " listed in " + seen);
        }
        for (AlchemyRecipes.Known known : AlchemyRecipes.all(p[0].registryAccess())) {
            // Formulas whose pill is no item are left out.
            assertTrue(!BuiltInRegistries.ITEM.containsKey(known.recipe().result()) || seen.contains(known.id().toString()), known.id() + " listed in " + seen);
        }
    }

    @Test
    void theJourneyMapPluginShowsANewWaypointAsAMarkerOnItsClientTick() {
        StartHarness.player("jm_walker");
        // A white waypoint named Ford at 40, 64, -12. Only its title is checked on the map.
        WaypointsClient.add("Ford", 40, 64, -12, 0xFFFFFF);
        // Each run with an empty command advances the harness, giving the plug-in client ticks in
        // which to turn the waypoint into a marker.
        for (int i = 0; i < 20; i++) {
            StartHarness.run("jm_walker", "");
        }
        assertTrue(ClientAPI.INSTANCE.overlays().stream().anyMatch(o -> "Ford".equals(o.getTitle())),
                ClientAPI.INSTANCE.overlays().toString());
    }
}
