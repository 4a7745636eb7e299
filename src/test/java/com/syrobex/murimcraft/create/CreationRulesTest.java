/*
 * Unit tests of CreationRules' pure helpers: widening gated by Baihui, qi cost with a floor, name
 * cleaning, picking translated words, piece words taken from technique names, and at most three
 * suggested art names. Word lookups are stubbed as functions from key to text that echo the key
 * back when nothing is mapped.
 */
package com.syrobex.murimcraft.create;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.function.Function;
import org.junit.jupiter.api.Test;

class CreationRulesTest {
    /**
     * Prefix of every word key the stubs answer, as in "murimcraft.create.word.form.palm".
     */
    private static final String W = "murimcraft.create.word.";

    @Test
    void widenFromBaihuiSevenAndQiCostHasAFloor() {
        // 8 stays 8 at Baihui 6 and becomes 10 at 7. Qi cost 10 gives 11.5, that is 10 × 1.15, and
        // 0.2 gives 1.15, the same factor applied as if the input were raised to 1.
        assertEquals(8f, CreationRules.widen(8f, 6));
        assertEquals(10f, CreationRules.widen(8f, 7));
        assertEquals(1.15f, CreationRules.qiCost(0.2f), 1e-6);
        assertEquals(11.5f, CreationRules.qiCost(10f), 1e-5);
    }

    @Test
    void cleanNameKeepsAllowedCharsUpToLimitThenTrimsAndCollapses() {
        assertEquals("", CreationRules.cleanName(null));
        // The "!" and "#" characters are dropped, runs of spaces collapse and the ends are
        // trimmed, while the hyphen and apostrophe stay.
        assertEquals("Iron-Fist Monk's Palm", CreationRules.cleanName("  Iron-Fist!!   Monk's #Palm "));
        // Dropping "!!!" leaves 20 a's plus 20 b's, 40 allowed characters, which are cut to 32.
        assertEquals(32, CreationRules.cleanName("a".repeat(20) + "!!!" + "b".repeat(20)).length());
        assertTrue(CreationRules.nameChar('-'));
        assertFalse(CreationRules.nameChar('!'));
    }

    @Test
    void pickReadsASynonymAndMissingTranslationsLeaveTheSlotEmpty() {
        // The stub maps only form.palm, yet "PALM" still finds it. "fist" gets its own key echoed
        // back, which pick treats as missing, so it returns "".
        Function<String, String> word = k -> Map.of(W + "form.palm", "Palm").getOrDefault(k, k);
        assertEquals("Palm", CreationRules.pick(word, "form", "PALM", 0));
        assertEquals("", CreationRules.pick(word, "form", "fist", 0));
        // A translation holding "|" lists synonyms. With seed 5 either one may come back, so both
        // are accepted.
        String pick = CreationRules.pick(k -> "Red|Crimson", "colour", "red", 5);
        assertTrue(pick.equals("Red") || pick.equals("Crimson"));
    }

    @Test
    void pieceWordTakesFirstLongNonConnectiveWordOfEachName() {
        // Connective words such as "of", "the" and "an" are skipped. Index 1 reads the second
        // name, "Cloud-Palm", and yields "Cloud". "of an" leaves nothing.
        assertEquals("Thunder", CreationRules.pieceWord(List.of("of the Thunder Step"), 0));
        assertEquals("Cloud", CreationRules.pieceWord(List.of("of the Thunder Step", "Cloud-Palm"), 1));
        assertEquals("", CreationRules.pieceWord(List.of("of an"), 0));
    }

    @Test
    void suggestionsNeedAFormAndGiveAtMostThreeDistinctMultiWordNames() {
        Map<String, String> t = Map.of(W + "form.palm", "Palm", W + "colour.red", "Crimson",
                W + "effect.burn", "Burning", W + "count.any", "Hundred", W + "fx.flare", "Blazing");
        Function<String, String> word = k -> t.getOrDefault(k, k);
        // A form with no translation ("fist") yields no names. With "palm" three names come back
        // in a fixed order. With "blue", no fx and "none" only "Hundred Palm" survives, so slots
        // whose words are missing are left out.
        assertEquals(List.of(), CreationRules.suggestNames(word, "red", List.of(), "fist", "burn", List.of(), 0));
        List<String> names = CreationRules.suggestNames(word, "red", List.of("flare"), "palm", "burn", List.of("Thunder Step"), 0);
        assertEquals(List.of("Crimson Blazing Palm", "Hundred Burning Palm", "Thunder Burning Palm"), names);
        List<String> sparse = CreationRules.suggestNames(word, "blue", List.of(), "palm", "none", List.of(), 0);
        assertEquals(List.of("Hundred Palm"), sparse);
    }
}
