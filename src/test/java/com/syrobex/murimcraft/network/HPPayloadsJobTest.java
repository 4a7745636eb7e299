/*
 * Sends stance, meditation and mobility payloads through the harness to a live player and reads
 * back the qi attachment that their handlers change. Each payload toggles its state. Leaving
 * battle stance also clears an active domain, and entering meditation drops the stance. The
 * mobility mode cycles only as far as the player's level allows.
 */
package com.syrobex.murimcraft.network;

import static com.syrobex.murimcraft.StartHarness.send;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.syrobex.murimcraft.StartHarness;
import com.syrobex.murimcraft.cultivation.QiData;
import com.syrobex.murimcraft.registry.HPAttachments;

import net.minecraft.server.level.ServerPlayer;

class HPPayloadsJobTest {
    @Test
    void leavingBattleStanceCollapsesTheDomainAndMeditationEndsTheStance() {
        ServerPlayer p = StartHarness.player("hd_net1");
        QiData qi = p.getData(HPAttachments.QI_DATA.get());
        send(p, new BattleStancePayload());
        assertTrue(qi.isBattleStance());
        // The domain is switched on directly so that the next toggle, which ends the stance, can
        // be seen to clear it.
        qi.setDomainActive(true);
        send(p, new BattleStancePayload());
        assertFalse(qi.isBattleStance());
        assertFalse(qi.isDomainActive());

        // The stance is entered again first, so that meditation's effect on it can be observed.
        send(p, new BattleStancePayload());
        send(p, new MeditationPayload());
        assertTrue(qi.isMeditating());
        assertFalse(qi.isBattleStance());
        qi.setBattleStance(true);
        send(p, new MeditationPayload());
        assertFalse(qi.isMeditating());
        assertTrue(qi.isBattleStance(), "ending meditation leaves the stance as it is");
    }

    @Test
    void mobilityModeCyclesOnlyUpToTheRealmsCap() {
        ServerPlayer p = StartHarness.player("hd_net2");
        QiData qi = p.getData(HPAttachments.QI_DATA.get());
        send(p, new MobilityModePayload());
        assertEquals(0, qi.getMobilityMode(), "a civilian has no mobility mode above 0");
        // Level 3 allows mode 1 but not mode 2, so the cycle runs 0, 1, then back to 0.
        qi.setLevel(3);
        send(p, new MobilityModePayload());
        assertEquals(1, qi.getMobilityMode());
        send(p, new MobilityModePayload());
        assertEquals(0, qi.getMobilityMode(), "mode 2 is above a level 3 cap and falls back to 0");
    }
}
