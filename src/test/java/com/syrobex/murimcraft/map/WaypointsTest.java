package com.syrobex.murimcraft.map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.List;

import org.junit.jupiter.api.Test;

class WaypointsTest {

    @Test
    void addingNamesCleansAndNumbersIdsThatAreNeverReused() {
        Waypoints w = Waypoints.EMPTY.add("  §cHome\u0007 ", 0, 64, 0, 0xFF123456);
        Waypoints.Waypoint home = w.list().getFirst();
        assertEquals("cHome", home.name());
        assertEquals(1, home.id());
        assertEquals(0x123456, home.colour());
        Waypoints two = w.add("", 5, 64, 5, 0).remove(1).add("x", 0, 0, 0, 0);
        assertEquals(List.of(2, 3), two.list().stream().map(Waypoints.Waypoint::id).toList());
        assertEquals("Waypoint 2", two.byId(2).orElseThrow().name());
        assertEquals(32, Waypoints.clean("a".repeat(40)).length());
        Waypoints full = Waypoints.EMPTY;
        for (int i = 0; i < Waypoints.MAX; i++) full = full.add("p", i, 0, 0, 0);
        assertSame(full, full.add("one more", 0, 0, 0, 0));
    }

    @Test
    void editsOfUnknownIdsOrToBlankNamesChangeNothing() {
        Waypoints w = Waypoints.EMPTY.add("camp", 0, 0, 0, 0);
        assertSame(w, w.rename(1, " \u0001 "));
        assertSame(w, w.rename(9, "x"));
        assertSame(w, w.remove(9));
        assertEquals("fort", w.rename(1, "fort").byId(1).orElseThrow().name());
        assertEquals(0, w.activate(1, false).activeCount());
        assertEquals(0xABCDEF, w.recolour(1, 0x7FABCDEF).byId(1).orElseThrow().colour());
    }

    @Test
    void olderSavesWithoutColourOrActiveStillLoad() {
        Waypoints w = Waypoints.CODEC.parse(com.mojang.serialization.JsonOps.INSTANCE, com.google.gson.JsonParser.parseString(
                "{\"list\": [{\"id\": 4, \"name\": \"camp\", \"x\": 1, \"y\": 2, \"z\": 3}]}")).getOrThrow();
        Waypoints.Waypoint camp = w.list().getFirst();
        assertEquals(Waypoints.PALETTE[0], camp.colour());
        assertEquals(true, camp.active());
        assertEquals(1, w.next());
    }

    @Test
    void compassListsActiveWaypointsNearestFirst() {
        Waypoints w = Waypoints.EMPTY.add("far", 100, 0, 0, 0).add("near", 10, 0, 0, 0)
                .add("off", 1, 0, 0, 0).activate(3, false).add("mid", 50, 0, 0, 0);
        assertEquals(List.of("near", "mid"), w.compass(0, 0, 2).stream().map(Waypoints.Waypoint::name).toList());
        assertEquals(3, w.compass(0, 0, 99).size());
        assertEquals(0, w.compass(0, 0, -1).size());
    }
}
