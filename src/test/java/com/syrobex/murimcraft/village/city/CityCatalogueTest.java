/*
 * Feeds CityCatalogue.parse small JSON catalogues made from one template entry and checks the
 * id-keyed map it returns.
 */
package com.syrobex.murimcraft.village.city;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class CityCatalogueTest {

    /**
     * Builds one complete building entry around the given id. Every other field is fixed, and its
     * single resident gives only a profession.
     */
    private static String entry(String id) {
        return """
                {"id": "%s", "template": "murimcraft:city/x", "type": 1, "kind": "house", "function": "home",
                 "districts": ["middle", "noble"], "w": 9, "d": 9, "h": 7, "doors": ["south"], "storeys": 1,
                 "residents": [{"profession": "farmer"}], "tags": ["walled"]}
                """.formatted(id);
    }

    @Test
    void entriesAreFiledByTheirIdPrefixInFileOrderAndDuplicatesAreRefused() {
        Map<String, CityCatalogue.Entry> m = CityCatalogue.parse(new StringReader(
                "{\"buildings\": [" + entry("middle/yangban") + "," + entry("noble/manor") + "]}"));
        // The keys keep the order of the buildings array.
        assertEquals(List.of("middle/yangban", "noble/manor"), List.copyOf(m.keySet()));
        CityCatalogue.Entry e = m.get("middle/yangban");
        assertEquals("middle", e.district());
        assertTrue(e.has("walled"));
        // A resident listed without a role reads back as an empty role rather than null.
        assertTrue(e.residents().getFirst().role().isEmpty());
        // A repeated id is refused with IllegalStateException.
        assertThrows(IllegalStateException.class, () -> CityCatalogue.parse(new StringReader(
                "{\"buildings\": [" + entry("middle/a") + "," + entry("middle/a") + "]}")));
        // Dropping the storeys field makes parsing fail with some RuntimeException.
        assertThrows(RuntimeException.class, () -> CityCatalogue.parse(new StringReader(
                "{\"buildings\": [" + entry("middle/a").replace("\"storeys\": 1,", "") + "]}")));
    }
}
