package com.syrobex.murimcraft.forge;

import static com.syrobex.murimcraft.BlockUse.count;
import static com.syrobex.murimcraft.BlockUse.payloads;
import static com.syrobex.murimcraft.BlockUse.place;
import static com.syrobex.murimcraft.BlockUse.use;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrobex.murimcraft.StartHarness;
import com.syrobex.murimcraft.item.MurimItems;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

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
    @Test
    void aBlankFromTheHearthIsFoldedQuenchedNamedAndGroundIntoAGradedJian() {
        ServerPlayer p = StartHarness.player("bl_smith");
        BlockPos hearthPos = new BlockPos(9011, 64, 9021);
        BlockPos anvilPos = hearthPos.east(2);
        BlockPos troughPos = hearthPos.south(2);
        BlockPos stonePos = anvilPos.south(2);
        ServerLevel level = place(p, hearthPos, SmithyBlocks.HEARTH.get());
        place(p, anvilPos, SmithyBlocks.ANVIL.get());
        place(p, troughPos, SmithyBlocks.TROUGH.get());
        place(p, stonePos, Blocks.GRINDSTONE);
        p.teleportTo(level, hearthPos.getX() + 1.5, 64, hearthPos.getZ() + 1.5, java.util.Set.of(), 0f, 0f, false);
        SmithingHearthBlockEntity hearth = (SmithingHearthBlockEntity) level.getBlockEntity(hearthPos);
        MurimAnvilBlockEntity anvil = (MurimAnvilBlockEntity) level.getBlockEntity(anvilPos);
        use(p, hearthPos, new ItemStack(Items.COAL));
        use(p, hearthPos, new ItemStack(Items.FLINT_AND_STEEL));
        use(p, troughPos, new ItemStack(Items.WATER_BUCKET));
        ItemStack ingots = new ItemStack(SmithyBlocks.BRONZE_INGOT.get(), 3);
        // The hearth opens the blueprints for a hand of a known metal; the chosen shape starts the blank.
        assertTrue(payloads(p, () -> use(p, hearthPos, ingots)).stream()
                .anyMatch(x -> x instanceof ForgePlanPayloads.OpenLedger));
        NetworkRegistry.deliverToServer(new ForgePlanPayloads.Choice(hearthPos, ForgePlanPayloads.CONFIRM,
                Identifier.fromNamespaceAndPath("murimcraft", "jian")), p);
        assertTrue(ingots.isEmpty());
        assertTrue(hearth.work().is(SmithyBlocks.BILLET.get()));
        hearth.setHeatForTest(84f);
        p.setShiftKeyDown(true);
        use(p, hearthPos, ItemStack.EMPTY);
        p.setShiftKeyDown(false);
        ItemStack billet = p.getMainHandItem();
        use(p, anvilPos, billet);
        ItemStack hammer = new ItemStack(SmithyBlocks.SMITH_HAMMER.get());
        String out = "";
        for (int i = 0; i < 8; i++) out += use(p, anvilPos, hammer);
        assertTrue(out.contains("murimcraft.smithy.folded[2]"), out);
        use(p, anvilPos, ItemStack.EMPTY);
        use(p, troughPos, p.getMainHandItem());
        ItemStack rough = p.getMainHandItem();
        assertTrue(rough.is(MurimItems.JIAN.get()) && Smithing.isRough(rough));
        use(p, anvilPos, rough);
        p.setShiftKeyDown(true);
        assertTrue(payloads(p, () -> use(p, anvilPos, ItemStack.EMPTY)).stream()
                .anyMatch(x -> x instanceof ForgePlanPayloads.OpenNaming));
        p.setShiftKeyDown(false);
        NetworkRegistry.deliverToServer(new ForgePlanPayloads.Name(anvilPos, "Frost"), p);
        use(p, anvilPos, ItemStack.EMPTY);
        out = "";
        for (int i = 0; i < 3; i++) {
            out += use(p, stonePos, p.getMainHandItem());
            level.setGameTime(level.getGameTime() + Smithing.STROKE_TICKS);
        }
        ItemStack done = p.getMainHandItem();
        assertTrue(out.contains("[to bl_smith] murimcraft.smithy.finished[murimcraft.forge.grade.common"), out);
        assertTrue(done.is(MurimItems.JIAN.get()) && !Smithing.isRough(done));
        assertEquals("Frost", done.getHoverName().getString());
        assertEquals("murimcraft:bronze", ForgeGrades.of(done).material());
        assertTrue(SmithMastery.of(p).points() > 0);
    }

    @Test
    void aGradedPieceOnTheAnvilBesideALitHearthTakesAModifierChosenInItsPlan() {
        ServerPlayer p = StartHarness.player("bl_reforge");
        BlockPos hearthPos = new BlockPos(9051, 64, 9061);
        BlockPos anvilPos = hearthPos.east(2);
        ServerLevel level = place(p, hearthPos, SmithyBlocks.HEARTH.get());
        place(p, anvilPos, SmithyBlocks.ANVIL.get());
        p.teleportTo(level, hearthPos.getX() + 1.5, 64, hearthPos.getZ() + 1.5, java.util.Set.of(), 0f, 0f, false);
        use(p, hearthPos, new ItemStack(Items.COAL));
        use(p, hearthPos, new ItemStack(Items.FLINT_AND_STEEL));
        ItemStack piece = ForgeGrades.apply(level.registryAccess(), new ItemStack(MurimItems.JIAN.get()),
                ForgeGrade.of(ForgeGrade.Grade.FINE, ForgeGrade.Quality.MID));
        use(p, anvilPos, piece);
        Identifier edge = Identifier.fromNamespaceAndPath("murimcraft", "edge");
        p.setShiftKeyDown(true);
        assertTrue(payloads(p, () -> use(p, anvilPos, ItemStack.EMPTY)).stream().anyMatch(x -> x instanceof ForgePlanPayloads.Plan plan
                && plan.reforge() && plan.rows().stream().anyMatch(r -> r.id().equals(edge) && r.refusal() == 0)));
        p.setShiftKeyDown(false);
        NetworkRegistry.deliverToServer(new ForgePlanPayloads.Choice(anvilPos, 1, edge), p);
        MurimAnvilBlockEntity anvil = (MurimAnvilBlockEntity) level.getBlockEntity(anvilPos);
        assertEquals(java.util.List.of(edge), anvil.work().get(MurimItems.FORGE_MODIFIERS.get()));
    }
}

