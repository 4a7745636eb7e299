/*
 * Posts a respawn event for a harness player to start its grace. It then checks that damage from
 * the mod's zone source leaves health unchanged while generic damage of 4 still lands. The health
 * read before both hits is the baseline for both checks.
 */
package com.syrobex.murimcraft.safety;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.syrobex.murimcraft.StartHarness;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

import org.junit.jupiter.api.Test;

class RespawnGraceJobTest {
    @Test
    void aFreshRespawnIsSparedZoneDamageButNotOtherDamage() {
        ServerPlayer p = StartHarness.player("sf_grace");
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(p, false));
        float health = p.getHealth();
        p.hurtServer(p.level(), p.damageSources().source(RespawnGrace.ZONE), 4f);
        assertEquals(health, p.getHealth(), "zone damage is an area effect, blocked in the grace");
        p.hurtServer(p.level(), p.damageSources().generic(), 4f);
        assertEquals(health - 4f, p.getHealth(), 1e-4f);
    }
}
