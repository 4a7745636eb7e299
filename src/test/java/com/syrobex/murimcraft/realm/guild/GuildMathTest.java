/*
 * Checks the guild's arithmetic: prices in thousandths, a caravan's raid chance by road length,
 * war and escorts, the seeded point of a raid along a leg, the size of a food order, and the
 * thinning of a route to points a step apart.
 */
package com.syrobex.murimcraft.realm.guild;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrobex.murimcraft.war.route.Pt;
import java.util.List;
import org.junit.jupiter.api.Test;

class GuildMathTest {
    private static final GuildRules.Raid RAID = new GuildRules.Raid(0.1, 0.2, 0.1, 0.25, 0.6, 3, 20);

    @Test
    void costRoundsToThousandthsAndIgnoresNegatives() {
        // 2.5 taels for 3 units is 7500 thousandths, and a negative price or count costs nothing.
        assertEquals(7500, GuildMath.costMilli(2.5, 3));
        assertEquals(0, GuildMath.costMilli(-2.5, 3));
        assertEquals(0, GuildMath.costMilli(2.5, -3));
    }

    @Test
    void raidChanceCompoundsPerThousandBlocksRisesInWarIsCutByEscortsAndCapped() {
        // 2000 blocks at 0.1 per thousand compound to 1 - 0.9² = 0.19.
        assertEquals(0.19, GuildMath.raidChance(2000, 0, false, 0, RAID), 1e-9);
        // The second argument adds its thousand blocks at 0.2, giving 1 - 0.9 × 0.8.
        assertEquals(1 - 0.9 * 0.8, GuildMath.raidChance(1000, 1000, false, 0, RAID), 1e-9);
        // In war the same 2000 blocks give 1 - 0.8² = 0.36.
        assertEquals(0.36, GuildMath.raidChance(2000, 0, true, 0, RAID), 1e-9);
        // Two escorts halve the chance and four cut it to zero.
        assertEquals(0.19 * 0.5, GuildMath.raidChance(2000, 0, false, 2, RAID), 1e-9);
        assertEquals(0.0, GuildMath.raidChance(2000, 0, false, 4, RAID), 1e-9);
        // However long the road, the chance stops at the 0.6 cap.
        assertEquals(0.6, GuildMath.raidChance(50_000, 0, false, 0, RAID), 1e-9);
    }

    @Test
    void raidPointIsSeededInsideTheLegAndNeverReachedWhenNoRaid() {
        // A zero chance gives the NO_RAID mark, which no progress ever reaches.
        assertEquals(GuildMath.NO_RAID, GuildMath.raidAt(0.0, 42L));
        double at = GuildMath.raidAt(1.0, 42L);
        // A raid lies in [0.1, 0.9) of the leg and falls at the same point for seed 42 each time.
        assertTrue(at >= 0.1 && at < 0.9);
        assertEquals(at, GuildMath.raidAt(1.0, 42L));
        // A raid is reached once progress equals its point.
        assertTrue(GuildMath.raidReached(0.5, 0.5));
        assertFalse(GuildMath.raidReached(0.5, 0.49));
        assertFalse(GuildMath.raidReached(GuildMath.NO_RAID, 1.0));
    }

    @Test
    void foodOrderCoversDeficitLessStockAndComingRoundedUpWithinBudgetAndCargo() {
        assertEquals(2, GuildMath.foodOrder(1000, 2000, 2, 3, 1_000_000, 1.0, 2, 64));
        // With 0 in the second argument nothing is ordered.
        assertEquals(0, GuildMath.foodOrder(1000, 0, 0, 3, 1_000_000, 1.0, 2, 64));
        // 9000 in the first argument covers the need, so nothing is ordered.
        assertEquals(0, GuildMath.foodOrder(9000, 2000, 0, 3, 1_000_000, 1.0, 2, 64));
        // A budget of 3500 allows 3, fewer than wanted.
        assertEquals(3, GuildMath.foodOrder(0, 10_000, 0, 3, 3500, 1.0, 1, 64));
        // At price 0 a negative budget does not stop the order of 30.
        assertEquals(30, GuildMath.foodOrder(0, 10_000, 0, 3, -5, 0.0, 1, 64));
        // At price 1.0 a negative budget orders nothing.
        assertEquals(0, GuildMath.foodOrder(0, 10_000, 0, 3, -5, 1.0, 1, 64));
        // A cargo limit of 8 caps the order.
        assertEquals(8, GuildMath.foodOrder(0, 10_000, 0, 3, 1_000_000, 1.0, 1, 8));
    }

    @Test
    void thinKeepsEndsAndPointsAtLeastAStepApart() {
        List<Pt> line = List.of(new Pt(0, 0), new Pt(1, 0), new Pt(5, 0), new Pt(6, 0), new Pt(11, 0), new Pt(12, 0));
        // At step 5 both ends stay; 1 and 6 are too close to the point kept before them, and 11
        // sits one block from the kept end.
        assertEquals(List.of(new Pt(0, 0), new Pt(5, 0), new Pt(12, 0)), GuildMath.thin(line, 5));
        // A single point and an empty route come back as they are.
        assertEquals(List.of(new Pt(3, 3)), GuildMath.thin(List.of(new Pt(3, 3)), 5));
        assertEquals(List.of(), GuildMath.thin(List.of(), 5));
    }
}
