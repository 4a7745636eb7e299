/*
 * Posts a block-break event for a player on the NeoForge bus and checks that the break is canceled
 * for a holding totem's state but not for stone.
 */
package com.syrobex.murimcraft.realm;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.syrobex.murimcraft.StartHarness;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;

class HoldingTotemsJobTest {
    @Test
    void aHoldingTotemIsNeverBrokenWhileAPlainBlockIs() {
        ServerPlayer p = StartHarness.player("hd_ht1");
        // No block is placed at this spot; each event carries its own block state, and only that
        // state differs between the two posts.
        BlockPos pos = p.blockPosition().offset(0, 0, 2);
        assertTrue(NeoForge.EVENT_BUS.post(new BreakBlockEvent(p.level(), pos,
                HoldingTotemBlock.BLOCK.get().defaultBlockState(), p)).isCanceled());
        assertFalse(NeoForge.EVENT_BUS.post(new BreakBlockEvent(p.level(), pos,
                Blocks.STONE.defaultBlockState(), p)).isCanceled());
    }
}
