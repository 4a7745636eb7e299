/*
 * Job tests that run against a live server through StartHarness. BlockUse.place puts a tomb coffin
 * at a position and returns its level. BlockUse.use right-clicks the block and returns the
 * messages sent, as translation keys and arguments. BlockUse.count tallies matching stacks in a
 * player's inventory. The tests check how the coffin is claimed and opened, and that its loot
 * table is rolled into the claimant's inventory.
 */
package com.syrobex.murimcraft.site.tomb;

import static com.syrobex.murimcraft.BlockUse.count;
import static com.syrobex.murimcraft.BlockUse.place;
import static com.syrobex.murimcraft.BlockUse.use;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrobex.murimcraft.StartHarness;
import com.syrobex.murimcraft.item.MurimItems;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

class TombBlocksJobTest {

    @Test
    void coffinOpensOnceForItsFirstClaimantAndTellsOthersWhoTookIt() {
        ServerPlayer first = StartHarness.player("bl_coffin_first");
        ServerPlayer late = StartHarness.player("bl_coffin_late");
        // Each test uses its own player names and coordinates.
        BlockPos pos = new BlockPos(9001, 64, 9221);
        ServerLevel level = place(first, pos, MurimTombs.COFFIN.get());
        // The first use claims the coffin and sets its OPEN property. The same player using it
        // again is told it is theirs. Another player is told it is claimed, with the claimant's
        // name in the message.
        assertTrue(use(first, pos, ItemStack.EMPTY).contains("murimcraft.tomb.claim"));
        assertTrue(level.getBlockState(pos).getValue(TombCoffinBlock.OPEN));
        assertTrue(use(first, pos, ItemStack.EMPTY).contains("murimcraft.tomb.yours"));
        String told = use(late, pos, ItemStack.EMPTY);
        assertTrue(told.contains("murimcraft.tomb.claimed") && told.contains("bl_coffin_first"), told);
    }

    @Test
    void aClaimedTombCoffinRollsItsCultivatorLootIntoTheClaimantsInventory() {
        ServerPlayer p = StartHarness.player("bl_coffin_loot");
        BlockPos pos = new BlockPos(9003, 64, 9221);
        ServerLevel level = place(p, pos, MurimTombs.COFFIN.get());
        ((TombCoffin) level.getBlockEntity(pos)).setLootTable(MurimTombs.CULTIVATOR_LOOT);
        use(p, pos, ItemStack.EMPTY);
        assertEquals(1, count(p, s -> s.is(MurimItems.TAEL.get())));
    }
}
