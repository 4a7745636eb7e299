/*
 * Parses one complete life-rules JSON with LifeRules.parse and checks the lookups built from it.
 * Then it edits single fields to show which mistakes parse refuses.
 */
package com.syrobex.murimcraft.village.city.life;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.syrobex.murimcraft.village.city.CityDistrict;

import org.junit.jupiter.api.Test;

class LifeRulesTest {

    /**
     * Every section is filled in. Only market has crowd density and only core has a post weight,
     * so other districts exercise the defaults.
     */
    private static final String JSON = """
            {"hours": {"bell": 23000, "drum": 12500, "night_market_end": 18000},
             "crowd": {"radius": 48, "spawn_min": 16, "door_min": 4, "square": 6, "fold": 64, "leave_after": 600,
                       "per_city": 40, "total": 120, "spawns_per_step": 2,
                       "density": {"market": {"day": 8, "night": 1, "night_open": 5}}},
             "patrol": {"size": 3, "night_size": 4, "legs": 6, "per_garrison": 2, "max_routes": 8, "speed": 0.6, "embody": 64},
             "posts": {"max": 6, "guards": 2, "weight": {"core": 2.5}},
             "night_market": {"vendors": 6},
             "pickpocket": {"cooldown_ticks": 200, "share": 0.1, "reach": 2.5, "chance": 0.2, "max_taels": 30,
                            "max_items": 1, "flee_ticks": 100, "glow_ticks": 200},
             "curfew": {"curfew_crime": "curfew", "trespass_crime": "trespass"},
             "lodging": {"room_taels": 5, "stays": [{"nights": 1, "taels": 5}, {"nights": 7, "taels": 30}]}}
            """;

    private static JsonObject json(String text) {
        return JsonParser.parseString(text).getAsJsonObject();
    }

    @Test
    void crowdDensityReadsDayNightAndOpenShopsAndPostsWeighUnlistedAtZero() {
        LifeRules r = LifeRules.parse(json(JSON));
        // The flags read night, then shops open: day gives 8, night with shops shut gives 1, and
        // night with shops open gives 5.
        assertEquals(8, r.crowd().density(CityDistrict.MARKET, false, true));
        assertEquals(1, r.crowd().density(CityDistrict.MARKET, true, false));
        assertEquals(5, r.crowd().density(CityDistrict.MARKET, true, true));
        // Districts missing from the tables read 0 density and 0.0 weight, and a null district
        // also weighs 0.0.
        assertEquals(0, r.crowd().density(CityDistrict.SLUM, false, false));
        assertEquals(2.5, r.posts().weight(CityDistrict.CORE));
        assertEquals(0.0, r.posts().weight(CityDistrict.SLUM));
        assertEquals(0.0, r.posts().weight(null));
        // Both lodging stays in the price list are read.
        assertEquals(2, r.stays().size());
    }

    @Test
    void unknownDistrictsAndAnEmptyPriceListAreRefused() {
        // An unknown district name under density or post weights, or an empty stays list, makes
        // parse throw IllegalStateException.
        assertThrows(IllegalStateException.class, () -> LifeRules.parse(json(JSON.replace("\"market\":", "\"bazaar\":"))));
        assertThrows(IllegalStateException.class, () -> LifeRules.parse(json(JSON.replace("\"core\": 2.5", "\"keep\": 2.5"))));
        assertThrows(IllegalStateException.class, () -> LifeRules.parse(json(JSON.replace(
                "[{\"nights\": 1, \"taels\": 5}, {\"nights\": 7, \"taels\": 30}]", "[]"))));
    }
}
