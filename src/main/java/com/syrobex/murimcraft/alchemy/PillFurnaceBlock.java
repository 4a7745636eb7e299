/*
 * Defines the pill furnace block, built with a tier number, whose state shows whether it burns,
 * whether it is cracked and a heat band from 0 to 4. A use with an item in hand goes to the
 * entity's useWith together with the hand and stack; an empty hand is sent through useWithoutItem
 * to useEmpty. The entity ticks on both sides, clientTick on the client and serverTick on the
 * server, both bound to FurnaceBlocks.TYPE. The outline is one fixed box a little smaller than a
 * full block.
 */
package com.syrobex.murimcraft.alchemy;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/**
 * A pill furnace of one tier (1 clay, 2 bronze, 3 purple gold). Everything it does is in its
 * {@link PillFurnaceBlockEntity}; the state shows whether it burns, its heat band (0–4, see
 * {@link FurnaceModel#band}) and whether it is cracked.
 */
public class PillFurnaceBlock extends BaseEntityBlock {

    /**
     * Set by the entity rather than here; the block only declares the property and starts it
     * false.
     */
    public static final BooleanProperty LIT = BooleanProperty.create("lit");
    public static final BooleanProperty CRACKED = BooleanProperty.create("cracked");
    /**
     * The range 0 to 4 gives five possible bands, and any value outside it would be rejected by
     * setValue.
     */
    public static final IntegerProperty HEAT_BAND = IntegerProperty.create("heat_band", 0, 4);

    /**
     * In sixteenths of a block: 1 to 15 on x and z and 0 to 14 on y, so the furnace is 14 wide and
     * 14 tall, with a 1-pixel gap at each side and 2 above. Since the collision shape defaults to
     * getShape, the player collides with this same box.
     */
    private static final VoxelShape SHAPE = Block.box(1, 0, 1, 15, 14, 15);

    /** The furnace tier. */
    public final int tier;

    public PillFurnaceBlock(BlockBehaviour.Properties properties, int tier) {
        super(properties);
        this.tier = tier;
        // A new furnace starts unlit, whole and in band 0.
        registerDefaultState(stateDefinition.any().setValue(LIT, false).setValue(CRACKED, false)
                .setValue(HEAT_BAND, 0));
    }

    @Override
    public MapCodec<? extends BaseEntityBlock> codec() {
        // There is no static codec because the tier is not part of Properties; each call builds a
        // fresh codec that captures this block's tier.
        return simpleCodec(p -> new PillFurnaceBlock(p, tier));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(LIT, CRACKED, HEAT_BAND);
    }

    @Override
    public @Nullable BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new PillFurnaceBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> @Nullable BlockEntityTicker<T> getTicker(Level level, BlockState state,
            BlockEntityType<T> type) {
        // Both branches yield a ticker, so the entity runs every tick on the client as well as on
        // the server; createTickerHelper returns null only when type is not FurnaceBlocks.TYPE.
        return level.isClientSide()
                ? createTickerHelper(type, FurnaceBlocks.TYPE.get(), PillFurnaceBlockEntity::clientTick)
                : createTickerHelper(type, FurnaceBlocks.TYPE.get(), PillFurnaceBlockEntity::serverTick);
    }

    @Override
    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
            Player player, InteractionHand hand, BlockHitResult hit) {
        // Rerouting the empty stack means useWith is never called with an empty stack.
        if (stack.isEmpty()) return InteractionResult.TRY_WITH_EMPTY_HAND;
        // PASS if the furnace entity is missing at pos.
        return level.getBlockEntity(pos) instanceof PillFurnaceBlockEntity furnace
                ? furnace.useWith(player, hand, stack) : InteractionResult.PASS;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
            BlockHitResult hit) {
        // The empty-hand path likewise needs the entity and otherwise passes.
        return level.getBlockEntity(pos) instanceof PillFurnaceBlockEntity furnace
                ? furnace.useEmpty(player) : InteractionResult.PASS;
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // The same box is returned for every state, lit or cracked.
        return SHAPE;
    }
}
