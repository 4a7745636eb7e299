/*
 * Plays out duels through the challenge commands and checks how damage and leaving decide them. A
 * blow that would kill is withheld and ends the duel as a win, while smaller blows land as normal.
 * A player who leaves mid-duel forfeits.
 */
package com.syrobex.murimcraft.challenge;

import static com.syrobex.murimcraft.StartHarness.player;
import static com.syrobex.murimcraft.StartHarness.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.syrobex.murimcraft.StartHarness;

import net.minecraft.server.level.ServerPlayer;

class ChallengeClockJobTest {
    @Test
    void aDuelsKillingBlowIsWithheldAndDecidesTheDuelWhileLesserBlowsPass() {
        ServerPlayer a = player("hd_du1");
        ServerPlayer b = player("hd_du2");
        // Away from the spawn, where players that other tests leave there (a deity) change a blow.
        a.teleportTo(a.level(), 9001.5, 64, 9461.5, 0f, 0f);
        b.teleportTo(a.getX() + 2, a.getY(), a.getZ());
        run("hd_du1", "murim challenge hd_du2");
        String out = run("hd_du2", "murim challenge accept hd_du1");
        b.setHealth(10f);
        b.hurtServer(b.level(), b.damageSources().playerAttack(a), 4f);
        // 4 damage from 10 health leaves 6. The command output is shown if this check fails.
        assertEquals(6f, b.getHealth(), 1e-4, out);
        // Clears the hurt cooldown so the second blow is not ignored.
        b.invulnerableTime = 0;
        b.hurtServer(b.level(), b.damageSources().playerAttack(a), 30f);
        // 30 damage would kill, so health is held at 1 and the attacker's record becomes one win,
        // no losses.
        assertEquals(1f, b.getHealth(), 1e-4);
        assertTrue(run("hd_du1", "murim challenge").contains("[to hd_du1] murimcraft.challenge.record[1, 0]"));
        // Restores full health after the duel.
        b.setHealth(b.getMaxHealth());
    }

    @Test
    void loggingOutMidDuelForfeitsIt() {
        ServerPlayer a = player("hd_du3");
        ServerPlayer b = player("hd_du4");
        b.teleportTo(a.getX() + 2, a.getY(), a.getZ());
        run("hd_du3", "murim challenge hd_du4");
        run("hd_du4", "murim challenge accept hd_du3");
        // Removing the player from the player list stands in for logging out.
        StartHarness.server().getPlayerList().remove(b);
        assertTrue(run("hd_du3", "murim challenge").contains("[to hd_du3] murimcraft.challenge.record[1, 0]"));
    }
}
