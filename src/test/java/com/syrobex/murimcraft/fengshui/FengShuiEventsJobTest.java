package com.syrobex.murimcraft.fengshui;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.syrobex.murimcraft.StartHarness;
import com.syrobex.murimcraft.registry.HPBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;

class FengShuiEventsJobTest {
    @Test
    void placingAHolyLandBlockHallowsItsChunkForItsElementAndBreakingItUndoesThat() {
        ServerPlayer p = StartHarness.player("hd_fs1");
        ServerLevel level = p.level();
        BlockPos pos = p.blockPosition().offset(2, 0, 0);
        BlockState fire = HPBlocks.FIRE_HOLY_LAND.get().defaultBlockState();
        level.setBlock(pos, fire, 3);
        NeoForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(
                BlockSnapshot.create(level, pos, fire), Blocks.STONE.defaultBlockState(), p));
        FengShuiData data = FengShuiManager.getOrInit(level.getChunkAt(pos));
        assertTrue(data.isHolyLand(FengShuiElement.FIRE));
        assertFalse(data.isHolyLand(FengShuiElement.WATER));

        NeoForge.EVENT_BUS.post(new BreakBlockEvent(level, pos, fire, p));
        assertFalse(data.isHolyLand(FengShuiElement.FIRE));
    }
}
