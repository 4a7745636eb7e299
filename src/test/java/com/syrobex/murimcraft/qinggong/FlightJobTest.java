package com.syrobex.murimcraft.qinggong;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.syrobex.murimcraft.StartHarness;
import com.syrobex.murimcraft.cultivation.Circulation;
import com.syrobex.murimcraft.cultivation.MurimAttachments;

import net.minecraft.network.protocol.game.ServerboundPlayerAbilitiesPacket;
import net.minecraft.server.level.ServerPlayer;

class FlightJobTest {
    /** The server's tick grants a circulating player at the flight realm the right to fly, flies it once it takes off, and takes it back below. */
    @Test
    void theFlightRealmGrantsFlightOnTheTick() {
        ServerPlayer p = StartHarness.player("hf_fly");
        // The player is moved away from spawn before the flight checks run.
        p.teleportTo(p.level(), 9101.5, 80, 9101.5, 0f, 0f);
        int realm = FlightRules.profile(p.level()).flightRealm();
        // The qi is topped up so circulation can start and hold.
        MurimAttachments.update(p, c -> c.withRealm(realm).withInnerQi(400).withQi(400));
        StartHarness.send(p, new Circulation.Input((byte) Circulation.Input.TOGGLE));
        // Circulation needs its full gather time, plus one tick, before it turns active.
        for (int i = 0; i <= Circulation.gatherTicks(p, realm, false, false); i++) {
            StartHarness.run("hf_fly", "");
        }
        assertTrue(Circulation.active(p));
        assertTrue(p.mayFly());
        // The client's take-off, as its double jump sends it.
        p.connection.handlePlayerAbilities(new ServerboundPlayerAbilitiesPacket(true));
        StartHarness.run("hf_fly", "");
        assertEquals(FlightMode.HOVER, FlightAttachments.get(p).mode());
        // Dropping one realm below the flight realm takes back both the right to fly and any
        // flight already under way.
        MurimAttachments.update(p, c -> c.withRealm(realm - 1));
        StartHarness.run("hf_fly", "");
        assertFalse(p.mayFly());
        assertFalse(p.getAbilities().flying);
    }
}
