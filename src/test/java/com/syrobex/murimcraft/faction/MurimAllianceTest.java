/*
 * Pins MurimAlliance's relations using the first two listed members and an id outside the list.
 * The alliance itself is a party but not a member, and parties are allied with each other but not
 * with themselves. A null or empty id is not allied, and artsSect swaps only the alliance id.
 */
package com.syrobex.murimcraft.faction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Optional;
import net.minecraft.resources.Identifier;
import org.junit.jupiter.api.Test;

class MurimAllianceTest {
    private static final Identifier MEMBER = MurimAlliance.MEMBERS.get(0);
    private static final Identifier OTHER = MurimAlliance.MEMBERS.get(1);
    private static final Identifier OUTSIDER = Identifier.fromNamespaceAndPath("murimcraft", "heavenly_demon");

    @Test
    void allianceAndItsSectsArePartiesAlliedWithEachOtherButNotThemselves() {
        assertTrue(MurimAlliance.member(MEMBER));
        assertFalse(MurimAlliance.member(MurimAlliance.ID));
        assertTrue(MurimAlliance.party(MurimAlliance.ID));
        assertTrue(MurimAlliance.allied(MEMBER, OTHER));
        assertTrue(MurimAlliance.allied(MurimAlliance.ID, MEMBER));
        assertFalse(MurimAlliance.allied(MEMBER, MEMBER));
        assertFalse(MurimAlliance.allied(MEMBER, OUTSIDER));
        assertFalse(MurimAlliance.allied((Identifier) null, MEMBER));
        // The String overload gives the same answer for the ids' text forms.
        assertTrue(MurimAlliance.allied(MEMBER.toString(), OTHER.toString()));
        assertFalse(MurimAlliance.allied("", OTHER.toString()));
        assertEquals(Optional.of(MurimAlliance.ID), MurimAlliance.of(MEMBER));
        assertEquals(Optional.empty(), MurimAlliance.of(OUTSIDER));
        assertEquals(MurimAlliance.ARTS_SECT, MurimAlliance.artsSect(MurimAlliance.ID));
        // An id other than the alliance is returned unchanged.
        assertEquals(OUTSIDER, MurimAlliance.artsSect(OUTSIDER));
    }
}
