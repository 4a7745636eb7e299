/*
 * Groups the deferred registry handles for one PotionFluidType: its fluid type, source and flowing
 * fluids, liquid block, and bucket item. Code that registers or looks up a potion fluid can then
 * pass all six around as one value.
 */
package com.syrobex.murimcraft.alchemy;

import net.minecraft.world.item.BucketItem;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.material.Fluid;
import net.neoforged.neoforge.fluids.FluidType;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;

public record FluidEntry(
        PotionFluidType type,
        DeferredHolder<FluidType, FluidType> fluidType,
        DeferredHolder<Fluid, Fluid> source,
        DeferredHolder<Fluid, Fluid> flowing,
        DeferredHolder<Block, LiquidBlock> block,
        DeferredItem<BucketItem> bucket
) {}
