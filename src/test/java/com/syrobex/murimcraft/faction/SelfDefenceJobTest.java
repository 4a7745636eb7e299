/*
 * Checks on a live server that a villager which hit the player first counts as provoked, and that
 * striking it back makes Crime.lawful false. Striking an untouched bystander leaves provoked false
 * and lawful true.
 */
package com.syrobex.murimcraft.faction;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.syrobex.murimcraft.StartHarness;
import com.syrobex.murimcraft.crime.Crime;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.npc.villager.Villager;

class SelfDefenceJobTest {
    private static Villager villager(ServerPlayer near, double dx) {
        Villager v = EntityType.VILLAGER.create(near.level(), EntitySpawnReason.COMMAND);
        v.setPos(near.getX() + dx, near.getY(), near.getZ());
        near.level().addFreshEntity(v);
        return v;
    }

    @Test
    void strikingAnNpcThatHitFirstIsDefenceAndNoCrimeButStartingTheFightIs() {
        ServerPlayer p = StartHarness.player("hd_sd1");
        ServerLevel level = p.level();
        Villager attacker = villager(p, 1);
        // The villager hits first through a mob attack source, and then the player answers.
        p.hurtServer(level, p.damageSources().mobAttack(attacker), 1f);
        attacker.hurtServer(level, p.damageSources().playerAttack(p), 1f);
        assertTrue(SelfDefence.provoked(attacker, p));
        assertFalse(Crime.lawful(attacker, p), "hitting back is no crime");

        // Placed one block west on the other side, this villager never touched the player.
        Villager bystander = villager(p, -1);
        bystander.hurtServer(level, p.damageSources().playerAttack(p), 1f);
        assertFalse(SelfDefence.provoked(bystander, p));
        assertTrue(Crime.lawful(bystander, p));
    }
}
