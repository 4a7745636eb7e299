/*
 * Checks decree arithmetic: which days a decree is in force, money scaling, loyalty clamping,
 * player and steward prices, and the steward's pick among troubles.
 */
package com.syrobex.murimcraft.realm.decree;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import org.junit.jupiter.api.Test;

class DecreeMathTest {

    @Test
    void decreeStandsFromDayAfterIssueThroughEndDay() {
        // Issued on day 10 for 3 days, a decree ends on day 13; a length of 0 still gives day 11.
        assertEquals(13, DecreeMath.endsAfter(10, 3));
        assertEquals(11, DecreeMath.endsAfter(10, 0));
        // It is not in force on its issue day, is in force on its end day and is gone the day
        // after.
        assertFalse(DecreeMath.inForce(10, 13, 10));
        assertTrue(DecreeMath.inForce(10, 13, 13));
        assertFalse(DecreeMath.inForce(10, 13, 14));
        assertEquals(2, DecreeMath.daysLeft(13, 11));
        // daysLeft floors at 0 once the end day is past.
        assertEquals(0, DecreeMath.daysLeft(13, 15));
        assertTrue(DecreeMath.lapses(13, 13));
        assertFalse(DecreeMath.lapses(13, 12));
    }

    @Test
    void moneyScalingLoyaltyClampAndStewardPrice() {
        assertEquals(3750, DecreeMath.scale(2500, 1.5));
        // Scaling by 1.0 keeps Long.MAX_VALUE rather than overflowing.
        assertEquals(Long.MAX_VALUE, DecreeMath.scale(Long.MAX_VALUE, 1.0));
        // Loyalty stays between 0 and 100 even with an extreme change.
        assertEquals(100, DecreeMath.loyalty(90, Integer.MAX_VALUE));
        assertEquals(0, DecreeMath.loyalty(10, -50));
        DecreeRules.Decree d = new DecreeRules.Decree("x", "X", 3, 100, 5, false, null);
        assertEquals(100_000, DecreeMath.playerTaelsMilli(d));
        // The player price is the 100-tael field in thousandths; the steward's price with 10 is
        // 150 taels here.
        assertEquals(150_000, DecreeMath.stewardTaelsMilli(d, 10));
    }

    @Test
    void stewardPicksWorstAffordableTroubleHungerThenWarThenUnrest() {
        DecreeRules.Ai ai = new DecreeRules.Ai("granary", "levy", "festival", 3, 50, 10);
        Map<String, Long> prices = Map.of("granary", 5_000L, "levy", 1_000L, "festival", 1_000L);
        DecreeMath.Realm all = new DecreeMath.Realm(5999, 2000, true, 10, 20_000);
        // With every trouble present and all prices affordable, hunger comes first and granary is
        // picked.
        assertEquals("granary", DecreeMath.stewardChoice(ai, all, prices::get));
        // Raising the first field from 5999 to 6000 ends the hunger case, so levy is picked for
        // war.
        assertEquals("levy", DecreeMath.stewardChoice(ai, new DecreeMath.Realm(6000, 2000, true, 10, 20_000), prices::get));
        assertEquals("festival", DecreeMath.stewardChoice(ai, new DecreeMath.Realm(0, 0, false, 49.9, 20_000), prices::get));
        // Lowering the last field to 14_999 rules out granary, and it falls to levy.
        assertEquals("levy", DecreeMath.stewardChoice(ai, new DecreeMath.Realm(5999, 2000, true, 10, 14_999), prices::get));
        // A negative price rules out granary the same way.
        assertEquals("levy", DecreeMath.stewardChoice(ai, all, id -> id.equals("granary") ? -1 : 1_000));
        // Loyalty 50 with no hunger and no war gives no pick, the empty string.
        assertEquals("", DecreeMath.stewardChoice(ai, new DecreeMath.Realm(0, 0, false, 50, 20_000), prices::get));
    }
}
