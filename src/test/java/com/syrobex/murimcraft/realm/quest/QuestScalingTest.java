/*
 * Checks QuestScaling's pure functions with two bands, a high one from 500 and a middle one from
 * 100, under rules whose 1000 and 24 show up below as a reach and an offset. Band picks the
 * highest floor reached. The other functions then scale distance, count, reward and the chance of
 * sending a quest into enemy ground by that band. Place prefers a site at war within reach and
 * otherwise falls back to an ordinary scaled destination.
 */
package com.syrobex.murimcraft.realm.quest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrobex.murimcraft.realm.quest.QuestScaling.Band;
import com.syrobex.murimcraft.realm.quest.QuestScaling.Place;
import com.syrobex.murimcraft.realm.quest.QuestScaling.Rules;
import com.syrobex.murimcraft.realm.quest.QuestScaling.Site;
import java.util.List;
import org.junit.jupiter.api.Test;

class QuestScalingTest {
    private static final Band HIGH = new Band(500, 2.0, 0.0, 2.0, 1.0, 0);
    private static final Band MID = new Band(100, 1.25, 2.0, 1.5, 0.0, 80);
    private static final Rules RULES = new Rules(List.of(HIGH, MID), 1000, 24, 1.5);

    @Test
    void activeBandIsHighestFloorReachedElseIdentity() {
        // Below every floor the band is an identity, with each multiplier at 1.0.
        assertEquals(1.0, QuestScaling.band(RULES, 99).distance());
        assertEquals(MID, QuestScaling.band(RULES, 100));
        assertEquals(HIGH, QuestScaling.band(RULES, 10_000));
        assertEquals(1.0, QuestScaling.band(Rules.FLAT, 10_000).reward());
    }

    @Test
    void distanceCountAndRewardScaleByBand() {
        // The middle band scales 40 by 1.25 to 50, while 100 would give 125 and is held to its cap
        // of 80; a negative distance gives 0.
        assertEquals(80, QuestScaling.distance(RULES, 100, 100));
        assertEquals(50, QuestScaling.distance(RULES, 100, 40));
        assertEquals(0, QuestScaling.distance(RULES, 100, -5));
        assertEquals(64, QuestScaling.count(RULES, 100, 40));
        assertEquals(2, QuestScaling.count(RULES, 100, 0));
        assertEquals(1, QuestScaling.count(RULES, 500, 40));
        // The expected values fit the band's reward times 1.5 when the flag is set: 10, 1 and 2
        // times 2.0 times 1.5 give 30, 3 and 6. Without the flag, the middle band's 1.5 turns 1
        // into 2, rounded up.
        assertEquals(new QuestReward(30, 3, 6), QuestScaling.reward(RULES, 500, new QuestReward(10, 1, 2, 7), true));
        assertEquals(new QuestReward(15, 2, 3), QuestScaling.reward(RULES, 100, new QuestReward(10, 1, 2), false));
    }

    @Test
    void enemyRollPrefersSitesAtWarInReachElseOrdinaryDestination() {
        assertTrue(QuestScaling.intoEnemy(RULES, 500, 0.999));
        assertFalse(QuestScaling.intoEnemy(RULES, 100, 0.0));
        assertEquals(QuestScaling.roll(7L), QuestScaling.roll(7L));
        List<Site> sites = List.of(new Site(100, 0, "near", false), new Site(900, 0, "war", true),
                new Site(1001, 0, "far", true));
        // The war site at 900 lies within 1000 and comes out 24 further on, at 924; the site at
        // 1001 is out of reach.
        assertEquals(new Place(924, 0, "war", true), QuestScaling.place(RULES, 500, 0, 0, 100, 0.0, 0.5, sites));
        assertEquals(new Place(124, 0, "near", true),
                QuestScaling.place(RULES, 500, 0, 0, 100, 0.0, 0.5, List.of(sites.get(0))));
        // With only an out-of-reach site, the place is the ordinary destination: 100 times the
        // high band's 2.0 is 200, with no name and no flag.
        assertEquals(new Place(200, 0, "", false),
                QuestScaling.place(RULES, 500, 0, 0, 100, 0.0, 0.5, List.of(sites.get(2))));
        // The middle band's zero chance never beats a roll of 0.0, so the ordinary destination is
        // used, capped at 80.
        assertEquals(new Place(80, 0, "", false), QuestScaling.place(RULES, 100, 0, 0, 100, 0.0, 0.5, sites));
    }
}
