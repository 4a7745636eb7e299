/*
 * Checks how a strike at a meridian point resolves into a verdict, an effect and a duration from
 * two realm values, the site, a token flag and three durations.
 */
package com.syrobex.murimcraft.combat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.syrobex.murimcraft.combat.MeridianMath.Effect;
import com.syrobex.murimcraft.combat.MeridianMath.Outcome;
import com.syrobex.murimcraft.combat.MeridianMath.Point;
import com.syrobex.murimcraft.combat.MeridianMath.Verdict;
import org.junit.jupiter.api.Test;

class MeridianMathTest {

    @Test
    void releaseAlwaysAppliesAndHigherRealmResists() {
        assertEquals(new Outcome(Verdict.APPLY, null, 0), MeridianMath.resolve(1, 9, Point.RELEASE, true, 10, 20, 30));
        // The second realm value exceeds the first, so the strike is resisted with no effect.
        assertEquals(new Outcome(Verdict.RESIST, null, 0), MeridianMath.resolve(3, 4, Point.HEAD, false, 10, 20, 30));
    }

    @Test
    void durationFollowsRealmGapAndSiteGivesItsEffect() {
        assertEquals(new Outcome(Verdict.APPLY, Effect.MUTE, 10), MeridianMath.resolve(4, 4, Point.HEAD, false, 10, 20, 30));
        // Equal realms pick the first duration, 10, and a gap of one picks the second, 20.
        assertEquals(new Outcome(Verdict.APPLY, Effect.IMMOBILIZE, 20), MeridianMath.resolve(5, 4, Point.LEGS, false, 10, 20, 30));
        assertEquals(Effect.SEAL_QI, Effect.of(Point.CHEST));
        assertEquals(Effect.WEAKEN, Effect.of(Point.ARMS));
        assertEquals(Effect.SLEEP, Effect.of(Point.NECK));
        assertNull(Effect.of(Point.RELEASE));
    }

    @Test
    void tokenHolderGetsQiSealedOnlyAtBodyLockSitesOrChest() {
        Outcome sealed = new Outcome(Verdict.BOSS_QI, Effect.SEAL_QI, 30);
        // With the token set, legs, neck and chest seal qi for the third duration, 30, instead of
        // giving their own effect.
        assertEquals(sealed, MeridianMath.resolve(4, 4, Point.LEGS, true, 10, 20, 30));
        assertEquals(sealed, MeridianMath.resolve(4, 4, Point.NECK, true, 10, 20, 30));
        assertEquals(sealed, MeridianMath.resolve(4, 4, Point.CHEST, true, 10, 20, 30));
        // Arms keep the normal outcome even with the token set.
        assertEquals(new Outcome(Verdict.APPLY, Effect.WEAKEN, 10), MeridianMath.resolve(4, 4, Point.ARMS, true, 10, 20, 30));
    }
}
