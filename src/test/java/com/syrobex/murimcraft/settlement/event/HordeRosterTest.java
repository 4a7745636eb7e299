/*
 * Checks HordeRoster's wave building from a wave number and a seed: the size, the elite and giant
 * counts, giants placed last, which elite kinds each wave may hold, and that a seed repeats the
 * same wave. It also checks the count of heads left, the text encoding of a roster, and the seeded
 * strength of a whole campaign.
 */
package com.syrobex.murimcraft.settlement.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class HordeRosterTest {

    @Test
    void eachWaveHoldsThirtyWithItsElitesAndGiantsLast() {
        // Wave numbers run from 1 to WAVES; 0 and 11 are rejected below.
        for (int w = 1; w <= HordeRoster.WAVES; w++) {
            List<HordeRole> wave = HordeRoster.wave(w, 42L);
            assertEquals(HordeRoster.WAVE_SIZE, wave.size());
            assertEquals(HordeRoster.elites(w), HordeRoster.countElites(wave));
            assertEquals(HordeRoster.giants(w), (int) wave.stream().filter(r -> r == HordeRole.GIANT).count());
            // Giants fill the tail of the list, so the last giants(w) entries must all be GIANT.
            for (int i = 0; i < HordeRoster.giants(w); i++) {
                assertEquals(HordeRole.GIANT, wave.get(wave.size() - 1 - i));
            }
        }
        assertEquals(0, HordeRoster.elites(1));
        assertEquals(8, HordeRoster.elites(5));
        assertEquals(22, HordeRoster.elites(10));
        assertEquals(1, HordeRoster.giants(9));
        // elite kinds unlock by wave: wave 3 has only jockeys and strays
        assertTrue(HordeRoster.wave(3, 7L).stream().filter(HordeRole::elite)
                .allMatch(r -> r == HordeRole.CHICKEN_JOCKEY || r == HordeRole.STRAY));
        assertTrue(HordeRoster.wave(7, 7L).contains(HordeRole.WITHER_SKELETON));
        assertEquals(HordeRoster.wave(6, 5L), HordeRoster.wave(6, 5L));
        assertThrows(IllegalArgumentException.class, () -> HordeRoster.wave(0, 1L));
        assertThrows(IllegalArgumentException.class, () -> HordeRoster.wave(11, 1L));
    }

    @Test
    void headsRemainingCountsThisWaveAndFullLaterWaves() {
        // In wave 2 with 5 and 3 left, the eight full waves 3 to 10 add 30 each: 5 + 3 + 240 =
        // 248.
        assertEquals(5 + 3 + 8 * 30, HordeRoster.headsRemaining(2, 5, 3));
        assertEquals(4, HordeRoster.headsRemaining(10, 4, 0));
        // Negative counts add nothing, and wave 10 has no later waves.
        assertEquals(0, HordeRoster.headsRemaining(10, -4, -1));
    }

    @Test
    void rosterEncodingRoundTripsAndBlankIsEmpty() {
        List<HordeRole> wave = HordeRoster.wave(10, 3L);
        assertEquals(wave, HordeRoster.decode(HordeRoster.encode(wave)));
        // Blank text and null both decode to an empty roster, while an unknown role name throws.
        assertEquals(List.of(), HordeRoster.decode(" "));
        assertEquals(List.of(), HordeRoster.decode(null));
        assertThrows(IllegalArgumentException.class, () -> HordeRoster.decode("ZOMBIE,DRAGON"));
        int strength = HordeRoster.campaignStrength(3L);
        assertEquals(strength, HordeRoster.campaignStrength(3L));
        // The campaign strength exceeds the head count of all waves, WAVES times WAVE_SIZE.
        assertTrue(strength > HordeRoster.WAVES * HordeRoster.WAVE_SIZE);
    }
}
