package com.syrobex.murimcraft.forge;

import static com.syrobex.murimcraft.BlockUse.count;
import static com.syrobex.murimcraft.BlockUse.place;
import static com.syrobex.murimcraft.BlockUse.use;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrobex.murimcraft.StartHarness;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

class ForgeBlocksJobTest {

    @Test
    void hearthLightsOnlyWithFuelAndGoesOutOnItsTickerOnceTheFuelIsBurnt() {
        ServerPlayer p = StartHarness.player("bl_hearth");
        BlockPos pos = new BlockPos(9001, 64, 9021);
        ServerLevel level = place(p, pos, SmithyBlocks.HEARTH.get());
        SmithingHearthBlockEntity hearth = (SmithingHearthBlockEntity) level.getBlockEntity(pos);
        ItemStack flint = new ItemStack(Items.FLINT_AND_STEEL);
        assertTrue(use(p, pos, flint).contains("murimcraft.smithy.no_fuel"));
        assertFalse(hearth.lit());
        assertEquals(0, flint.getDamageValue());
        use(p, pos, new ItemStack(Items.COAL));
        assertEquals(SmithingHearthBlockEntity.FUEL_TICKS, hearth.fuelTicks());
        use(p, pos, flint);
        assertTrue(hearth.lit());
        assertEquals(1, flint.getDamageValue());
        int ticks = 0;
        while (hearth.lit() && ticks < 20 * 60 * 5) {
            level.tick(() -> true);
            ticks++;
        }
        assertEquals(0, hearth.fuelTicks());
        assertFalse(level.getBlockState(pos).getValue(SmithingHearthBlock.LIT));
        assertTrue(ticks >= SmithingHearthBlockEntity.FUEL_TICKS);
    }

    @Test
    void anvilTakesOneBilletWorksItAndGivesItBack() {
        ServerPlayer p = StartHarness.player("bl_anvil");
        BlockPos pos = new BlockPos(9003, 64, 9021);
        ServerLevel level = place(p, pos, SmithyBlocks.ANVIL.get());
        MurimAnvilBlockEntity anvil = (MurimAnvilBlockEntity) level.getBlockEntity(pos);
        assertTrue(use(p, pos, new ItemStack(SmithyBlocks.SMITH_HAMMER.get())).contains("murimcraft.smithy.anvil_empty"));
        ItemStack billets = new ItemStack(SmithyBlocks.BILLET.get());
        use(p, pos, billets);
        assertTrue(billets.isEmpty());
        assertTrue(anvil.work().is(SmithyBlocks.BILLET.get()));
        assertTrue(level.getBlockState(pos).getValue(MurimAnvilBlock.WORKING));
        use(p, pos, ItemStack.EMPTY);
        assertTrue(anvil.work().isEmpty());
        assertFalse(level.getBlockState(pos).getValue(MurimAnvilBlock.WORKING));
        assertEquals(1, count(p, s -> s.is(SmithyBlocks.BILLET.get())));
    }

    @Test
    void quenchTroughFillsByTheBucketUpToSixRefusesMixingAndGivesWaterBack() {
        ServerPlayer p = StartHarness.player("bl_trough");
        BlockPos pos = new BlockPos(9005, 64, 9021);
        ServerLevel level = place(p, pos, SmithyBlocks.TROUGH.get());
        use(p, pos, new ItemStack(Items.WATER_BUCKET));
        assertTrue(p.getItemInHand(InteractionHand.MAIN_HAND).is(Items.BUCKET));
        assertEquals(3, QuenchTroughBlock.uses(level.getBlockState(pos)));
        use(p, pos, new ItemStack(Items.WATER_BUCKET));
        assertEquals(QuenchTroughBlock.MAX_USES, QuenchTroughBlock.uses(level.getBlockState(pos)));
        ItemStack full = new ItemStack(Items.WATER_BUCKET);
        assertTrue(use(p, pos, full).contains("murimcraft.smithy.trough_full"));
        assertTrue(full.is(Items.WATER_BUCKET));
        ItemStack oil = new ItemStack(SmithyBlocks.QUENCH_OIL.get());
        assertTrue(use(p, pos, oil).contains("murimcraft.smithy.trough_other"));
        assertEquals(1, oil.getCount());
        use(p, pos, new ItemStack(Items.BUCKET));
        assertTrue(p.getItemInHand(InteractionHand.MAIN_HAND).is(Items.WATER_BUCKET));
        assertEquals(3, QuenchTroughBlock.uses(level.getBlockState(pos)));
        assertEquals(QuenchTroughBlock.Fill.WATER, level.getBlockState(pos).getValue(QuenchTroughBlock.FILL));
    }
}
