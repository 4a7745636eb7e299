/*
 * Unit tests of ArtLoadouts, a value holding the collected arts, the active art and a saved hotbar
 * map per art. collect and switchTo give back new states, or the same instance when nothing
 * changes.
 */
package com.syrobex.murimcraft.cultivation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import net.minecraft.resources.Identifier;
import org.junit.jupiter.api.Test;

class ArtLoadoutsTest {
    private static final Identifier A = Identifier.fromNamespaceAndPath("m", "a");
    private static final Identifier B = Identifier.fromNamespaceAndPath("m", "b");
    private static final Identifier X = Identifier.fromNamespaceAndPath("m", "x");

    @Test
    void constructorDedupesCapsAndDropsEmptyLoadouts() {
        List<Identifier> many = new ArrayList<>();
        // Builds 300 distinct arts plus a duplicate of the first at the front. The constructor
        // must drop the duplicate, cap the list at MAX_ARTS, and drop loadout A because its slot
        // map is empty.
        for (int i = 0; i < 300; i++) many.add(Identifier.fromNamespaceAndPath("m", "art" + i));
        many.add(0, many.get(0));
        ArtLoadouts l = new ArtLoadouts(Optional.empty(), many, Map.of(A, Map.of(), B, Map.of(0, X)));
        assertEquals(ArtLoadouts.MAX_ARTS, l.arts().size());
        assertEquals(Map.of(B, Map.of(0, X)), l.loadouts());
    }

    @Test
    void firstMainArtBecomesActiveMinorOnesDoNot() {
        // Collecting A as a minor art adds it without making it active. The first main art, B,
        // becomes active, a later main art X does not replace it, and collecting A again as main
        // returns the same instance.
        ArtLoadouts minor = ArtLoadouts.EMPTY.collect(A, false);
        assertEquals(Optional.empty(), minor.activeArt());
        ArtLoadouts main = minor.collect(B, true);
        assertTrue(main.active(B));
        assertTrue(main.collect(X, true).active(B));
        assertSame(main, main.collect(A, true));
    }

    @Test
    void switchStoresTheLiveHotbarUnderTheOldArtAndRestoresTheNewOnes() {
        ArtLoadouts s = ArtLoadouts.EMPTY.collect(A, true);
        // Switching from A to B stores the live hotbar (slot 0 → X) under A and returns B's stored
        // slots, empty here. Switching back returns A's saved map and stores the new live map
        // under B.
        ArtLoadouts.Switch toB = s.switchTo(B, Map.of(0, X));
        assertEquals(Map.of(), toB.slots());
        assertTrue(toB.state().active(B));
        assertEquals(List.of(A, B), toB.state().arts());
        assertEquals(Map.of(0, X), toB.state().loadout(A));
        ArtLoadouts.Switch back = toB.state().switchTo(A, Map.of(1, X));
        assertEquals(Map.of(0, X), back.slots());
        assertEquals(Map.of(1, X), back.state().loadout(B));
    }
}
