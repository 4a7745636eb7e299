/*
 * Pins down the name and standing rules of TangNameRules by example. given turns typed text into a
 * given name or returns null. problem returns the translation key of the first rule a name breaks.
 * full and key build the shown and lookup forms, and scale weights a change in standing. Only
 * static methods are called, so the tests share no state.
 */
package com.syrobex.murimcraft.tang;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class TangNameRulesTest {

    @Test
    void givenNameCollapsesSpacesDropsLeadingTangAndNeedsCapitalisedLetterWords() {
        // Runs of spaces shrink to one and a leading capitalised "Tang" is dropped, so "  Tang Mei
        // Lin " gives "Mei Lin".
        assertEquals("Mei Lin", TangNameRules.given("  Tang Mei   Lin "));
        assertEquals("Mei", TangNameRules.given("Mei"));
        // A bare "Tang" leaves no words at all. Lowercase "tang" is not dropped, so "tang Mei"
        // keeps an uncapitalised first word and fails.
        assertNull(TangNameRules.given("Tang"));
        assertNull(TangNameRules.given("tang Mei"));
        // One letter and thirteen letters both fail the length rule; an inner capital, a fourth
        // word and the accented letter in "Mé" are refused too.
        assertNull(TangNameRules.given("A"));
        assertNull(TangNameRules.given("Abcdefghijklm"));
        assertNull(TangNameRules.given("MeI"));
        assertNull(TangNameRules.given("Mei Lin Hua Yu"));
        assertNull(TangNameRules.given("Mé"));
        assertNull(TangNameRules.given(null));
        // full puts "Tang " in front of the given name, and key lowercases the whole name for
        // lookups.
        assertEquals("Tang Mei", TangNameRules.full("Mei"));
        assertEquals("tang mei", TangNameRules.key("Tang Mei"));
    }

    @Test
    void problemNamesTheFirstFaultInOrder() {
        // The expected keys follow the order of the checks: a name with only "Tang" is empty
        // before anything else, four words beat the other faults, and a digit is reported before a
        // short length or a missing capital.
        assertNull(TangNameRules.problem("Mei Lin"));
        assertEquals("murimcraft.tang.name.empty", TangNameRules.problem("   "));
        assertEquals("murimcraft.tang.name.empty", TangNameRules.problem("Tang"));
        assertEquals("murimcraft.tang.name.words", TangNameRules.problem("Tang Aa Bb Cc Dd"));
        assertEquals("murimcraft.tang.name.letters", TangNameRules.problem("m1"));
        assertEquals("murimcraft.tang.name.length", TangNameRules.problem("M"));
        assertEquals("murimcraft.tang.name.capital", TangNameRules.problem("mei"));
    }

    @Test
    void standingGainsDoubleAndLossesTenfold() {
        // A gain of 3 doubles to 6, a loss of 3 grows tenfold to -30, and 0 stays 0.
        assertEquals(6, TangNameRules.scale(3));
        assertEquals(-30, TangNameRules.scale(-3));
        assertEquals(0, TangNameRules.scale(0));
    }
}
