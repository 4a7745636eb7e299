/*
 * Checks that the level's addFreshEntity refuses an item entity carrying the cangue but accepts
 * one carrying raw iron at the same spot, so the refusal depends on the stack's item.
 */
package com.syrobex.murimcraft.crime;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.syrobex.murimcraft.StartHarness;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

class CrimeHandlersJobTest {
    @Test
    void aDroppedCangueNeverEntersTheWorldButOtherItemsDo() {
        ServerPlayer p = StartHarness.player("hd_cr1");
        ItemEntity cangue = new ItemEntity(p.level(), p.getX(), p.getY(), p.getZ(), new ItemStack(Crime.CANGUE.get()));
        ItemEntity iron = new ItemEntity(p.level(), p.getX(), p.getY(), p.getZ(), new ItemStack(Items.RAW_IRON));
        // addFreshEntity returns false when the entity is not added, which is how this checks that
        // the dropped cangue never enters the world.
        assertFalse(p.level().addFreshEntity(cangue));
        assertTrue(p.level().addFreshEntity(iron));
    }
}
