/*
 * Parses cart type JSON through CartType.CODEC and expects one valid hand cart to load. Each
 * single out-of-range change, or an unknown extra field, should yield an error. It also pins the
 * built-in merchant wagon's height and speeds.
 */
package com.syrobex.murimcraft.entity.cart;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.JsonOps;

import org.junit.jupiter.api.Test;

class CartTypeTest {

    /**
     * A valid hand cart; each failing case replaces one field's text, so the replaced strings must
     * match it exactly.
     */
    private static final String OK = """
            {"slots": 27, "width": 1.0, "length": 2.0, "min_pullers": 0, "max_pullers": 1,
             "seats": 0, "beds": 2, "speed": 0.6, "team_speed": 0.6, "health": 20,
             "model": "murimcraft:hand_cart", "pullers": "murimcraft:cart_hauler"}
            """;

    private static DataResult<CartType> parse(String json) {
        return CartType.CODEC.parse(JsonOps.INSTANCE, JsonParser.parseString(json));
    }

    @Test
    void dataOutsideTheAllowedRangesFailsToLoad() {
        CartType hand = parse(OK).getOrThrow();
        assertEquals(27, hand.slots());
        // The JSON gives no height, yet 1.4 comes back.
        assertEquals(1.4f, hand.height(), 1e-6f);
        assertTrue(parse(OK.replace("\"slots\": 27", "\"slots\": 0")).isError());
        assertTrue(parse(OK.replace("\"width\": 1.0", "\"width\": 0.4")).isError());
        assertTrue(parse(OK.replace("\"max_pullers\": 1", "\"max_pullers\": 5")).isError());
        assertTrue(parse(OK.replace("\"beds\": 2", "\"beds\": 3")).isError());
        assertTrue(parse(OK.replace("\"speed\": 0.6", "\"speed\": 0")).isError());
        assertTrue(parse(OK.replace("\"health\": 20", "\"health\": 1001")).isError());
        // An unknown extra field is rejected even though every other value is in range.
        assertTrue(parse(OK.replace("\"health\": 20", "\"health\": 20, \"wheels\": 4")).isError());
    }

    @Test
    void theMerchantWagonIsTallAndATeamPullsAtTeamPace() {
        assertEquals(2.1f, CartType.MERCHANT.height(), 1e-6f);
        // One puller gives 0.85 times 0.75, and a team of two gives the full team pace.
        assertEquals(0.85f * 0.75f, CartType.MERCHANT.travelSpeed(1, 1f), 1e-6f);
        assertEquals(1.0f * 0.75f, CartType.MERCHANT.travelSpeed(2, 1f), 1e-6f);
    }
}
