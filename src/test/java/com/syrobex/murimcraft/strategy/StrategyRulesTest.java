/*
 * Checks StrategyRules in two ways. First, lookups on the shipped rules fall back for unknown
 * names, and the default decline thresholds behave as expected. Second, the codec rejects files
 * whose fields contradict each other. The second part re-reads the fixture JSON, applies one edit
 * at a time, and expects CODEC.parse to report an error for each broken edit and none for the
 * unedited file.
 */
package com.syrobex.murimcraft.strategy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

/** Runs on the test fixture rules (src/test/resources/.../strategy_rules/default.json). */
class StrategyRulesTest {
    private static final StrategyRules R = StrategyRules.SHIPPED;

    /**
     * Reads the fixture from the test classpath as UTF-8 and parses it anew on each call, so one
     * edit cannot leak into the next check.
     */
    private static JsonObject fixture() throws IOException {
        try (InputStream in = StrategyRulesTest.class.getResourceAsStream(
                "/data/murimcraft/murimcraft/strategy_rules/default.json")) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    /**
     * Applies the edit to a fresh copy and returns true when decoding with CODEC gives an error
     * result.
     */
    private static boolean rejects(Consumer<JsonObject> edit) throws IOException {
        JsonObject json = fixture();
        edit.accept(json);
        return StrategyRules.CODEC.parse(JsonOps.INSTANCE, json).isError();
    }

    @Test
    void lookupsFallBackForUnknownNames() {
        // An unknown or null rank has merit -1. An unknown role maps to "mortal". An unknown
        // resource or settlement kind reads tier 0. An unknown employer is null. The loaded
        // decline equals Decline.DEFAULT.
        assertEquals(50, R.meritOf("elder"));
        assertEquals(-1, R.meritOf("emperor"));
        assertEquals(-1, R.meritOf(null));
        assertEquals("elder", R.roleRank("strategist"));
        assertEquals("mortal", R.roleRank("janitor"));
        assertEquals(40, R.tier("city", "food"));
        assertEquals(0, R.tier("city", "gold"));
        assertEquals(0, R.tier("metropolis", "food"));
        assertNull(R.employer("murimcraft:nobody"));
        assertEquals(StrategyRules.Decline.DEFAULT, R.decline());
    }

    @Test
    void aHoldingFailsAtOrBelowTheGranaryLineWithUnrestAboveItsLine() {
        // With granary 0, unrest 76 fails and 75 does not. A granary of 1 never fails here, even
        // at unrest 100.
        StrategyRules.Decline d = StrategyRules.Decline.DEFAULT;
        assertTrue(d.failing(0, 76));
        assertFalse(d.failing(0, 75));
        assertFalse(d.failing(1, 100));
    }

    @Test
    void crossFieldChecksRejectInconsistentFiles() throws IOException {
        // The unedited fixture must decode, so every rejection below comes from its one edit.
        assertFalse(rejects(j -> { }));
        // Setting trends npc_max to 2, or player_min to 5, is inconsistent with the rest of the
        // trends block.
        assertTrue(rejects(j -> j.getAsJsonObject("trends").addProperty("npc_max", 2)));
        assertTrue(rejects(j -> j.getAsJsonObject("trends").addProperty("player_min", 5)));
        // Replacing the decline block with these values is rejected.
        assertTrue(rejects(j -> j.add("decline", JsonParser.parseString(
                "{\"granary\": 0, \"unrest\": 75, \"warn_days\": 3, \"step_days\": 3, \"resident_radius\": 96}"))));
        // Removing a rank's pay, gating hard orders on an unknown rank, dropping qi from a tier,
        // or naming an unknown template kind each fails decoding.
        assertTrue(rejects(j -> j.getAsJsonObject("career").getAsJsonObject("pay").remove("strategist")));
        assertTrue(rejects(j -> j.getAsJsonObject("career").getAsJsonObject("rank_gate").addProperty("hard", "emperor")));
        assertTrue(rejects(j -> j.getAsJsonObject("tiers").getAsJsonObject("town").remove("qi")));
        assertTrue(rejects(j -> j.getAsJsonArray("templates").get(0).getAsJsonObject().addProperty("kind", "nap")));
        // the alliance may not obey absolutely, must name real members, and the Cult must be large
        assertTrue(rejects(j -> j.getAsJsonArray("employers").get(1).getAsJsonObject().addProperty("obey", "absolute")));
        assertTrue(rejects(j -> j.getAsJsonArray("employers").get(1).getAsJsonObject().getAsJsonArray("members")
                .add("murimcraft:ghost")));
        assertTrue(rejects(j -> j.getAsJsonArray("employers").get(0).getAsJsonObject().getAsJsonObject("place")
                .addProperty("settlements", 31)));
        assertTrue(rejects(j -> j.getAsJsonArray("employers").get(2).getAsJsonObject().getAsJsonArray("npcs").remove(0)));
    }
}
