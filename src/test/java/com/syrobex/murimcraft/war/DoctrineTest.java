/*
 * Pins Doctrine's arithmetic. split shares a total across the five unit types by each doctrine's
 * percentages, mostShort chooses which type to recruit next from current counts, ofFaction and
 * ofSectFallback map identifiers to a doctrine, and realm adjusts a unit type's realm.
 */
package com.syrobex.murimcraft.war;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class DoctrineTest {

    @Test
    void splitHandsOutExactlyTheTotalByLargestRemainder() {
        for (Doctrine d : Doctrine.values()) {
            for (int total : new int[]{1, 7, 13, 100, 257}) {
                // For every doctrine and each listed total, the split sums back to the total, so
                // rounding neither loses nor invents a unit.
                assertEquals(total, java.util.Arrays.stream(d.split(total)).sum());
            }
        }
        // ALLIANCE 40/30/15/10/5 of 7: exact 2.8, 2.1, 1.05, 0.7, 0.35 -> 2,2,1,0,0 + remainders to 0 and 3
        assertArrayEquals(new int[]{3, 2, 1, 1, 0}, Doctrine.ALLIANCE.split(7));
        // UNORTHODOX at 100 gives 35/25/35/0/5, and even with only 3 to share, the siege slot
        // stays 0.
        assertArrayEquals(new int[]{35, 25, 35, 0, 5}, Doctrine.UNORTHODOX.split(100));
        assertEquals(0, Doctrine.UNORTHODOX.split(3)[UnitType.SIEGE.ordinal()]);
        // A total of 0 yields five zeros.
        assertArrayEquals(new int[5], Doctrine.CULT.split(0));
    }

    @Test
    void mostShortPicksTheTypeFurthestBelowItsShareSkippingUnrecruited() {
        // With no units, ALLIANCE picks INFANTRY; after 4 infantry it picks ARCHERS.
        assertEquals(UnitType.INFANTRY, Doctrine.ALLIANCE.mostShort(new int[5]));
        assertEquals(UnitType.ARCHERS, Doctrine.ALLIANCE.mostShort(new int[]{4, 0, 0, 0, 0}));
        // CULT at 35/15/20/5/0 picks ELITES.
        assertEquals(UnitType.ELITES, Doctrine.CULT.mostShort(new int[]{35, 15, 20, 5, 0}));
        // UNORTHODOX never recruits siege, however short of it
        assertEquals(UnitType.INFANTRY, Doctrine.UNORTHODOX.mostShort(new int[]{0, 0, 0, 0, 0}));
        // With 10 infantry, 10 of the third type and 2 of the fifth, UNORTHODOX picks ARCHERS.
        assertEquals(UnitType.ARCHERS, Doctrine.UNORTHODOX.mostShort(new int[]{10, 0, 10, 0, 2}));
    }

    @Test
    void factionAndSectSuffixesPickTheDoctrine() {
        // Faction ids ending in demonic map to CULT and those ending in unorthodox map to
        // UNORTHODOX, while orthodox and null both give ALLIANCE.
        assertEquals(Doctrine.CULT, Doctrine.ofFaction("murimcraft:demonic"));
        assertEquals(Doctrine.UNORTHODOX, Doctrine.ofFaction("murimcraft:unorthodox"));
        assertEquals(Doctrine.ALLIANCE, Doctrine.ofFaction("murimcraft:orthodox"));
        assertEquals(Doctrine.ALLIANCE, Doctrine.ofFaction(null));
        // Sect ids follow the same pattern, and an unlisted sect such as wudang gives ALLIANCE,
        // but a null id throws NullPointerException instead of defaulting.
        assertEquals(Doctrine.CULT, Doctrine.ofSectFallback("murimcraft:heavenly_demon"));
        assertEquals(Doctrine.UNORTHODOX, Doctrine.ofSectFallback("murimcraft:green_forest"));
        assertEquals(Doctrine.ALLIANCE, Doctrine.ofSectFallback("murimcraft:wudang"));
        assertThrows(NullPointerException.class, () -> Doctrine.ofSectFallback(null));
        // CULT raises the ELITES realm by 2 over the unit type's base realm.
        assertEquals(UnitType.ELITES.realm + 2, Doctrine.CULT.realm(UnitType.ELITES));
    }
}
