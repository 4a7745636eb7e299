/*
 * A cauldron-shaped brewing block whose fill is a three-step LEVEL property that drives both its
 * content height and its comparator output. It accepts stalactite drips only of fluids registered
 * in HPFluids and passes each accepted drip to CauldronMixingHandler. Each placed block gets a
 * BrewingCauldronBlockEntity, which keeps the mixing state.
 */
package com.syrobex.murimcraft.alchemy;

import com.mojang.serialization.MapCodec;
import com.syrobex.murimcraft.registry.HPFluids;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.cauldron.CauldronInteraction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.AbstractCauldronBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.material.Fluid;

import org.jspecify.annotations.Nullable;

/**
 * Murimcraft 연금솥 블록: 바닐라 가마솥(AbstractCauldronBlock) 확장.
 */
public class BrewingCauldronBlock extends AbstractCauldronBlock implements EntityBlock {

    public static final MapCodec<BrewingCauldronBlock> CODEC = simpleCodec(BrewingCauldronBlock::new);
    public static final IntegerProperty LEVEL = BlockStateProperties.LEVEL_CAULDRON;

    public BrewingCauldronBlock(BlockBehaviour.Properties properties) {
        // A fresh, empty dispatcher is passed, so none of the vanilla cauldrons' item interaction
        // maps apply to this block through it.
        super(properties, new CauldronInteraction.Dispatcher());
        // LEVEL_CAULDRON only ranges over 1 to 3, so the block has no empty state and always
        // starts holding one level.
        this.registerDefaultState(this.stateDefinition.any().setValue(LEVEL, 1));
    }

    @Override
    public MapCodec<BrewingCauldronBlock> codec() {
        return CODEC;
    }

    // LEVEL 3 = 가득 참
    @Override
    public boolean isFull(BlockState state) {
        // Drips stop here because receiveStalactiteDrip checks this first.
        return state.getValue(LEVEL) == 3;
    }

    @Override
    protected double getContentHeight(BlockState state) {
        // Height grows by 3/16 per level: level 1 gives 9/16 (0.5625) and level 3 gives 15/16
        // (0.9375). The base class uses it to decide whether an entity is inside the contents.
        return (6.0 + (double) state.getValue(LEVEL) * 3.0) / 16.0;
    }

    @Override
    protected int getAnalogOutputSignal(BlockState state, Level level, BlockPos pos, Direction direction) {
        // Comparators read the raw level directly, giving a signal of 1 to 3.
        return state.getValue(LEVEL);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(LEVEL);
    }

    @Override
    protected ItemStack getCloneItemStack(LevelReader level, BlockPos pos, BlockState state,
            boolean includeData) {
        // Pick-block yields a plain vanilla cauldron item, not an item for this block.
        return new ItemStack(Items.CAULDRON);
    }
    @Override
    protected boolean canReceiveStalactiteDrip(Fluid fluid) {
        // Scans every HPFluids entry on each call. isSame means either the source or the flowing
        // form of a registered fluid is accepted.
        return java.util.stream.StreamSupport.stream(HPFluids.allEntries().spliterator(), false)
                .anyMatch(entry -> entry.source().get().isSame(fluid));
    }

    @Override
    protected void receiveStalactiteDrip(BlockState state, Level level, BlockPos pos, Fluid fluid) {
        if (isFull(state)) return;
        // Level changes and mixing on a drip are left entirely to the handler; this block does not
        // set LEVEL itself.
        CauldronMixingHandler.handleDripLevelIncrease(level, pos, fluid, state);
    }

    @Override
    public @Nullable BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Created for every state of this block, so each placed cauldron has its own mix storage.
        return new BrewingCauldronBlockEntity(pos, state);
    }
}
