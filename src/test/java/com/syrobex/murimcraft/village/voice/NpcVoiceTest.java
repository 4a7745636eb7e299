/*
 * Tests NpcVoice. tier ranks a speaker from a string and two integers, and voice chooses the
 * speaking voice from rank, role and faction. chain lists the translation keys tried for a reason,
 * and pick walks that chain through a key-existence test to choose one numbered variant by turn.
 */
package com.syrobex.murimcraft.village.voice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.syrobex.murimcraft.village.voice.NpcVoice.Reason;
import com.syrobex.murimcraft.village.voice.NpcVoice.Tier;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class NpcVoiceTest {
    private static final String P = NpcVoice.PREFIX;

    @Test
    void tiersReadThePositionFirstThenTheRankWords() {
        // With the last argument fixed at 5, "disciple" gives SUPREME at 0, DISCIPLE at 4 and
        // NOVICE at 5. "grand_elder" at 2 gives HIGH, "hall_master" at 3 gives ELDER, and a null
        // string gives NOVICE even at 0.
        assertEquals(Tier.SUPREME, NpcVoice.tier("disciple", 0, 5));
        assertEquals(Tier.HIGH, NpcVoice.tier("grand_elder", 2, 5));
        assertEquals(Tier.ELDER, NpcVoice.tier("hall_master", 3, 5));
        assertEquals(Tier.DISCIPLE, NpcVoice.tier("disciple", 4, 5));
        assertEquals(Tier.NOVICE, NpcVoice.tier("disciple", 5, 5));
        assertEquals(Tier.NOVICE, NpcVoice.tier(null, 0, 5));
        assertEquals(Reason.MEMBER_ELDER, NpcVoice.member(Tier.ELDER));
    }

    @Test
    void aNamedRankBeatsANamedRoleWhichBeatsTheFactionGeneric() {
        // heavenly_demon as the rank wins over the governor role, and governor wins when the rank
        // is disciple. With the baker role and the flag false, the faction name plus _villager is
        // used.
        assertEquals("governor", NpcVoice.voice("disciple", "governor", "alliance", true));
        assertEquals("heavenly_demon", NpcVoice.voice("heavenly_demon", "governor", "cult", true));
        assertEquals("cult_villager", NpcVoice.voice("disciple", "baker", "cult", false));
    }

    @Test
    void keysRunFromTheVoiceToTheGenericAndMoodlessReasonsStayWithTheirVoice() {
        // For MEMBER_ELDER the chain tries member_elder, member and friendly under the voice, then
        // the same three under the generic voice.
        assertEquals(List.of(P + "governor.member_elder", P + "governor.member", P + "governor.friendly",
                        P + "alliance_villager.member_elder", P + "alliance_villager.member", P + "alliance_villager.friendly"),
                NpcVoice.chain("governor", "alliance_villager", Reason.MEMBER_ELDER));
        // STRUCK has no fallback chain and stays with the voice alone.
        assertEquals(List.of(P + "governor.struck"), NpcVoice.chain("governor", "alliance_villager", Reason.STRUCK));
        // When voice and generic are the same, each key appears once: enemy, then hostile.
        assertEquals(List.of(P + "cult_warrior.enemy", P + "cult_warrior.hostile"),
                NpcVoice.chain("cult_warrior", "cult_warrior", Reason.ENEMY));
    }

    @Test
    void pickTakesTheFirstKeyWithVariantsAndWrapsTheTurn() {
        Set<String> lines = Set.of(P + "cult_warrior.hostile.0", P + "cult_warrior.hostile.1", P + "cult_warrior.hostile.2",
                P + "cult_warrior.enemy.5");
        // variants counts 3 for .0 to .2. The lone enemy.5 has no .0, so enemy offers nothing and
        // pick falls through to hostile.
        assertEquals(3, NpcVoice.variants(lines::contains, P + "cult_warrior.hostile"));
        // Turn -1 wraps to variant 2 of 3, and turn 4 gives 4 mod 3 = 1.
        assertEquals(P + "cult_warrior.hostile.2", NpcVoice.pick(lines::contains, "cult_warrior", "cult_warrior", Reason.ENEMY, -1));
        assertEquals(P + "cult_warrior.hostile.1", NpcVoice.pick(lines::contains, "cult_warrior", "cult_warrior", Reason.TRAITOR, 4));
        // If no key in the chain has variants, pick returns null.
        assertNull(NpcVoice.pick(lines::contains, "governor", "cult_warrior", Reason.FALLEN, 0));
    }
}
