/*
 * Checks PathLedger's invariants as an immutable value. Points are kept only when positive and
 * finite, the cultivated list has no duplicates and always includes the main path, dropping a path
 * clears main, and treatises only move upward. Methods that change nothing return the same
 * instance.
 */
package com.syrobex.murimcraft.cultivation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrobex.murimcraft.data.WeaponPath;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

class PathLedgerTest {

    @Test
    void onlyPositiveFinitePointsAreKeptAndTheMainIsAlwaysCultivated() {
        // spear (0) and fist (NaN) are dropped from points; the repeated spear is kept once, and
        // sword is added because it is main.
        PathLedger l = new PathLedger(Map.of("sword", 3f, "spear", 0f, "fist", Float.NaN), List.of("spear", "spear"),
                "sword", Map.of());
        assertEquals(Map.of("sword", 3f), l.points());
        assertEquals(List.of("spear", "sword"), l.cultivated());
        assertTrue(l.isMain("sword"));
        assertFalse(PathLedger.EMPTY.isMain(""));
    }

    @Test
    void droppingTheMainPathClearsItAndFocusOnlyWhenNothingCultivated() {
        PathLedger l = PathLedger.EMPTY.withMain("sword").cultivate("spear", true);
        // Stopping cultivation of the main path also clears main to the empty string.
        PathLedger off = l.cultivate("sword", false);
        assertEquals("", off.main());
        assertEquals(List.of("spear"), off.cultivated());
        // without removes the path's points and, since sword was main, clears main as well.
        PathLedger gone = l.withPoints("sword", 5f).without("sword");
        assertFalse(gone.knows("sword"));
        assertEquals("", gone.main());
        // focusedOr returns the same ledger while something is cultivated, and sets main only on
        // an empty one.
        assertSame(l, l.focusedOr("fist"));
        assertEquals("fist", PathLedger.EMPTY.focusedOr("fist").main());
    }

    @Test
    void treatisesOnlyRise() {
        // Grades are taken by ordinal from values(); a lower or equal grade returns the same
        // ledger, and a higher one replaces it.
        WeaponPath.Grade[] g = WeaponPath.Grade.values();
        PathLedger l = PathLedger.EMPTY.withTreatise("sword", g[1]);
        assertSame(l, l.withTreatise("sword", g[0]));
        assertSame(l, l.withTreatise("sword", g[1]));
        assertEquals(g[g.length - 1], l.withTreatise("sword", g[g.length - 1]).treatise("sword"));
        assertTrue(l.knows("sword"));
    }
}
