/*
 * Parses a JSON rules object with PublicRules.parse and checks its lookups. It covers deed credit
 * with a 0 fallback, a purse per settlement kind with a fallback, and event families with a DANGER
 * fallback. It also checks that bad kind or family names and missing sections throw.
 */
package com.syrobex.murimcraft.settlement.event.pub;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.gson.JsonParser;
import com.syrobex.murimcraft.settlement.event.SettlementKind;

import org.junit.jupiter.api.Test;

class PublicRulesTest {

    /**
     * A complete rules object. The failure test builds broken variants of it by plain string
     * replacement.
     */
    private static final String JSON = """
            {"join": {"margin": 16, "presence_every": 5, "presence_points": 1},
             "credit": {"kill": 3, "rescue": 5},
             "hold": {"pulses": 4},
             "shares": {"minor_points": 10, "full_points": 100, "full_of_equal": 1.5,
                        "foremost_bonus": 20, "presence_taels": 5},
             "purse": {"CITY": 200, "TOWN": 80},
             "flare": {"fire": "fire", "plague": "Plague"}}
            """;

    @Test
    void parsedRulesCreditDeedsAndFallBackForUnlistedOnes() {
        PublicRules r = PublicRules.parse(JsonParser.parseString(JSON).getAsJsonObject());
        assertEquals(16, r.margin());
        assertEquals(4, r.holdPulses());
        assertEquals(1.5, r.fullOfEqual());
        assertEquals(5, r.credit("rescue"));
        // An unlisted deed credits 0. OUTPOST has no purse entry but still gets 30. The value
        // "Plague" resolves to Flare.Family.PLAGUE, and an unlisted event falls back to DANGER.
        assertEquals(0, r.credit("loiter"));
        assertEquals(200, r.purse(SettlementKind.CITY));
        assertEquals(30, r.purse(SettlementKind.OUTPOST));
        assertEquals(Flare.Family.PLAGUE, r.family("plague"));
        assertEquals(Flare.Family.DANGER, r.family("bandit_raid"));
    }

    @Test
    void unknownKindsOrFamiliesAndMissingSectionsFailLoudly() {
        // "HAMLET" is not a SettlementKind and "smoke" is not a family, so both throw
        // IllegalArgumentException. A file with only an empty credit section fails with some
        // RuntimeException.
        assertThrows(IllegalArgumentException.class,
                () -> PublicRules.parse(JsonParser.parseString(JSON.replace("\"TOWN\"", "\"HAMLET\"")).getAsJsonObject()));
        assertThrows(IllegalArgumentException.class,
                () -> PublicRules.parse(JsonParser.parseString(JSON.replace("\"Plague\"", "\"smoke\"")).getAsJsonObject()));
        assertThrows(RuntimeException.class,
                () -> PublicRules.parse(JsonParser.parseString("{\"credit\": {}}").getAsJsonObject()));
    }
}
