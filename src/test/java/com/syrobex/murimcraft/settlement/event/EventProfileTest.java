/*
 * Parses EventProfile JSON through its codec with Gson and JsonOps. It checks the defaults of an
 * empty object, the named numbers, the per-outcome deltas and the per-kind weights. A last test
 * builds a SettlementEventType directly to check that a blank faction reads as absent and that the
 * trigger helper matches its full constructor.
 */
package com.syrobex.murimcraft.settlement.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.Identifier;

import org.junit.jupiter.api.Test;

class EventProfileTest {

    private static EventProfile parse(String json) {
        // getOrThrow turns a codec error into an exception, so a malformed profile fails the test
        // at once.
        return EventProfile.CODEC.parse(JsonOps.INSTANCE, JsonParser.parseString(json)).getOrThrow();
    }

    @Test
    void anEmptyFileTakesTheDefaultsAndEveryLookupFallsBack() {
        EventProfile p = parse("{}");
        assertEquals(96, p.nearBlocks());
        assertEquals(1, p.intervalMultiplier());
        // A missing named number returns the default the caller passes, here 7.
        assertEquals(7, p.number("waves", 7));
        assertEquals(0, p.delta(EventOutcome.DEFEAT, "morale"));
        assertEquals(0, p.weight(SettlementKind.TOWN));
    }

    @Test
    void namedNumbersDeltasByOutcomeAndNonNegativeWeightsAreRead() {
        // Deltas are keyed by lower-case outcome names, and CITY's negative weight is read back as
        // 0.
        EventProfile p = parse("""
                {"nearBlocks": 64, "weights": {"TOWN": 3, "CITY": -2},
                 "numbers": {"waves": 4}, "deltas": {"defeat": {"morale": -20}, "victory": {"morale": 5}}}
                """);
        assertEquals(64, p.nearBlocks());
        assertEquals(4, p.number("waves", 7));
        assertEquals(-20, p.delta(EventOutcome.DEFEAT, "morale"));
        assertEquals(5, p.delta(EventOutcome.VICTORY, "morale"));
        // An outcome with no entry in deltas gives 0.
        assertEquals(0, p.delta(EventOutcome.ABORTED, "morale"));
        assertEquals(3, p.weight(SettlementKind.TOWN));
        assertEquals(0, p.weight(SettlementKind.CITY));
    }

    @Test
    void aBlankFactionCountsAsNone() {
        // The attacker faction is a single space, while the defender faction is a real id.
        SettlementEventType t = new SettlementEventType(Identifier.fromNamespaceAndPath("murimcraft", "raid"),
                ObjectiveKind.values()[0], List.of(), Set.of(), Optional.of(" "), Optional.of("murimcraft:demonic"),
                EventTrigger.always(64));
        assertTrue(t.attackerFaction().isEmpty());
        assertEquals(Optional.of("murimcraft:demonic"), t.defenderFaction());
        // EventTrigger.always(64) equals a trigger built from 64, false, 1 and 1.
        assertEquals(new EventTrigger(64, false, 1, 1), t.trigger());
    }
}
