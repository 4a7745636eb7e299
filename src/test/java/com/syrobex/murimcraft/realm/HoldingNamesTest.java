/*
 * Checks how holding names are picked. The same seed, holding id, tier and taken set give the same
 * name, and each name ends in its tier's word. A taken name is stepped around, at last by adding a
 * Roman numeral. The palace tier takes a fixed name while it is free, and the alliance overload
 * has its own fixed hall name.
 */
package com.syrobex.murimcraft.realm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import net.minecraft.resources.Identifier;
import org.junit.jupiter.api.Test;

class HoldingNamesTest {
    /**
     * One holding id is used for every call, so results differ only by seed, tier and the taken
     * set.
     */
    private static final HoldingId ID = new HoldingId(Identifier.withDefaultNamespace("overworld"), 12, -7);

    @Test
    void palaceTakesFixedNameOnceThenNamesAreGenerated() {
        assertEquals(HoldingNames.PALACE, HoldingNames.name(1L, ID, HoldingTier.PALACE, Set.of()));
        // Once the fixed name is taken, the palace gets a generated name that keeps the Palace
        // suffix.
        String second = HoldingNames.name(1L, ID, HoldingTier.PALACE, Set.of(HoldingNames.PALACE));
        assertTrue(second.endsWith(" Palace"));
        assertNotEquals(HoldingNames.PALACE, second);
        assertEquals(HoldingNames.ALLIANCE_HALL, HoldingNames.name(HoldingNames.ALLIANCE, 1L, ID, HoldingTier.PALACE, Set.of()));
    }

    @Test
    void namesAreDeterministicTierSuffixedAndAvoidTakenOnesWithNumerals() {
        String town = HoldingNames.name(5L, ID, HoldingTier.TOWN, Set.of());
        // An equal set of another kind gives the same name, so only the set's contents count.
        assertEquals(town, HoldingNames.name(5L, ID, HoldingTier.TOWN, new HashSet<>()));
        assertTrue(town.endsWith(" Town"));
        assertNotEquals(town, HoldingNames.name(5L, ID, HoldingTier.TOWN, Set.of(town)));
        // Every CULT word with the Town suffix is taken, so no plain name is left and the first
        // choice comes back with II added.
        Set<String> all = new HashSet<>();
        for (String w : HoldingNames.CULT.words()) all.add(w + " Town");
        assertEquals(town + " II", HoldingNames.name(5L, ID, HoldingTier.TOWN, all));
        assertEquals("Hamlet", HoldingNames.hamlet(HoldingNames.CULT).suffixes().apply(HoldingTier.OUTPOST).get(0));
        assertEquals(List.of("City"), HoldingNames.hamlet(HoldingNames.CULT).suffixes().apply(HoldingTier.CITY));
        // roman writes 10 as X but gives plain digits for 11.
        assertEquals("X", HoldingNames.roman(10));
        assertEquals("11", HoldingNames.roman(11));
    }
}
