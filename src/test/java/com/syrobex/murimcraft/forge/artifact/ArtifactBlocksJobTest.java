/*
 * Checks the artifact rack through real block use. A player places the rack, sets an iron sword on
 * it, is turned away when offering a second blade, and takes the first one back with an empty
 * hand. The rack's block entity is read to see its single blade slot, and the player's inventory
 * is counted to confirm the sword came home.
 */
package com.syrobex.murimcraft.forge.artifact;

import static com.syrobex.murimcraft.BlockUse.count;
import static com.syrobex.murimcraft.BlockUse.place;
import static com.syrobex.murimcraft.BlockUse.use;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrobex.murimcraft.StartHarness;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

class ArtifactBlocksJobTest {

    @Test
    void rackShowsOnePlainBladeRefusesASecondAndHandsItBack() {
        ServerPlayer p = StartHarness.player("bl_rack_art");
        BlockPos pos = new BlockPos(9001, 64, 9241);
        ServerLevel level = place(p, pos, Artifacts.RACK.get());
        ArtifactRackBlockEntity rack = (ArtifactRackBlockEntity) level.getBlockEntity(pos);
        ItemStack swords = new ItemStack(Items.IRON_SWORD);
        use(p, pos, swords);
        assertTrue(swords.isEmpty());
        assertTrue(rack.blade().is(Items.IRON_SWORD));
        ItemStack other = new ItemStack(Items.DIAMOND_SWORD);
        assertTrue(use(p, pos, other).contains("murimcraft.artifact.rack.occupied"));
        // The refused diamond sword still has a count of 1, so a refusal takes nothing from the
        // offered stack.
        assertEquals(1, other.getCount());
        assertTrue(use(p, pos, ItemStack.EMPTY).contains("murimcraft.artifact.rack.taken"));
        assertTrue(rack.blade().isEmpty());
        assertEquals(1, count(p, s -> s.is(Items.IRON_SWORD)));
    }
}
