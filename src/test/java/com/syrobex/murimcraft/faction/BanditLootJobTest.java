/*
 * Kills a green forest bandit with a player attack on a live server. It expects exactly one tael
 * item entity near the body, the drop its loot table gives for a player kill.
 */
package com.syrobex.murimcraft.faction;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.syrobex.murimcraft.StartHarness;
import com.syrobex.murimcraft.item.MurimItems;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;

class BanditLootJobTest {
    @Test
    void aGreenForestBanditSlainByThePlayerDropsTheTaelOfItsLootTable() {
        ServerPlayer p = StartHarness.player("bl_slayer");
        p.teleportTo(p.level(), 9880.5, 100, 9880.5, 0f, 0f);
        FactionWarrior bandit = FactionMobs.GREEN_FOREST_BANDIT.get().create(p.level(), EntitySpawnReason.COMMAND);
        bandit.setPos(p.getX() + 3, p.getY(), p.getZ());
        // No gravity keeps the bandit at its spawn height, so the block the search box is built
        // around is known.
        bandit.setNoGravity(true);
        p.level().addFreshEntity(bandit);
        StartHarness.seen(() -> bandit.hurtServer(p.level(), p.damageSources().playerAttack(p), 1000f));
        AABB around = new AABB(bandit.blockPosition()).inflate(1);
        assertEquals(1, p.level().getEntitiesOfClass(ItemEntity.class, around, e -> e.getItem().is(MurimItems.TAEL.get())).size());
    }
}
