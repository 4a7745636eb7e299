/*
 * Spawns a zombie next to a player and checks that carrying a cargo crate blocks the player's
 * attack, with a hands-full message and no damage. Once the inventory is cleared, the same hit
 * lands.
 */
package com.syrobex.murimcraft.realm.quest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.syrobex.murimcraft.StartHarness;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.item.ItemStack;

class CargoJobTest {
    @Test
    void aHitOnAMobIsRefusedWhileHeavyCargoTakesTheHandsAndLandsWithout() {
        ServerPlayer p = StartHarness.player("cg_hit");
        Zombie z = EntityType.ZOMBIE.create(p.level(), EntitySpawnReason.COMMAND);
        z.setPos(p.getX() + 1, p.getY(), p.getZ());
        p.level().addFreshEntity(z);
        float full = z.getHealth();
        p.getInventory().add(new ItemStack(Cargo.CARGO_CRATE.get()));
        // seen returns the text shown while the attack runs; the zombie's health is then checked
        // to be unchanged.
        assertTrue(StartHarness.seen(() -> p.attack(z)).contains("murimcraft.cargo.hands_full"));
        assertEquals(full, z.getHealth());
        // Clearing the inventory removes the crate, so the next attack must hurt.
        p.getInventory().clearContent();
        p.attack(z);
        assertTrue(z.getHealth() < full);
    }
}
