/*
 * Tests FieldOfficers, which records for each army which UUID holds each named post and tracks
 * whether anything changed since the flag was last cleared. Appointing null vacates a post.
 * Clearing an empty post leaves the dirty flag off, while vacating the army's last post sets it
 * and drops the army's map entirely. replaceWith takes over another instance's appointments.
 */
package com.syrobex.murimcraft.war;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class FieldOfficersTest {

    @Test
    void appointingFillsAPostAndVacatingTheLastPostDropsTheArmy() {
        FieldOfficers o = new FieldOfficers();
        UUID a = new UUID(1, 1);
        o.appoint("north", "vanguard", a);
        assertEquals(Optional.of(a), o.holder("north", "vanguard"));
        assertEquals(Map.of("vanguard", a), o.of("north"));
        o.setDirty(false);
        o.appoint("north", "rear", null);
        assertFalse(o.isDirty());
        o.appoint("north", "vanguard", null);
        assertTrue(o.isDirty());
        assertEquals(Map.of(), o.of("north"));
        assertEquals(Optional.empty(), o.holder("north", "vanguard"));
        FieldOfficers copy = new FieldOfficers();
        copy.appoint("south", "flank", a);
        o.replaceWith(copy);
        assertEquals(Optional.of(a), o.holder("south", "flank"));
    }
}
