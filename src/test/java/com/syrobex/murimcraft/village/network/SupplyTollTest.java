/*
 * Checks the Change triples SupplyToll produces for a delivery and for a robbery.
 */
package com.syrobex.murimcraft.village.network;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.syrobex.murimcraft.settlement.event.SettlementLedger;

import java.util.Map;

import org.junit.jupiter.api.Test;

class SupplyTollTest {

    @Test
    void deliveriesAddTheirGoodsAsFoodAndRobberiesCostMoraleAndOnlyAStarvingSitePeople() {
        // The positive counts 10 and 5 add up to 15 in the third field, and the negative entry is
        // not subtracted.
        assertEquals(new SupplyToll.Change(0, 0, 15), SupplyToll.delivered(Map.of("bread", 10, "wheat", 5, "junk", -4)));
        assertEquals(new SupplyToll.Change(0, -10, 0), SupplyToll.robbed(new SettlementLedger.Stats(8, 70, 24), 10, 1));
        // The first field drops by 1 only when the third stat is 0, and the second field takes
        // minus the loss of 10 in both cases. Negative arguments give no change at all.
        assertEquals(new SupplyToll.Change(-1, -10, 0), SupplyToll.robbed(new SettlementLedger.Stats(8, 70, 0), 10, 1));
        assertEquals(new SupplyToll.Change(0, 0, 0), SupplyToll.robbed(new SettlementLedger.Stats(8, 70, -5), -3, -2));
    }
}
