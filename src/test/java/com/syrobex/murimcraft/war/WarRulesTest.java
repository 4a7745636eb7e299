/*
 * Parses the war rule fixture through the codec and checks that point values arrive as
 * thousandths, that cross-field checks reject files whose every value is in range, and how
 * spy-network rank words resolve.
 */
package com.syrobex.murimcraft.war;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.JsonOps;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

class WarRulesTest {

    /**
     * Reads the fixture JSON from the test classpath.
     */
    private static String fixture() throws IOException {
        try (InputStream in = WarRulesTest.class.getResourceAsStream("/data/murimcraft/murimcraft/war_rules/default.json")) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Runs the JSON through WarRules.CODEC, so range and cross-field failures both surface as a
     * DataResult error.
     */
    private static DataResult<WarRules> parse(String json) {
        return WarRules.CODEC.parse(JsonOps.INSTANCE, JsonParser.parseString(json));
    }

    @Test
    void pointsAreReadAsMilliAndTheFixturePassesEveryCheck() throws IOException {
        WarRules r = parse(fixture()).getOrThrow();
        // problem returns null for the fixture, so no cross-field rule fails.
        assertNull(WarRules.problem(r));
        // Half a point is 500, the −100 score floor is −100_000 and medium reparations are 30_000.
        assertEquals(500, r.battleMinMilli());
        assertEquals(-100_000, r.scoreMinMilli());
        assertEquals(30_000, r.reparations(WarSize.MEDIUM));
        assertEquals(HierarchyCommanderGate.Ladder.ELDER, r.spyNetwork().rankFor("any"));
        assertEquals(List.of(CasusBelli.SUPREMACY, CasusBelli.EXTERMINATION), r.size(WarSize.LARGE).casusBelli());
    }

    @Test
    void crossFieldRulesRejectFilesThatFitEveryRange() throws IOException {
        // Each replacement must match the fixture text exactly, spacing included, or the file
        // stays valid and the error check fails.
        String ok = fixture();
        // asymmetric score range
        assertTrue(parse(ok.replace("\"min\": -100", "\"min\": -90")).isError());
        // forced surrender off the rail
        assertTrue(parse(ok.replace("\"forced_surrender\": 100", "\"forced_surrender\": 90")).isError());
        // battle band out of order
        assertTrue(parse(ok.replace("\"battle_max\": 10", "\"battle_max\": 50")).isError());
        // commander death outside the captain band
        assertTrue(parse(ok.replace("\"commander_death\": 6", "\"commander_death\": 11")).isError());
        // destruction without the extermination casus belli
        assertTrue(parse(ok.replace("\"destruction_allowed\": false, \"min_rank\": \"elder\"",
                "\"destruction_allowed\": true, \"min_rank\": \"elder\"")).isError());
        // a missing size
        assertTrue(parse(ok.replace("\"small\":", "\"unused\":")).isError());
        // an unknown key
        assertTrue(parse(ok.replace("\"tick_minutes\": 1", "\"tick_minutes\": 1, \"tock\": 2")).isError());
    }

    @Test
    void spyNetworkRankFallsBackToElderForUnknownWords() {
        // The default rank is grand_elder, with one sect mapped to master and one to an unknown
        // word.
        WarRules.SpyNetwork net = new WarRules.SpyNetwork("grand_elder",
                java.util.Map.of("murimcraft:demonic", "master", "murimcraft:odd", "janitor"));
        // A mapped sect gets its rank, an unmapped sect the default, and an unknown rank word
        // falls back to ELDER.
        assertEquals(HierarchyCommanderGate.Ladder.MASTER, net.rankFor("murimcraft:demonic"));
        assertEquals(HierarchyCommanderGate.Ladder.GRAND_ELDER, net.rankFor("murimcraft:other"));
        assertEquals(HierarchyCommanderGate.Ladder.ELDER, net.rankFor("murimcraft:odd"));
    }
}
