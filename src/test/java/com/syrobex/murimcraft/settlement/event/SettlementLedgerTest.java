/*
 * Checks SettlementLedger and SettlementStanding, which keep figures per settlement site. An
 * untouched site reads its kind's baseline, and apply adds deltas, clamps the result and stores
 * it. SettlementSite's fallbacks for radius and name are checked too, along with its key format.
 */
package com.syrobex.murimcraft.settlement.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;

import org.junit.jupiter.api.Test;

class SettlementLedgerTest {

    private static SettlementSite site(SettlementKind kind, int x) {
        return new SettlementSite(Identifier.fromNamespaceAndPath("minecraft", "overworld"),
                new BlockPos(x, 64, 0), kind, kind.radius, "");
    }

    @Test
    void untouchedSitesReadTheirKindsBaselineAndApplyClampsAndStores() {
        SettlementLedger ledger = new SettlementLedger();
        SettlementSite town = site(SettlementKind.TOWN, 0);
        // A town starts at 60, 80 and 180; an outpost at 8, 70 and 24.
        assertEquals(new SettlementLedger.Stats(60, 80, 180), ledger.peek(town));
        assertEquals(new SettlementLedger.Stats(8, 70, 24), ledger.peek(site(SettlementKind.OUTPOST, 5)));
        // 60 - 10 = 50; 80 + 30 = 110, clamped to 100; 180 - 200 = -20, clamped to 0.
        assertEquals(new SettlementLedger.Stats(50, 100, 0), ledger.apply(town, -10, 30, -200));
        assertEquals(new SettlementLedger.Stats(50, 100, 0), ledger.peek(town));
        assertTrue(ledger.isDirty());
        // From there, 50 - 99 and 100 - 500 both clamp to 0, while 0 + 5 gives 5.
        assertEquals(new SettlementLedger.Stats(0, 0, 5), ledger.apply(town, -99, -500, 5));
        // another block is another settlement
        assertEquals(new SettlementLedger.Stats(60, 80, 180), ledger.peek(site(SettlementKind.TOWN, 1)));
    }

    @Test
    void standingStartsAtMoraleSeventyWithEightStockPerResident() {
        SettlementStanding standing = new SettlementStanding();
        SettlementSite town = site(SettlementKind.TOWN, 0);
        // 16 residents with 8 stock each give 128, at morale 70.
        assertEquals(new SettlementStanding.Row(16, 70, 128), standing.row(town));
        // 16 - 20 clamps to 0, 70 + 40 to 100, and 128 - 500 to 0.
        assertEquals(new SettlementStanding.Row(0, 100, 0), standing.apply(town, -20, 40, -500));
        assertEquals(new SettlementStanding.Row(0, 0, 3), standing.apply(town, 0, -200, 3));
    }

    @Test
    void siteRadiusAndNameFallBack() {
        SettlementSite s = new SettlementSite(Identifier.fromNamespaceAndPath("minecraft", "overworld"),
                new BlockPos(1, 2, 3), SettlementKind.VILLAGE, 1, " ");
        // A radius of 1 comes back as 4, and a blank name comes back as the kind's lower-case
        // name.
        assertEquals(4, s.radius());
        assertEquals("village", s.name());
        // The key joins the dimension id with the x, y and z of the position.
        assertEquals("minecraft:overworld@1,2,3", s.key());
    }
}
