/*
 * Exercises the TangState record: how its regard maps to a faction Attitude, how note and
 * withHunters scale and clamp their inputs, and how its spoken name is built and matched against
 * typed text. States are built straight through the eight-argument constructor, and the shared
 * TangState.NONE covers the empty case.
 */
package com.syrobex.murimcraft.tang;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrobex.murimcraft.faction.Standing.Attitude;
import java.util.List;
import java.util.UUID;
import org.junit.jupiter.api.Test;

class TangStateTest {
    /**
     * Builds a state named Ash where only regard varies and every other field is zero, empty or
     * false.
     */
    private static TangState regard(int r) {
        return new TangState("Ash", false, r, 0, List.of(), false, false, false);
    }

    @Test
    void regardBandsGiveAttitudeAndErasedIsAlwaysNeutral() {
        // Each band includes its upper edge: -300 is hostile, -299 down to -100 is wary, -99 is
        // neutral and 100 is friendly.
        assertEquals(Attitude.HOSTILE, regard(-300).attitude());
        assertEquals(Attitude.WARY, regard(-299).attitude());
        assertEquals(Attitude.WARY, regard(-100).attitude());
        assertEquals(Attitude.NEUTRAL, regard(-99).attitude());
        assertEquals(Attitude.FRIENDLY, regard(100).attitude());
        // With the sixth constructor flag set, the attitude is neutral even at -999.
        assertEquals(Attitude.NEUTRAL, new TangState("Ash", false, -999, 0, List.of(), true, false, false).attitude());
    }

    @Test
    void noteScalesGainsAndLossesAndClampsRegardAndWave() {
        // note scales the change the same way as TangNameRules.scale, so -3 lands as -30 and 3 as
        // 6; at 950 a gain of 200 becomes 400, and the result is capped at 1000.
        assertEquals(-30, regard(0).note(-3).regard());
        assertEquals(6, regard(0).note(3).regard());
        assertEquals(1000, regard(950).note(200).regard());
        // A wave of 7 is clamped to 3, and any positive wave counts as hunting.
        assertEquals(3, regard(0).withHunters(7, List.of()).wave());
        assertFalse(regard(0).hunting());
        assertTrue(regard(0).withHunters(1, List.of()).hunting());
        UUID h = new UUID(1, 1);
        // A list holding the same hunter twice, minus that hunter, leaves exactly one copy.
        assertEquals(List.of(h), regard(0).withHunters(1, List.of(h, h)).withoutHunter(h).hunters());
    }

    @Test
    void spokenNameAndAnswersIgnoringCase() {
        // When the second constructor flag is set, " the Deserter" is added to the spoken name.
        // answers matches "Tang" plus the name, or the full spoken name, in any case, but not the
        // bare name. NONE speaks "" yet answers nothing, not even "".
        TangState deserter = new TangState("Ash", true, 0, 0, List.of(), false, false, false);
        assertEquals("Tang Ash the Deserter", deserter.spoken());
        assertTrue(deserter.answers("tang ash"));
        assertTrue(deserter.answers("TANG ASH THE DESERTER"));
        assertFalse(deserter.answers("Ash"));
        assertFalse(TangState.NONE.answers(""));
        assertEquals("", TangState.NONE.spoken());
    }
}
