/*
 * Checks that reading two style documents into one pack merges them. Pools such as gates and inn
 * templates grow by appending. Single entries such as the lane kind, the ward form and each plaque
 * colour take the later document's value, and entries neither document sets keep their defaults.
 * Both reads mutate the same pack, so the second read works on what the first left.
 */
package com.syrobex.murimcraft.village.city.names;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.StringReader;
import java.util.List;

import org.junit.jupiter.api.Test;

class CityNamePackTest {

    /**
     * Text goes through parse and then into the pack's own read, so the helper changes the pack it
     * is given in place.
     */
    private static void read(CityNamePack p, String json) {
        p.read(CityNamePack.parse(new StringReader(json)));
    }

    @Test
    void aStyleFileAppendsToPoolsAndOverridesKeyedEntriesAndColours() {
        CityNamePack p = new CityNamePack();
        read(p, """
                {"kinds": {"lane": ["Lane", "Hutong"]}, "gates": [["East Gate", "Dong Men"]],
                 "buildings": {"inn": [{"en": "{x} Inn", "x": ["Cloud"]}]},
                 "plaque": {"board": "FF16110F"}}
                """);
        read(p, """
                {"kinds": {"lane": ["Alley"]}, "gates": [["West Gate", "Xi Men"]],
                 "buildings": {"inn": [{"en": "House of {x}", "py": "{x} Guan"}]},
                 "ward_form": {"en": "{x} Ward"}, "plaque": {"text": "FFFFFFFF"}}
                """);
        // The second document's one-element lane entry replaces the first pair, and its missing
        // second half reads as an empty string; "avenue", set by neither document, falls back to
        // Street and Jie.
        assertEquals(new CityNamePack.Part("Alley", ""), p.kind("lane"));
        assertEquals(new CityNamePack.Part("Street", "Jie"), p.kind("avenue"));
        assertEquals(List.of(new CityNamePack.Part("East Gate", "Dong Men"), new CityNamePack.Part("West Gate", "Xi Men")), p.gates);
        // The inn pool holds both templates in read order; the first keeps its x list, and its py,
        // never given, reads as empty.
        assertEquals(2, p.buildings.get("inn").size());
        assertEquals(List.of("Cloud"), p.buildings.get("inn").getFirst().x());
        assertEquals("", p.buildings.get("inn").getFirst().py());
        assertEquals(new CityNamePack.Form("{x} Ward", "", List.of()), p.wardForm);
        // board keeps the first document's value because the second sets only text, and trim, set
        // by neither, keeps its default.
        assertEquals(0xFF16110F, p.board);
        assertEquals(0xFFFFFFFF, p.text);
        assertEquals(0xFF7A1A16, p.trim);
        // prefixed joins each half with its counterpart from the prefix, separated by a space.
        assertEquals(new CityNamePack.Part("Old East Gate", "Lao Dong Men"),
                p.gates.getFirst().prefixed(new CityNamePack.Part("Old", "Lao")));
    }
}
