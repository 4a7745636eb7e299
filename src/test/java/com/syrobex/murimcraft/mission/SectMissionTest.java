/*
 * Exercises the sect mission record. A hunt is active only for the sect it was made for, and it
 * counts kills until it reaches its target. NONE is never active or done. The constructor clamps a
 * negative realm up to 0.
 */
package com.syrobex.murimcraft.mission;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Optional;
import net.minecraft.resources.Identifier;
import org.junit.jupiter.api.Test;

class SectMissionTest {
    private static final Identifier HUA = Identifier.fromNamespaceAndPath("murimcraft", "mount_hua");
    private static final Identifier WUDANG = Identifier.fromNamespaceAndPath("murimcraft", "wudang");

    @Test
    void huntIsActiveOnlyForItsSectAndDoneAtTheTarget() {
        SectMission m = SectMission.hunt(HUA, 1);
        assertEquals(6, m.target());
        assertTrue(m.activeFor(Optional.of(HUA)));
        assertFalse(m.activeFor(Optional.of(WUDANG)));
        assertFalse(SectMission.NONE.activeFor(Optional.empty()));
        assertFalse(SectMission.NONE.done());
        // Five kills leave it one short of the target of 6. Two more reach the target and go past
        // it, yet kills reads 6, so the count stops at the target.
        for (int i = 0; i < 5; i++) m = m.withKill();
        assertFalse(m.done());
        m = m.withKill().withKill();
        assertTrue(m.done());
        assertEquals(6, m.kills());
        // The constructor's realm of -3 becomes 0, while 20 kills stays as given because it is
        // below the target of 25.
        assertEquals(20, new SectMission(Optional.of(HUA), -3, 20, 25).kills());
        assertEquals(0, new SectMission(Optional.of(HUA), -3, 20, 25).realm());
    }
}
