/*
 * Sends Circulation toggle inputs for a server player, with empty run calls letting time pass. A
 * mortal stays STILL, a realm-1 player starts GATHERING, a second press in the same tick is
 * ignored, and a later press drops the unfinished gather back to STILL.
 */
package com.syrobex.murimcraft.cultivation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.syrobex.murimcraft.StartHarness;

import net.minecraft.server.level.ServerPlayer;

class CirculationJobTest {
    /**
     * Sends the TOGGLE kind of Circulation.Input, cast to a byte.
     */
    private static void toggle(ServerPlayer p) {
        StartHarness.send(p, new Circulation.Input((byte) Circulation.Input.TOGGLE));
    }

    @Test
    void theToggleKeyGathersForACultivatorOnlyIsDebouncedAndAnUnfinishedGatherIsDropped() {
        ServerPlayer p = StartHarness.player("hd_ci1");
        toggle(p);
        assertEquals(Circulation.Phase.STILL, Circulation.phase(p), "a mortal cannot circulate");

        StartHarness.run("hd_ci1", "murim cultivation realm 1");
        StartHarness.run("hd_ci1", ""); // the refused press also began a debounce window
        toggle(p);
        assertEquals(Circulation.Phase.GATHERING, Circulation.phase(p));
        toggle(p); // same tick: inside the debounce window
        assertEquals(Circulation.Phase.GATHERING, Circulation.phase(p));
        // Two empty runs move past the debounce window, so the next press is handled and drops the
        // gather.
        StartHarness.run("hd_ci1", "");
        StartHarness.run("hd_ci1", "");
        toggle(p);
        assertEquals(Circulation.Phase.STILL, Circulation.phase(p));
    }
}
