/*
 * Reads the Shaolin set from TechniqueRegistry and walks it slot by slot. Then it builds two
 * techniques by hand to test isUnlocked apart from the registry.
 */
package com.syrobex.murimcraft.technique;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrobex.murimcraft.cultivation.Organization;
import java.util.List;
import java.util.Optional;
import org.junit.jupiter.api.Test;

/** The organization sets the registry builds, and the unlock rule each technique then applies. */
class TechniqueRegistryTest {

    @Test
    void eachSetChainsItsSlotsWithRisingComprehension() {
        List<MartialTechnique> set = TechniqueRegistry.getTechniques(Organization.SHAOLIN);
        assertEquals(5, set.size());
        String prefix = Organization.SHAOLIN.getSerializedName() + "_";
        // Each slot's unlockAfter names the id of the slot before it, so the set is one chain from
        // slot 0. Every id starts with the organization's serialized name plus an underscore.
        for (int slot = 0; slot < set.size(); slot++) {
            MartialTechnique t = set.get(slot);
            assertEquals(slot, t.slot());
            assertTrue(t.id().startsWith(prefix));
            assertEquals(slot == 0 ? Optional.empty() : Optional.of(set.get(slot - 1).id()), t.unlockAfter());
        }
        // The comprehension needed rises 0, 0.3, 0.5, 0.7, 0.85 along the chain. A null
        // organization yields an empty list rather than an exception.
        assertEquals(List.of(0f, 0.3f, 0.5f, 0.7f, 0.85f), set.stream().map(MartialTechnique::requiredComprehension).toList());
        assertEquals(List.of(), TechniqueRegistry.getTechniques(null));
    }

    @Test
    void unlockNeedsLevelAndPriorComprehensionUnlessFirstInChain() {
        // first has no prerequisite and lists 0.9 comprehension, while next follows "a" and lists
        // 0.3.
        MartialTechnique first = new MartialTechnique("a", "A", Optional.empty(), TechniqueType.BUFF, 0, 1, 1, 1, 1, 2,
                Optional.empty(), 0.9f);
        MartialTechnique next = new MartialTechnique("b", "B", Optional.empty(), TechniqueType.BUFF, 1, 1, 1, 1, 1, 2,
                Optional.of("a"), 0.3f);
        // Level 2 is enough and level 1 is not, even at full comprehension. first unlocks at 0
        // comprehension despite its 0.9, while next needs at least its 0.3, and 0.29 falls short.
        assertTrue(first.isUnlocked(2, 0f));
        assertFalse(first.isUnlocked(1, 1f));
        assertTrue(next.isUnlocked(2, 0.3f));
        assertFalse(next.isUnlocked(2, 0.29f));
    }
}
