/*
 * Checks that WarState round-trips through its codec as JSON, and that a JSON object lacking the
 * fronts and enlisted fields still parses with no fronts and the same wars. It also checks the
 * front list: one front per cell with a later put replacing an earlier one, removal of the fronts
 * built with true as idle, the sorted pair key, and counts of enlisted players per faction.
 */
package com.syrobex.murimcraft.war;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.mojang.serialization.JsonOps;

import java.util.List;
import java.util.Optional;

import net.minecraft.resources.Identifier;

import org.junit.jupiter.api.Test;

/** Runs on the test fixture rules (src/test/resources/.../war_rules/default.json). */
class WarStateTest {
    private static final Identifier A = Identifier.fromNamespaceAndPath("murimcraft", "a");
    private static final Identifier B = Identifier.fromNamespaceAndPath("murimcraft", "b");
    private static final Identifier C = Identifier.fromNamespaceAndPath("murimcraft", "c");

    @Test
    void aSavedStateLoadsBackWholeAndOldSavesWithoutFrontsStillLoad() {
        WarState s = WarSamples.phase1(WarRules.SHIPPED).putFront(new WarState.Front(3, -4, A, true, "gate"))
                .withEnlisted("steve", A).withPower(B, 42.5);
        // Equality after encode then parse means the added front, the enlisted player and the
        // power value all survive the trip.
        JsonElement json = WarState.CODEC.encodeStart(JsonOps.INSTANCE, s).getOrThrow();
        assertEquals(s, WarState.CODEC.parse(JsonOps.INSTANCE, json).getOrThrow());
        // Deleting these keys gives a save without them; parsing must fall back to empty values
        // instead of failing.
        json.getAsJsonObject().remove("fronts");
        json.getAsJsonObject().remove("enlisted");
        WarState old = WarState.CODEC.parse(JsonOps.INSTANCE, json).getOrThrow();
        assertEquals(List.of(), old.fronts());
        assertEquals(s.wars(), old.wars());
    }

    @Test
    void frontsAreOnePerCellAndIdleOnesAreDropped() {
        WarState s = WarMath.declare(WarState.EMPTY, A, B, WarSize.SMALL, CasusBelli.MISSION, Optional.of("elder"), false,
                WarRules.SHIPPED).state();
        // The second put lands on the same cell (1, 1) and replaces A's front, so with C's front
        // there are two, and B's comes first.
        s = s.putFront(new WarState.Front(1, 1, A, true, "x")).putFront(new WarState.Front(1, 1, B, false, "y"))
                .putFront(new WarState.Front(2, 2, C, true, "z"));
        assertEquals(2, s.fronts().size());
        assertEquals(B, s.fronts().getFirst().owner());
        // Both fronts built with true are dropped; a second call with nothing left to drop returns
        // the same instance.
        WarState kept = s.withoutIdleFronts();
        assertEquals(List.of(new WarState.Front(1, 1, B, false, "y")), kept.fronts());
        assertSame(kept, kept.withoutIdleFronts());
        // The pair key sorts its ids, so B then A still gives "a|b".
        assertEquals("murimcraft:a|murimcraft:b", WarState.pair(B, A));
        assertTrue(s.activeBetween(B, A).isPresent());
        assertEquals(1, s.withEnlisted("p", A).withEnlisted("q", B).enlistedCount(A));
    }
}
