/*
 * Drives the body-training blocks through placement and use. The blood pool seats one bather, a
 * cauldron over heat brews into a bath, and the medicine vat fills from a bucket. use returns the
 * messages sent, and the checks search them for translation keys.
 */
package com.syrobex.murimcraft.body;

import static com.syrobex.murimcraft.BlockUse.place;
import static com.syrobex.murimcraft.BlockUse.use;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrobex.murimcraft.StartHarness;
import com.syrobex.murimcraft.alchemy.AlchemyItems;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LayeredCauldronBlock;

import org.junit.jupiter.api.Test;

class BodyBlocksJobTest {

    /** Places a whole tub as its block item does: the centre, then setPlacedBy lays the other eight parts. */
    private static ServerLevel placeTub(ServerPlayer p, BlockPos centre, Block block) {
        ServerLevel level = place(p, centre, block);
        block.setPlacedBy(level, centre, level.getBlockState(centre), p, new ItemStack(block));
        return level;
    }

    @Test
    void bloodPoolSeatsTheBatherAtItsCentreAndRefusesASecondOne() {
        ServerPlayer a = StartHarness.player("bl_pool_a");
        ServerPlayer b = StartHarness.player("bl_pool_b");
        BlockPos centre = new BlockPos(9001, 64, 9041);
        ServerLevel level = placeTub(a, centre, BodyBlocks.BLOOD_POOL.get());
        // Finding pool at the south-east corner shows that setPlacedBy laid the outer parts.
        assertTrue(level.getBlockState(centre.east().south()).is(BodyBlocks.BLOOD_POOL.get()));
        assertTrue(use(a, centre.east().south(), ItemStack.EMPTY).contains("murimcraft.body.bath.blood"));
        // Using a corner part still seats the bather in the middle of the centre block.
        assertEquals(centre.getX() + 0.5, a.getX(), 1e-6);
        assertEquals(centre.getZ() + 0.5, a.getZ(), 1e-6);
        // A second player using another part is told the pool is taken.
        assertTrue(use(b, centre.west(), ItemStack.EMPTY).contains("murimcraft.body.vat.taken"));
    }

    @Test
    void aBathHerbTossedIntoAHeatedCauldronBrewsInTheHeatSpanAndTheBatherEnters() {
        ServerPlayer p = StartHarness.player("bl_cauldron_bath");
        BlockPos pos = new BlockPos(9021, 64, 9041);
        // Magma under the cauldron supplies the heat. The cauldron is filled to level 3.
        ServerLevel level = place(p, pos.below(), Blocks.MAGMA_BLOCK);
        place(p, pos, Blocks.WATER_CAULDRON.defaultBlockState().setValue(LayeredCauldronBlock.LEVEL, 3));
        assertTrue(use(p, pos, new ItemStack(AlchemyItems.SPIRIT_GRASS.get())).contains("murimcraft.body.vat.added"));
        // Moves the clock on by the bath's heatSeconds from the body rules, at 20 ticks a second,
        // so the brew completes without running ticks.
        level.setGameTime(level.getGameTime() + BodyRules.of(level.registryAccess()).training().bath().heatSeconds() * 20L);
        assertTrue(use(p, pos, ItemStack.EMPTY).contains("murimcraft.body.bath.enter"));
    }

    @Test
    void medicineVatFillsEveryPartWithOneBucketAndIsNoBathUnbrewed() {
        ServerPlayer p = StartHarness.player("bl_vat");
        BlockPos centre = new BlockPos(9011, 64, 9041);
        ServerLevel level = placeTub(p, centre, BodyBlocks.MEDICINE_VAT.get());
        // One bucket used on a corner fills every cell of the tub and is emptied.
        use(p, centre.north().west(), new ItemStack(Items.WATER_BUCKET));
        assertTrue(p.getItemInHand(InteractionHand.MAIN_HAND).is(Items.BUCKET));
        for (BlockPos cell : Tub.cells(centre))
            assertTrue(level.getBlockState(cell).getValue(MedicineVatBlock.WATER));
        // A second bucket on a full vat is not used up.
        ItemStack second = new ItemStack(Items.WATER_BUCKET);
        use(p, centre, second);
        assertTrue(second.is(Items.WATER_BUCKET));
        // Water alone does not brew, so using the vat reports not ready instead of letting the
        // player in.
        assertFalse(level.getBlockState(centre).getValue(MedicineVatBlock.BREWED));
        assertTrue(use(p, centre.south(), ItemStack.EMPTY).contains("murimcraft.body.vat.not_ready"));
    }
}
