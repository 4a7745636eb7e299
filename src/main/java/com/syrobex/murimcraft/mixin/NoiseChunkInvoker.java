/*
 * Mixin interface cast onto NoiseChunk so outside code can call its interpolated-state lookup and
 * set its interpolating field.
 */
package com.syrobex.murimcraft.mixin;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.NoiseChunk;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Exposes NoiseChunk's interpolated state getter and its interpolating flag. */
@Mixin(NoiseChunk.class)
public interface NoiseChunkInvoker {

    @Invoker("getInterpolatedState")
    BlockState murimcraft$state();

    /**
     * Its void, one-argument shape makes this a field setter, not a getter.
     */
    @Accessor("interpolating")
    void murimcraft$setInterpolating(boolean interpolating);
}
