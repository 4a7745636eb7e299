/*
 * Exercises the alchemy blocks through the BlockUse helpers: place puts a block, use presses it
 * with a given stack and returns the text sent, and count tallies matching items. Each test makes
 * its own StartHarness player and works at its own fixed coordinates, mostly 2 blocks apart along
 * x, so the blocks do not touch. Assertions check both the stacks handed in, which the blocks
 * shrink in place, and the block or block entity state afterwards. Some tests also drive time
 * directly, either with level ticks, random ticks or game-time jumps, to reach processing steps.
 */
package com.syrobex.murimcraft.alchemy;

import static com.syrobex.murimcraft.BlockUse.count;
import static com.syrobex.murimcraft.BlockUse.place;
import static com.syrobex.murimcraft.BlockUse.use;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrobex.murimcraft.StartHarness;
import com.syrobex.murimcraft.alchemy.divine.PillNight;
import com.syrobex.murimcraft.forge.convergence.ConvergenceCondition;
import com.syrobex.murimcraft.forge.convergence.ConvergenceRules;
import com.syrobex.murimcraft.forge.convergence.ConvergenceState;
import com.syrobex.murimcraft.forge.convergence.Light;
import com.syrobex.murimcraft.registry.HPItems;

import java.util.EnumMap;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LayeredCauldronBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;

class AlchemyBlocksJobTest {

    /**
     * One herb is ground per use: 3 spirit grass become 2, plus 1 powdered herb. An already
     * powdered herb is left at count 1, and the 5 sticks are untouched.
     */
    @Test
    void mortarGrindsOneHerbToPowderAndLeavesOtherItemsAlone() {
        ServerPlayer p = StartHarness.player("bl_mortar");
        BlockPos pos = new BlockPos(9001, 64, 9001);
        place(p, pos, ProcessingBlocks.MORTAR.get());
        ItemStack herbs = new ItemStack(AlchemyItems.SPIRIT_GRASS.get(), 3);
        use(p, pos, herbs);
        assertEquals(2, herbs.getCount());
        assertEquals(1, count(p, s -> s.is(AlchemyItems.SPIRIT_GRASS.get()) && HerbPrep.of(s) == HerbPrep.POWDER));
        ItemStack powder = HerbPrep.with(new ItemStack(AlchemyItems.SPIRIT_GRASS.get()), HerbPrep.POWDER);
        use(p, pos, powder);
        assertEquals(1, powder.getCount());
        ItemStack stone = new ItemStack(Items.STICK, 5);
        use(p, pos, stone);
        assertEquals(5, stone.getCount());
    }

    /**
     * The box takes the whole stack of 7 at once, and count() reports 1, so it counts stored
     * stacks rather than items. An empty-handed use on the empty box yields the jade_box.empty
     * message; on a full box it returns all 7.
     */
    @Test
    void jadeBoxTakesWholeHerbStacksAndHandsThemBack() {
        ServerPlayer p = StartHarness.player("bl_jadebox");
        BlockPos pos = new BlockPos(9003, 64, 9001);
        ServerLevel level = place(p, pos, ProcessingBlocks.JADE_BOX.get());
        assertTrue(use(p, pos, ItemStack.EMPTY).contains("murimcraft.jade_box.empty"));
        ItemStack herbs = new ItemStack(AlchemyItems.LINGZHI.get(), 7);
        use(p, pos, herbs);
        assertTrue(herbs.isEmpty());
        JadeBoxBlockEntity box = (JadeBoxBlockEntity) level.getBlockEntity(pos);
        assertEquals(1, box.count());
        use(p, pos, ItemStack.EMPTY);
        assertEquals(0, box.count());
        assertEquals(7, count(p, s -> s.is(AlchemyItems.LINGZHI.get())));
    }

    /**
     * The rack hangs one herb per use (2 becomes 1). The first herb is aged a full drying period
     * before the second goes up, so HERBS reads 2 while driedCount is still 0. Drying only happens
     * when the block entity ticks.
     */
    @Test
    void dryingRackDriesHerbsOnItsTickAndHandsDownOnlyDriedOnes() {
        ServerPlayer p = StartHarness.player("bl_rack");
        BlockPos pos = new BlockPos(9005, 64, 9001);
        ServerLevel level = place(p, pos, ProcessingBlocks.DRYING_RACK.get());
        ItemStack herbs = new ItemStack(AlchemyItems.WILD_GINSENG.get(), 2);
        use(p, pos, herbs);
        assertEquals(1, herbs.getCount());
        DryingRackBlockEntity rack = (DryingRackBlockEntity) level.getBlockEntity(pos);
        rack.ageForTest(DryingRackBlockEntity.dryingTicks());
        use(p, pos, herbs);
        assertEquals(2, level.getBlockState(pos).getValue(DryingRackBlock.HERBS));
        assertEquals(0, rack.driedCount());
        assertFalse(level.getBlockState(pos).getValue(DryingRackBlock.DRIED));
        // the next tick on a multiple of 100 dries the aged herb; only it comes down
        level.setGameTime((level.getGameTime() / 100 + 1) * 100 - 1);
        level.tick(() -> true);
        assertEquals(1, rack.driedCount());
        // Only the dried herb comes down, leaving the fresh one on the rack.
        use(p, pos, ItemStack.EMPTY);
        assertEquals(1, rack.count());
        assertEquals(1, count(p, s -> s.is(AlchemyItems.WILD_GINSENG.get()) && HerbPrep.of(s) == HerbPrep.DRIED));
    }

    /**
     * Three uses consume three coal (5 becomes 2) and bring fuel to MAX_FUEL. A fourth is refused
     * with fuel_full and leaves the stack at 2. Flint and steel on a furnace with nothing in it is
     * refused, the furnace stays unlit and the flint takes no damage.
     */
    @Test
    void pillFurnaceTakesCoalUpToItsFuelCapAndWillNotLightEmpty() {
        ServerPlayer p = StartHarness.player("bl_furnace");
        BlockPos pos = new BlockPos(9007, 64, 9001);
        ServerLevel level = place(p, pos, FurnaceBlocks.CLAY.get());
        PillFurnaceBlockEntity furnace = (PillFurnaceBlockEntity) level.getBlockEntity(pos);
        ItemStack coal = new ItemStack(Items.COAL, 5);
        for (int i = 0; i < 3; i++) use(p, pos, coal);
        assertEquals(PillFurnaceBlockEntity.MAX_FUEL, furnace.fuelTicks());
        assertTrue(use(p, pos, coal).contains("murimcraft.furnace.fuel_full"));
        assertEquals(2, coal.getCount());
        ItemStack flint = new ItemStack(Items.FLINT_AND_STEEL);
        assertTrue(use(p, pos, flint).contains("murimcraft.furnace.empty"));
        assertFalse(level.getBlockState(pos).getValue(PillFurnaceBlock.LIT));
        assertEquals(0, flint.getDamageValue());
    }

    /**
     * The stone three blocks above the dark crop shades it. After 3000 random ticks each, the lit
     * crop reaches getMaxAge while the shaded one has not grown at all.
     */
    @Test
    void herbCropGrowsOnRandomTicksToRipeOnlyInLight() {
        ServerPlayer p = StartHarness.player("bl_crop");
        HerbCropBlock crop = HerbCrops.CROPS.get(0).block().get();
        BlockPos lit = new BlockPos(9009, 64, 9001);
        BlockPos dark = new BlockPos(9011, 64, 9001);
        ServerLevel level = place(p, lit, crop);
        place(p, dark, crop);
        level.setBlock(dark.above(3), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        for (int i = 0; i < 3000; i++) {
            level.getBlockState(lit).randomTick(level, lit, level.getRandom());
            level.getBlockState(dark).randomTick(level, dark, level.getRandom());
        }
        assertEquals(crop.getMaxAge(), crop.getAge(level.getBlockState(lit)));
        assertEquals(0, crop.getAge(level.getBlockState(dark)));
    }

    /**
     * x += 2 gives 9015, 9017 and 9019 for the three tiers. Each gets one coal and one spirit
     * grass before it is lit.
     */
    @Test
    void everyFurnaceTierRefinesAQiGatheringPillFromItsHerb() {
        ServerPlayer p = StartHarness.player("bl_refine");
        int x = 9013;
        for (var tier : List.of(FurnaceBlocks.CLAY, FurnaceBlocks.BRONZE, FurnaceBlocks.PURPLE_GOLD)) {
            BlockPos pos = new BlockPos(x += 2, 64, 9001);
            ServerLevel level = place(p, pos, tier.get());
            PillFurnaceBlockEntity furnace = (PillFurnaceBlockEntity) level.getBlockEntity(pos);
            use(p, pos, new ItemStack(Items.COAL));
            use(p, pos, new ItemStack(AlchemyItems.SPIRIT_GRASS.get()));
            use(p, pos, new ItemStack(Items.FLINT_AND_STEEL));
            assertTrue(furnace.lit());
            // Each tick the heat is pinned to the middle of the current brew's band (lo 40, hi 60
            // gives 50). The loop ends when the furnace goes out, or after 2000 ticks.
            for (int t = 0; furnace.lit() && t < 2000; t++) {
                FurnaceBrew brew = furnace.brew();
                furnace.holdHeat((brew.lo() + brew.hi()) / 2f);
                level.tick(() -> true);
            }
            assertTrue(furnace.output().is(AlchemyItems.QI_GATHERING_PILL.get()), furnace.output().toString());
            int before = count(p, s -> s.is(AlchemyItems.QI_GATHERING_PILL.get()));
            // An empty hand takes the pill out, so the player's pill count must rise.
            use(p, pos, ItemStack.EMPTY);
            assertTrue(count(p, s -> s.is(AlchemyItems.QI_GATHERING_PILL.get())) > before);
        }
    }

    /**
     * The herb stands on a grass block and is set to bracket 2. The careful harvest must send the
     * codex message to this player, record the herb in the player's mastery, and drop a spirit
     * grass item whose HerbAge is 2, matching the bracket.
     */
    @Test
    void carefulHarvestEntersTheHerbInTheCodexAndDropsItAtItsBracket() {
        ServerPlayer p = StartHarness.player("bl_harvest");
        BlockPos pos = new BlockPos(9021, 64, 9001);
        ServerLevel level = place(p, pos.below(), Blocks.GRASS_BLOCK);
        place(p, pos, plant("spirit_grass").setValue(WildHerbBlock.BRACKET, 2));
        String out = harvest(p, level, pos);
        assertTrue(out.contains("[to bl_harvest] murimcraft.herbalist.codex[item.murimcraft.spirit_grass, "), out);
        assertTrue(HerbalistAttachments.mastery(p).knows("spirit_grass"));
        assertTrue(level.getEntitiesOfClass(ItemEntity.class, new AABB(pos).inflate(2)).stream()
                .anyMatch(e -> e.getItem().is(AlchemyItems.SPIRIT_GRASS.get()) && HerbAge.of(e.getItem()) == 2));
    }

    @Test
    void aRareHerbWakesItsGuardianAndAGuardedHarvestIsStartled() {
        ServerPlayer p = StartHarness.player("bl_guardian");
        // The herb is placed relative to the player's position, and scan is given this player
        // only.
        BlockPos pos = p.blockPosition().offset(-6, 0, 5);
        ServerLevel level = place(p, pos.below(), Blocks.GRASS_BLOCK);
        // The herb is set to bracket 3, yet the startled harvest drops a plum blossom with HerbAge
        // 2, one below the bracket.
        place(p, pos, plant("plum_blossom").setValue(WildHerbBlock.BRACKET, 3));
        HerbGuardians.scan(level, List.of(p));
        RareHerbBlockEntity herb = (RareHerbBlockEntity) level.getBlockEntity(pos);
        assertTrue(herb.guardian().isPresent());
        assertTrue(HerbGuardians.guardianAlive(level, herb));
        String out = harvest(p, level, pos);
        assertTrue(out.contains("murimcraft.herb.startled"), out);
        assertTrue(level.getEntitiesOfClass(ItemEntity.class, new AABB(pos).inflate(2)).stream()
                .anyMatch(e -> e.getItem().is(AlchemyItems.PLUM_BLOSSOM.get()) && HerbAge.of(e.getItem()) == 2));
    }

    /**
     * Starts from a full water cauldron (LEVEL 3). Blood root alone then a bottle gives one
     * BLOOD_QI potion. Adding a phoenix flower afterwards and bottling again gives one INNER_FIRE
     * potion.
     */
    @Test
    void bloodRootAloneBottlesAsBloodQiAndAPhoenixFlowerAfterItAsInnerFire() {
        ServerPlayer p = StartHarness.player("bl_cauldron");
        BlockPos pos = new BlockPos(9025, 64, 9003);
        place(p, pos, Blocks.WATER_CAULDRON.defaultBlockState().setValue(LayeredCauldronBlock.LEVEL, 3));
        use(p, pos, new ItemStack(HPItems.BLOOD_ROOT.get()));
        use(p, pos, new ItemStack(Items.GLASS_BOTTLE));
        assertEquals(1, count(p, s -> potion(s, PotionFluidType.BLOOD_QI)));
        use(p, pos, new ItemStack(HPItems.PHOENIX_FLOWER.get()));
        use(p, pos, new ItemStack(Items.GLASS_BOTTLE));
        assertEquals(1, count(p, s -> potion(s, PotionFluidType.INNER_FIRE)));
    }

    @Test
    void aPillNightTheFurnaceRefusesTakesNoRootlessWater() {
        ServerPlayer p = StartHarness.player("bl_night");
        // Nothing is lit here, and only spirit grass goes into the furnace.
        BlockPos pos = new BlockPos(9027, 64, 9001);
        ServerLevel level = place(p, pos, FurnaceBlocks.PURPLE_GOLD.get());
        PillFurnaceBlockEntity furnace = (PillFurnaceBlockEntity) level.getBlockEntity(pos);
        use(p, pos, new ItemStack(AlchemyItems.SPIRIT_GRASS.get()));
        // Two rootless waters are added to the inventory; a successful begin must consume exactly
        // one.
        p.getInventory().add(new ItemStack(AlchemyItems.ROOTLESS_WATER.get(), 2));
        EnumMap<ConvergenceCondition, Light> lights = new EnumMap<>(ConvergenceCondition.class);
        lights.put(ConvergenceCondition.STARS, Light.LIT);
        // A state whose verdict is true, with only STARS lit, aimed at the
        // heaven_earth_divine_pill.
        ConvergenceState ready = new ConvergenceState(lights, List.of(), null,
                Identifier.fromNamespaceAndPath("murimcraft", "heaven_earth_divine_pill"), 1, 1, null, null, null,
                null, false, new ConvergenceRules.Verdict(true, "", null));
        // begin returns null when the night starts, and otherwise returns a message key.
        assertNull(PillNight.begin(level, p, furnace, ready));
        assertEquals(1, count(p, s -> s.is(AlchemyItems.ROOTLESS_WATER.get())));
        // The furnace already holds this night, so a second begin is refused and costs nothing.
        assertEquals("murimcraft.pill_mirror.refuse.burning", PillNight.begin(level, p, furnace, ready));
        assertEquals(1, count(p, s -> s.is(AlchemyItems.ROOTLESS_WATER.get())));
    }

    /**
     * True only for a vanilla potion stack whose contents hold the same potion as the given fluid
     * type; a stack without POTION_CONTENTS fails the null check.
     */
    private static boolean potion(ItemStack s, PotionFluidType type) {
        PotionContents contents = s.get(DataComponents.POTION_CONTENTS);
        return s.is(Items.POTION) && contents != null
                && contents.potion().filter(h -> h.value() == type.getPotion().value()).isPresent();
    }

    /**
     * Looks up the wild herb registered under murimcraft:<herb> and throws if there is none.
     */
    private static BlockState plant(String herb) {
        return WildHerbs.of(Identifier.fromNamespaceAndPath("murimcraft", herb)).orElseThrow().block().get()
                .defaultBlockState();
    }

    /** Sneaks and presses on the plant with a bare hand until the careful harvest is done. */
    private static String harvest(ServerPlayer p, ServerLevel level, BlockPos pos) {
        // Collects every message from the presses so callers can search the whole run.
        StringBuilder out = new StringBuilder();
        p.setShiftKeyDown(true);
        // Stops as soon as the block is no longer a WildHerbBlock, or after 20 presses.
        for (int i = 0; i < 20 && level.getBlockState(pos).getBlock() instanceof WildHerbBlock; i++) {
            out.append(use(p, pos, ItemStack.EMPTY));
            // Moves game time 4 ticks after each press, so each press falls on a later tick.
            level.setGameTime(level.getGameTime() + 4);
        }
        // Sneaking is switched off again so later uses by the same player are plain presses.
        p.setShiftKeyDown(false);
        return out.toString();
    }
}
