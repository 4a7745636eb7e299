/*
 * Checks how PublicShares.split ranks participants by points, grades them into tiers, and divides
 * the purse. The purse goes to working shares in proportion to points, the sole foremost earns a
 * bonus, and presence shares earn a flat amount. Rows that are empty, zero or negative are
 * dropped. Expected values are derived from the helper's fixed parameters.
 */
package com.syrobex.murimcraft.settlement.event.pub;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class PublicSharesTest {
    private static final UUID A = new UUID(0, 1), B = new UUID(0, 2), C = new UUID(0, 3), D = new UUID(0, 4);

    /**
     * Argument order after the map: purse, minor points, full points, full-of-equal factor,
     * foremost bonus, presence taels.
     */
    private static List<PublicShares.Share> split(Map<UUID, Integer> points) {
        // minor 10, full 100, full-of-equal 1.5, foremost bonus 20, presence 5 taels, purse 100
        return PublicShares.split(points, 100, 10, 100, 1.5, 20, 5);
    }

    @Test
    void tiersGradeTheFieldAndTheClearTopScorerIsForemost() {
        // The total is 226. A at 150 is the sole top scorer and FOREMOST. B at 60 and C at 12
        // clear the minor line of 10. D at 4 is only present. Prizes come out as 1.0, 0.5 and 0.0,
        // and the fraction is against all 226 points.
        Map<UUID, Integer> pts = new HashMap<>(Map.of(A, 150, B, 60, C, 12, D, 4));
        List<PublicShares.Share> s = split(pts);
        assertEquals(List.of(A, B, C, D), s.stream().map(PublicShares.Share::player).toList());
        assertEquals(PublicShares.Tier.FOREMOST, s.get(0).tier());
        // equal = 226/4 = 56.5; 60 < 84.75, so B is minor
        assertEquals(PublicShares.Tier.MINOR, s.get(1).tier());
        assertEquals(PublicShares.Tier.MINOR, s.get(2).tier());
        assertEquals(PublicShares.Tier.PRESENCE, s.get(3).tier());
        assertEquals(1.0, s.get(0).prizes());
        assertEquals(0.5, s.get(1).prizes());
        assertEquals(0.0, s.get(3).prizes());
        assertEquals(4 / 226.0, s.get(3).fraction(), 1e-9);
    }

    @Test
    void taelsSplitThePurseAmongWorkingPointsWithBonusAndFlatPresence() {
        List<PublicShares.Share> s = split(new HashMap<>(Map.of(A, 150, B, 60, C, 12, D, 4)));
        // Only working points share the purse: 150+60+12=222, leaving out D's 4. A gets
        // floor(67.57)+20 bonus = 87. B gets floor(27.03) = 27. C gets floor(5.41) = 5. D gets the
        // flat presence 5.
        assertEquals((int) Math.floor(100 * 150 / 222.0) + 20, s.get(0).taels());
        assertEquals((int) Math.floor(100 * 60 / 222.0), s.get(1).taels());
        assertEquals(5, s.get(2).taels());
        assertEquals(5, s.get(3).taels());
        // every working share earns at least one tael
        assertEquals(1, PublicShares.split(Map.of(A, 10, B, 10_000), 1, 10, 100, 1.5, 0, 5).get(1).taels());
    }

    @Test
    void aTieAtTheTopHasNoForemostAndEmptyOrNonPositiveRowsAreDropped() {
        List<PublicShares.Share> s = split(new HashMap<>(Map.of(A, 120, B, 120, C, 25)));
        // With the top two tied at 120, A is expected first, and both are FULL rather than
        // FOREMOST.
        assertEquals(A, s.get(0).player());
        assertEquals(PublicShares.Tier.FULL, s.get(0).tier());
        assertEquals(PublicShares.Tier.FULL, s.get(1).tier());
        // 25 >= 2 * minor but below 1.5 * mean, so minor
        assertEquals(PublicShares.Tier.MINOR, s.get(2).tier());
        // Zero, negative and null point values are all dropped, so the result is empty.
        Map<UUID, Integer> odd = new HashMap<>();
        odd.put(A, 0);
        odd.put(B, -4);
        odd.put(C, null);
        assertTrue(split(odd).isEmpty());
        // above 1.5 * mean and 2 * minor without reaching full points is still full
        List<PublicShares.Share> t = split(new HashMap<>(Map.of(A, 80, B, 20, C, 20)));
        assertEquals(PublicShares.Tier.FULL, t.get(0).tier());
    }
}
