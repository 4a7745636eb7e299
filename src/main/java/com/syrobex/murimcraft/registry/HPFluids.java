/*
 * Creates, for each PotionFluidType constant, a fluid type, source and flowing fluids, a liquid
 * block and a bucket, and stores the holders in an enum map filled once by the static initializer.
 * The block and bucket go onto the shared HPBlocks and HPItems registers. The fluids reach their
 * source, flowing form, block and bucket through suppliers that look the entry up in the map. This
 * works because the suppliers run only when the registers fire, after the map is full. A drip of
 * one of these fluids into the cauldron position sets a level 1 brewing cauldron there.
 */
package com.syrobex.murimcraft.registry;

import com.syrobex.murimcraft.alchemy.BrewingCauldronBlock;
import com.syrobex.murimcraft.alchemy.CauldronMixingHandler;
import com.syrobex.murimcraft.alchemy.FluidEntry;
import com.syrobex.murimcraft.alchemy.PotionFluidBlock;
import com.syrobex.murimcraft.alchemy.PotionFluidType;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.BucketItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.material.FlowingFluid;
import net.minecraft.world.level.material.Fluid;
import net.neoforged.neoforge.common.SoundActions;
import net.neoforged.neoforge.fluids.BaseFlowingFluid;
import net.neoforged.neoforge.fluids.FluidType;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/** Registers a fluid type, source and flowing fluids, a block and a bucket for each potion fluid type. */
public class HPFluids {

    public static final DeferredRegister<FluidType> FLUID_TYPES = DeferredRegister.create(
            NeoForgeRegistries.Keys.FLUID_TYPES, "murimcraft");

    public static final DeferredRegister<Fluid> FLUIDS =
            DeferredRegister.create(Registries.FLUID, "murimcraft");

    /**
     * Every enum constant gets an entry when the class loads, so get returns null only for a null
     * type.
     */
    private static final Map<PotionFluidType, FluidEntry> ENTRIES = new EnumMap<>(PotionFluidType.class);

    static {
        // All registration for these fluids happens here, on first load of the class, and not in a
        // separate method.
        for (PotionFluidType t : PotionFluidType.values()) {
            ENTRIES.put(t, registerFluid(t));
        }
    }

    public static FluidEntry get(PotionFluidType type) {
        return ENTRIES.get(type);
    }

    public static Iterable<FluidEntry> allEntries() {
        // Returns a live view of the map values in enum declaration order.
        return ENTRIES.values();
    }

    private static FluidEntry registerFluid(PotionFluidType type) {
        String id = type.getId();

        // Poison types cannot put out fire, and canConvertToSource(false) stops two source blocks
        // from creating new sources.
        DeferredHolder<FluidType, FluidType> fluidType = FLUID_TYPES.register(id, () ->
                new FluidType(FluidType.Properties.create()
                        .viscosity(type.getViscosity())
                        .density(type.getDensity())
                        .canExtinguish(!type.isPoison())
                        .canConvertToSource(false)
                        .sound(SoundActions.BUCKET_FILL, SoundEvents.BUCKET_FILL)
                        .sound(SoundActions.BUCKET_EMPTY, SoundEvents.BUCKET_EMPTY)
                        .addDripstoneDripping(0.17578125F, ParticleTypes.DRIPPING_DRIPSTONE_WATER, HPBlocks.BREWING_CAULDRON.get(), SoundEvents.POINTED_DRIPSTONE_DRIP_WATER_INTO_CAULDRON)) {
                    @Override
                    public boolean handleCauldronDrip(Fluid fluid, Level level, BlockPos cauldronPos) {
                        // getDripInfo is set because addDripstoneDripping was called, and both the
                        // source and flowing fluids are FlowingFluid subclasses, so this check
                        // passes for either.
                        if (fluid instanceof FlowingFluid && getDripInfo() != null) {
                            // Replaces the block at the position with a level 1 brewing cauldron,
                            // emits a block change game event for vibration listeners, then
                            // records the fluid type and amount 1 in CauldronMixingHandler.
                            BlockState brewingState = HPBlocks.BREWING_CAULDRON.get().defaultBlockState()
                                    .setValue(BrewingCauldronBlock.LEVEL, 1);
                            level.setBlockAndUpdate(cauldronPos, brewingState);
                            level.gameEvent(GameEvent.BLOCK_CHANGE, cauldronPos, GameEvent.Context.of(brewingState));
                            CauldronMixingHandler.setupDripFill(level, cauldronPos, type, 1);
                            SoundEvent sound = getSound(null, level, cauldronPos, SoundActions.CAULDRON_DRIP);
                            if (sound != null) {
                                // Volume 2.0 and a pitch picked between 0.9 and 1.0; returning
                                // true tells the caller the drip was handled.
                                level.playSound(null, cauldronPos, sound, SoundSource.BLOCKS, 2.0F, level.getRandom().nextFloat() * 0.1F + 0.9F);
                            }
                            return true;
                        }
                        return false;
                    }
                }
        );

        // Source and flowing each get their own properties object, built from the same type
        // settings.
        DeferredHolder<Fluid, Fluid> source = FLUIDS.register(id + "_source", () ->
                new BaseFlowingFluid.Source(fluidProperties(type, fluidType)));
        DeferredHolder<Fluid, Fluid> flowing = FLUIDS.register(id + "_flowing", () ->
                new BaseFlowingFluid.Flowing(fluidProperties(type, fluidType)));

        // Copies water's legacy block properties; the id must be set on the properties before
        // construction and is built from the same namespace and path that the register uses.
        DeferredHolder<Block, LiquidBlock> block = HPBlocks.BLOCKS.register(id + "_fluid", key ->
                new PotionFluidBlock(type, (FlowingFluid) source.get(),
                net.minecraft.world.level.block.state.BlockBehaviour.Properties.ofLegacyCopy(net.minecraft.world.level.block.Blocks.WATER)
                        .setId(net.minecraft.resources.ResourceKey.create(Registries.BLOCK, Identifier.fromNamespaceAndPath("murimcraft", id + "_fluid")))
                        .noCollision()
                        .strength(100.0F)
                        .noLootTable()));

        // Buckets stack to 1 and leave an empty bucket behind when used in crafting.
        DeferredItem<BucketItem> bucket = HPItems.ITEMS.register(id + "_bucket", itemKey ->
                new BucketItem(source.get(),
                        new Item.Properties()
                                .setId(net.minecraft.resources.ResourceKey.create(Registries.ITEM, itemKey))
                                .stacksTo(1)
                                .craftRemainder(Items.BUCKET)));

        return new FluidEntry(type, fluidType, source, flowing, block, bucket);
    }

    private static BaseFlowingFluid.Properties fluidProperties(PotionFluidType type, DeferredHolder<FluidType, FluidType> fluidType) {
        String id = type.getId();
        // The lambdas read ENTRIES, which holds this type only after registerFluid returns, so
        // they must not run before the static initializer has finished.
        return new BaseFlowingFluid.Properties(
                fluidType,
                () -> get(type).source().get(),
                () -> get(type).flowing().get())
                .bucket(() -> get(type).bucket().get())
                .block(() -> get(type).block().get())
                .slopeFindDistance(type.getSlopeDistance())
                .levelDecreasePerBlock(type.getLevelDecrease())
                .tickRate(type.getTickRate());
    }
}
