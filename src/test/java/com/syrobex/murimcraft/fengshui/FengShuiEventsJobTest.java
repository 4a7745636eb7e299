/*
 * Drives feng shui through live game paths. Posting a place event and then a break event for a
 * fire holy-land block turns that chunk's fire holy-land flag on and back off, leaving water
 * untouched. Using the inspector wand on chunks surfaced with lava, ice or iron ore reports each
 * chunk's element. Both tests read the outcome from FengShuiManager's chunk data or from the
 * wand's chat output after the events run on the NeoForge bus.
 */
package com.syrobex.murimcraft.fengshui;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.syrobex.murimcraft.BlockUse;
import com.syrobex.murimcraft.StartHarness;
import com.syrobex.murimcraft.item.MurimItems;
import com.syrobex.murimcraft.registry.HPBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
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
        // The block is already in the world before the place event fires, as after a real
        // placement; stone is given as the replaced state.
        level.setBlock(pos, fire, 3);
        NeoForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(
                BlockSnapshot.create(level, pos, fire), Blocks.STONE.defaultBlockState(), p));
        // data is fetched once and checked again after the break, so the break handler has to
        // change this same chunk data.
        FengShuiData data = FengShuiManager.getOrInit(level.getChunkAt(pos));
        assertTrue(data.isHolyLand(FengShuiElement.FIRE));
        assertFalse(data.isHolyLand(FengShuiElement.WATER));

        NeoForge.EVENT_BUS.post(new BreakBlockEvent(level, pos, fire, p));
        assertFalse(data.isHolyLand(FengShuiElement.FIRE));
    }

    @Test
    void theWandsSurveyOfAChunkSurfacedWithLavaIceOrIronOreShowsThatElement() {
        ServerPlayer p = StartHarness.player("hd_fs2");
        ServerLevel level = p.level();
        Block[] ground = {Blocks.LAVA, Blocks.ICE, Blocks.IRON_ORE};
        String[] element = {"fire", "water", "metal"};
        for (int i = 0; i < ground.length; i++) {
            // Each element gets its own chunk, at x 1300, 1301 or 1302, so one survey's blocks do
            // not mix into the next.
            LevelChunk chunk = level.getChunk(1300 + i, 1300);
            BlockPos at = null;
            // The surface of each of the survey's sixteen columns: that element's cap is 10 + 16 x 2.5, so the
            // chunk's total is 50 beside the other four elements' 10 each.
            for (int x = 2; x < 16; x += 4) for (int z = 2; z < 16; z += 4) {
                // x and z each run over 2, 6, 10 and 14, giving sixteen columns, and at ends on
                // the last block placed, which is what the wand is used on.
                at = chunk.getPos().getBlockAt(x, 64, z);
                level.setBlock(at, ground[i].defaultBlockState(), 3);
            }
            String out = BlockUse.use(p, at, new ItemStack(MurimItems.INSPECTOR_WAND.get()));
            // 90 is the chunk total described above: 50 for the surfaced element plus 10 for each
            // of the other four.
            assertTrue(out.contains("inspector_wand.chunk_qi[" + element[i] + ", 90]"), out);
        }
    }
}
