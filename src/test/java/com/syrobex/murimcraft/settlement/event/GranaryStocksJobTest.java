/*
 * Counts the food a famine sees in its granary before and after placing a chest from an item named
 * "Granary" and filling it. famineGranary starts the famine at the player's spot, reads the
 * running event's granary counter and stops it again. Each reading therefore comes from a fresh
 * start, and no famine is left running.
 */
package com.syrobex.murimcraft.settlement.event;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.syrobex.murimcraft.BlockUse;
import com.syrobex.murimcraft.ItemUse;
import com.syrobex.murimcraft.StartHarness;
import com.syrobex.murimcraft.item.MurimItems;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;

class GranaryStocksJobTest {
    private static int famineGranary(ServerPlayer p) {
        StartHarness.run(p.getScoreboardName(), "murim event famine start");
        // orElseThrow fails the test if starting the famine left no event running at the player's
        // position.
        int granary = SettlementEvents.runningAt(p.level(), p.blockPosition()).orElseThrow().counter("granary");
        StartHarness.run(p.getScoreboardName(), "murim event famine stop");
        return granary;
    }

    @Test
    void foodInAChestPlacedFromAnItemNamedGranaryCountsForTheFamine() {
        ServerPlayer p = StartHarness.player("gr_famine");
        p.teleportTo(p.level(), -7300.5, 70, 5300.5, 0f, 0f);
        ServerLevel level = p.level();
        int bare = famineGranary(p);
        BlockPos ground = p.blockPosition().offset(2, -1, 0);
        // Stone under the chest's spot gives the chest item a block to be used on; the chest then
        // stands at ground.above().
        BlockUse.place(p, ground, Blocks.STONE);
        ItemStack chest = new ItemStack(Items.CHEST);
        chest.set(DataComponents.CUSTOM_NAME, Component.literal("Granary"));
        ItemUse.useOn(p, chest, ground);
        ((Container) level.getBlockEntity(ground.above())).setItem(0, new ItemStack(MurimItems.RICE_BALL.get(), 3));
        // The three rice balls raise the count by exactly 3 over the bare reading.
        assertEquals(bare + 3, famineGranary(p));
    }
}
