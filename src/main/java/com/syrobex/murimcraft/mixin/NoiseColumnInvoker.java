package com.syrobex.murimcraft.mixin;

import java.util.OptionalInt;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Aquifer;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;

import org.apache.commons.lang3.mutable.MutableObject;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Exposes {@link NoiseBasedChunkGenerator#iterateNoiseColumn} and the generator's global fluid picker,
 * so a column can be sampled exactly as the world generator does.
 */
@Mixin(NoiseBasedChunkGenerator.class)
public interface NoiseColumnInvoker {

    /**
     * The same call the generator uses, so a sampled column matches generated terrain.
     */
    @Invoker("iterateNoiseColumn")
    OptionalInt murimcraft$iterate(LevelHeightAccessor level, RandomState random, int x, int z,
                                   MutableObject<NoiseColumn> deposit,
                                   Predicate<BlockState> stopAtEmpty);

    /** The generator's global fluid picker. */
    @Accessor("globalFluidPicker")
    Supplier<Aquifer.FluidPicker> murimcraft$fluidPicker();
}
