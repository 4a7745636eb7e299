/*
 * Drives the market stall block through its owner and a buyer on the harness server, checking the
 * translation key each use returns and the item and tael counts that follow. While the owner
 * sneaks, a tael stack sets the price, other goods become stock, and a custom-named stack is
 * refused. Unsneaked uses buy for others and collect the purse for the owner.
 */
package com.syrobex.murimcraft.living;

import static com.syrobex.murimcraft.BlockUse.count;
import static com.syrobex.murimcraft.BlockUse.place;
import static com.syrobex.murimcraft.BlockUse.use;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrobex.murimcraft.StartHarness;
import com.syrobex.murimcraft.item.MurimItems;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

class LivingBlocksJobTest {

    @Test
    void stallIsPricedAndStockedByItsSneakingOwnerSellsToOthersAndPaysOutThePurse() {
        ServerPlayer owner = StartHarness.player("bl_stall_owner");
        ServerPlayer buyer = StartHarness.player("bl_stall_buyer");
        BlockPos pos = new BlockPos(9001, 64, 9201);
        ServerLevel level = place(owner, pos, StallBlocks.STALL.get());
        // Calls setPlacedBy with owner as the placer, which the owner-only sneaking uses below
        // rely on.
        StallBlocks.STALL.get().setPlacedBy(level, pos, level.getBlockState(pos), owner,
                new ItemStack(StallBlocks.STALL_ITEM.get()));
        // The finally clears sneaking even if an assertion fails, so the buy and collect uses
        // later run unsneaked.
        owner.setShiftKeyDown(true);
        try {
            // Three taels set the price at 3, which shows up later as 10 − 3 = 7 taels left to the
            // buyer and +3 in the owner's purse.
            assertTrue(use(owner, pos, new ItemStack(MurimItems.TAEL.get(), 3)).contains("murimcraft.living.stall.priced"));
            ItemStack bread = new ItemStack(Items.BREAD, 5);
            // All 5 bread go into stock, and the held stack is emptied in place.
            assertTrue(use(owner, pos, bread).contains("murimcraft.living.stall.stocked"));
            assertTrue(bread.isEmpty());
        } finally {
            owner.setShiftKeyDown(false);
        }
        // Ten taels in slot 5 fund the buyer; one empty-handed use buys a single bread.
        buyer.getInventory().setItem(5, new ItemStack(MurimItems.TAEL.get(), 10));
        assertTrue(use(buyer, pos, ItemStack.EMPTY).contains("murimcraft.living.stall.bought"));
        assertEquals(1, count(buyer, s -> s.is(Items.BREAD)));
        assertEquals(7, JobService.taels(buyer));
        // The owner's taels are read before collecting because the collect use pays the 3-tael
        // purse into them.
        int before = JobService.taels(owner);
        assertTrue(use(owner, pos, ItemStack.EMPTY).contains("murimcraft.living.stall.collected"));
        assertEquals(before + 3, JobService.taels(owner));
    }

    @Test
    void stallRefusesANamedStackAsStockAndLeavesItInHand() {
        ServerPlayer owner = StartHarness.player("bl_stall_named");
        BlockPos pos = new BlockPos(9003, 64, 9201);
        ServerLevel level = place(owner, pos, StallBlocks.STALL.get());
        StallBlocks.STALL.get().setPlacedBy(level, pos, level.getBlockState(pos), owner,
                new ItemStack(StallBlocks.STALL_ITEM.get()));
        // A stack with a custom name gets the other key and stays whole in hand, count still 1.
        ItemStack sword = new ItemStack(Items.IRON_SWORD);
        sword.set(DataComponents.CUSTOM_NAME, Component.literal("Heirloom"));
        owner.setShiftKeyDown(true);
        try {
            assertTrue(use(owner, pos, sword).contains("murimcraft.living.stall.other"));
        } finally {
            owner.setShiftKeyDown(false);
        }
        assertEquals(1, sword.getCount());
    }
}
