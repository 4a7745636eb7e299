/*
 * Checks the courier state codec through JSON. A save without the service fields still loads, with
 * servicing off and no pickup. An endpoint outside 0 and 1, or a negative manifest count, gives an
 * error result. atWaypoint followed by atStop moves the courier, marks it servicing and keeps the
 * manifest.
 */
package com.syrobex.murimcraft.village.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.JsonOps;

import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.Test;

class CourierStateTest {

    /**
     * Parsing returns a DataResult, so the failing cases are checked with isError instead of a
     * caught exception.
     */
    private static DataResult<CourierState> parse(String json) {
        return CourierState.CODEC.parse(JsonOps.INSTANCE, JsonParser.parseString(json));
    }

    @Test
    void savesWithoutServiceFieldsLoadAndEndpointsAreZeroOrOne() {
        String old = """
                {"mount": "donkey", "endpoint": 1, "waypoint": 3, "delivering": true,
                 "manifest": {"minecraft:bread": 12}, "retry_at": 400}
                """;
        CourierState s = parse(old).getOrThrow();
        assertFalse(s.servicing());
        assertEquals(Optional.empty(), s.pickup());
        assertEquals(Map.of("minecraft:bread", 12), s.manifest());
        // Each variant changes one field of the same valid text, so the error comes only from that
        // field: an endpoint of 2, or a bread count of -1.
        assertTrue(parse(old.replace("\"endpoint\": 1", "\"endpoint\": 2")).isError());
        assertTrue(parse(old.replace("12}", "-1}")).isError());
        CourierState stopped = s.atWaypoint(5).atStop();
        assertEquals(5, stopped.waypoint());
        assertTrue(stopped.servicing());
        // The manifest survives both copies unchanged.
        assertEquals(s.manifest(), stopped.manifest());
    }
}
