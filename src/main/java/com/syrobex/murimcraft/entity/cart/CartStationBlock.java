/*
 * Defines the cart station block, one class serving as both loader and unloader, told apart by a
 * kind fixed at construction. It creates a CartStationBlockEntity and gives it a ticker only on
 * the server. It defines no use handlers, so clicks on it get the inherited behaviour.
 */
package com.syrobex.murimcraft.entity.cart;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/** A cart loader or unloader: the block whose entity moves items between a store and a cart. */
public final class CartStationBlock extends BaseEntityBlock {
    /**
     * Not a state property, so the kind is set per registered block and cannot change once the
     * block is placed.
     */
    private final CartStation.Kind kind;

    public CartStationBlock(CartStation.Kind kind, BlockBehaviour.Properties properties) {
        super(properties);
        this.kind = kind;
    }

    @Override
    public MapCodec<? extends BaseEntityBlock> codec() {
        // Each call builds a fresh codec that captures this block's kind, since the kind is not
        // part of Properties.
        return simpleCodec(p -> new CartStationBlock(kind, p));
    }

    /**
     * The kind is exposed here for other code to read; the block itself uses it only in codec().
     */
    public CartStation.Kind kind() {
        return kind;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // One entity class serves both kinds.
        return new CartStationBlockEntity(pos, state);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    public <T extends BlockEntity> @Nullable BlockEntityTicker<T> getTicker(Level level, BlockState state,
                                                                          BlockEntityType<T> type) {
        // Items move on the server only.
        return level.isClientSide() ? null
            : createTickerHelper(type, CartStationBlocks.STATION_ENTITY.get(), CartStationBlockEntity::serverTick);
    }
}
