package com.syrobex.murimcraft.village.harbor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Optional;

import org.junit.jupiter.api.Test;

class ShoreLayoutTest {
    private static final int SEA = 63;
    private static final ShoreLayout.Column LAND = new ShoreLayout.Column(64, 64, false);
    /** A shallow shelf: the yard may reach over it. */
    private static final ShoreLayout.Column WATER = new ShoreLayout.Column(SEA, 58, true);

    @Test
    void aSiteRightOnTheShoreIsTakenAsGivenAndOneInlandIsWalkedToTheShore() {
        // Water starts at z 100. A site at z 90 is kept as given, while one at z 60 is walked
        // forward and stops at z 89.
        ShoreLayout.Terrain south = (x, z) -> z >= 100 ? WATER : LAND;
        assertEquals(Optional.of(new ShoreLayout.Layout(0, 90, 0, SEA)),
                ShoreLayout.find(0, 90, SEA, false, 0, south));
        assertEquals(Optional.of(new ShoreLayout.Layout(0, 89, 0, SEA)),
                ShoreLayout.find(0, 60, SEA, false, 0, south));
        // a sea to the west turns the harbour a quarter
        ShoreLayout.Terrain west = (x, z) -> x <= -100 ? WATER : LAND;
        assertEquals(1, ShoreLayout.find(-90, 0, SEA, false, 0, west).orElseThrow().quarterTurns());
        // With no water anywhere and the flag set, find returns empty.
        assertFalse(ShoreLayout.find(0, 0, SEA, true, 0, (x, z) -> LAND).isPresent());
    }

    @Test
    void piersNeedWaterAtDeckLevelWithEnoughMatchingFarEnds() {
        ShoreLayout.Layout at = new ShoreLayout.Layout(0, 90, 0, SEA);
        // 19 is the footprint width that worldX uses below.
        assertTrue(ShoreLayout.suitable(at, 19, 27, (x, z) -> z >= 100 ? WATER : LAND));
        // water one block higher than the deck
        ShoreLayout.Column high = new ShoreLayout.Column(SEA + 1, 58, true);
        assertFalse(ShoreLayout.suitable(at, 19, 27, (x, z) -> z >= 100 ? high : LAND));
        // water over a floor too deep
        ShoreLayout.Column abyss = new ShoreLayout.Column(SEA, SEA - 40, true);
        // The floor is 40 below the deck, but only from z 105, so a shallow strip right at the
        // shore does not save the site.
        assertFalse(ShoreLayout.suitable(at, 19, 27, (x, z) -> z >= 105 ? abyss : z >= 100 ? WATER : LAND));
        // water that does not match the sea counts as water but not as a matching end
        ShoreLayout.Column other = new ShoreLayout.Column(SEA, 58, false, true);
        assertFalse(ShoreLayout.suitable(at, 19, 27, (x, z) -> z >= 100 ? other : LAND));
        // the yard reaches over water too deep for its footings
        assertFalse(ShoreLayout.suitable(at, 19, 27, (x, z) -> z >= 100 ? new ShoreLayout.Column(SEA, 50, true) : LAND));
        // a wet entrance
        assertFalse(ShoreLayout.suitable(at, 19, 27, (x, z) -> z >= 89 ? WATER : LAND));
        // the middle column of the footprint sits on the entrance
        assertEquals(0, at.worldX(9, 0, 19));
        // With three quarter turns, the local depth 5 lands on world x 5.
        assertEquals(5, new ShoreLayout.Layout(0, 0, 3, SEA).worldX(0, 5, 19));
    }
}
