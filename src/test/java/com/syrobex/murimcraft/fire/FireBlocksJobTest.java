/*
 * Runs a spirit fire brazier through a full burn: an empty hand finds it cold, one of two beast
 * cores feeds and lights it, and once its game-time deadline passes its scheduled tick puts it out
 * and clears its element. The block entity's ticksLeft is measured against game time, so the test
 * jumps the clock instead of ticking through the whole burn.
 */
package com.syrobex.murimcraft.fire;

import static com.syrobex.murimcraft.BlockUse.place;
import static com.syrobex.murimcraft.BlockUse.use;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrobex.murimcraft.StartHarness;
import com.syrobex.murimcraft.item.MurimItems;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

class FireBlocksJobTest {

    @Test
    void brazierBurnsABeastCoreForItsTimeThenGoesOutOnItsScheduledTick() {
        ServerPlayer p = StartHarness.player("bl_brazier");
        BlockPos pos = new BlockPos(9001, 64, 9081);
        ServerLevel level = place(p, pos, FireBlocks.BRAZIER.get());
        assertTrue(use(p, pos, ItemStack.EMPTY).contains("murimcraft.brazier.cold"));
        ItemStack cores = new ItemStack(MurimItems.BEAST_CORE.get(), 2);
        assertTrue(use(p, pos, cores).contains("murimcraft.brazier.fed"));
        // Feeding takes a single core from the held stack, leaving one of the two.
        assertEquals(1, cores.getCount());
        assertTrue(level.getBlockState(pos).getValue(SpiritFireBrazierBlock.LIT));
        SpiritFireBrazierBlockEntity be = (SpiritFireBrazierBlockEntity) level.getBlockEntity(pos);
        int left = be.ticksLeft(level.getGameTime());
        // The remaining burn must be at least CORE_TICKS.
        assertTrue(left >= SpiritFireBrazierBlock.CORE_TICKS, "burns " + left);
        assertTrue(use(p, pos, ItemStack.EMPTY).contains("murimcraft.brazier.burning"));
        // The clock jumps to two ticks before the burn ends: one tick later the brazier is still
        // lit, and two more carry it past the end, so it goes out on time and not early.
        level.setGameTime(level.getGameTime() + left - 2);
        level.tick(() -> true);
        assertTrue(level.getBlockState(pos).getValue(SpiritFireBrazierBlock.LIT));
        level.tick(() -> true);
        level.tick(() -> true);
        assertFalse(level.getBlockState(pos).getValue(SpiritFireBrazierBlock.LIT));
        assertEquals(FireElement.NONE, level.getBlockState(pos).getValue(SpiritFireBrazierBlock.ELEMENT));
    }
}
