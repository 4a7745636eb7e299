/*
 * Checks which side a faction fights on and whether two sides are hostile, using wars declared
 * through WarMath under the shipped rules. Each case builds a state with the helper, then asks
 * WarSides.side, WarSides.resolve or WarSim.hostile, and the member case stacks a second war on
 * the first to see the answer change.
 */
package com.syrobex.murimcraft.war;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrobex.murimcraft.faction.MurimAlliance;

import java.util.Optional;

import net.minecraft.resources.Identifier;

import org.junit.jupiter.api.Test;

/** Runs on the test fixture rules (src/test/resources/.../war_rules/default.json). */
class WarSidesTest {
    private static final Identifier CULT = Identifier.fromNamespaceAndPath("murimcraft", "heavenly_demon");
    private static final Identifier OTHER = Identifier.fromNamespaceAndPath("murimcraft", "green_forest");

    /**
     * Declares one small mission war from an empty state, with no optional value and the flag set
     * to true, and keeps only the resulting state.
     */
    private static WarState war(Identifier a, Identifier b) {
        return WarMath.declare(WarState.EMPTY, a, b, WarSize.SMALL, CasusBelli.MISSION, Optional.empty(), true,
                WarRules.SHIPPED).state();
    }

    @Test
    void membersFightUnderTheAllianceOnlyWhileTheyHaveNoWarOfTheirOwn() {
        Identifier member = MurimAlliance.MEMBERS.getFirst();
        WarState allianceWar = war(MurimAlliance.ID, CULT);
        assertEquals(MurimAlliance.ID, WarSides.side(allianceWar, member));
        // Facing the cult, the member resolves to the alliance; facing the alliance itself, it
        // stands as itself.
        assertEquals(MurimAlliance.ID, WarSides.resolve(allianceWar, member, CULT));
        assertEquals(member, WarSides.resolve(allianceWar, member, MurimAlliance.ID));
        assertEquals(CULT, WarSides.side(allianceWar, CULT));
        // A war of the member's own, against OTHER, is stacked on the alliance war; from then on
        // side gives the member rather than the alliance.
        WarState own = WarMath.declare(allianceWar, member, OTHER, WarSize.SMALL, CasusBelli.MISSION, Optional.empty(),
                true, WarRules.SHIPPED).state();
        assertEquals(member, WarSides.side(own, member));
        assertEquals(member, WarSides.side(WarState.EMPTY, member));
    }

    @Test
    void hostilityHoldsBetweenSidesAtWarIncludingAllianceMembers() {
        Identifier member = MurimAlliance.MEMBERS.getFirst();
        WarState allianceWar = war(MurimAlliance.ID, CULT);
        assertTrue(WarSim.hostile(allianceWar, CULT.toString(), MurimAlliance.ID.toString()));
        assertTrue(WarSim.hostile(allianceWar, member.toString(), CULT.toString()));
        // The member and OTHER are not at war with each other, so there is no hostility, and a
        // side is not hostile to itself.
        assertFalse(WarSim.hostile(allianceWar, member.toString(), OTHER.toString()));
        assertFalse(WarSim.hostile(allianceWar, CULT.toString(), CULT.toString()));
        // An empty side string is not hostile to the cult.
        assertFalse(WarSim.hostile(allianceWar, "", CULT.toString()));
    }
}
