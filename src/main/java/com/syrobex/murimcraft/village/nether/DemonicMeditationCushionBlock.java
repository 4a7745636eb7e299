/*
 * Defines a low, horizontally facing cushion block, registered twice (a crimson demonic variant
 * and a straw variant) with block items added to the functional-blocks creative tab. Using either
 * cushion on the server toggles meditation through CultivationLoop: it stops a running session,
 * and otherwise starts one, first snapping the player onto the cushion with soul particles when in
 * the Nether. meditationFactor reports the doubled rate for a player in the Nether at or above any
 * cushion, and hint turns that into an overlay message. claim and release flip the shared OCCUPIED
 * state, which the use and factor paths do not read.
 */
package com.syrobex.murimcraft.village.nether;

import com.mojang.serialization.MapCodec;
import com.syrobex.murimcraft.cultivation.CultivationLoop;
import com.syrobex.murimcraft.cultivation.Session;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * The demonic realm meditation cushion. Sitting on it in the Nether doubles the
 * meditation factor. It can be claimed and released as an occupied seat.
 */
public final class DemonicMeditationCushionBlock extends HorizontalDirectionalBlock {
    /**
     * Rebuilds the block from its properties alone, since neither variant carries extra
     * constructor data.
     */
    public static final MapCodec<DemonicMeditationCushionBlock> CODEC = simpleCodec(DemonicMeditationCushionBlock::new);

    public static final BooleanProperty OCCUPIED = BlockStateProperties.OCCUPIED;
    public static final String DENSE_QI_KEY = "block.murimcraft.demonic_meditation_cushion.dense";
    public static final float DENSE_QI = 2.0F;

    /**
     * A 14×5×14-pixel pad inset one pixel on each side, so its top sits at 5/16 ≈ 0.3125 of a
     * block.
     */
    private static final VoxelShape SHAPE = Block.box(1, 0, 1, 15, 5, 15);

    private static final DeferredRegister.Blocks BLOCKS =
            DeferredRegister.createBlocks("murimcraft");
    private static final DeferredRegister.Items ITEMS =
            DeferredRegister.createItems("murimcraft");

    /**
     * Both variants use this class, so isSeat and meditationFactor treat the straw cushion the
     * same as the demonic one.
     */
    public static final DeferredBlock<DemonicMeditationCushionBlock> BLOCK =
            BLOCKS.registerBlock("demonic_meditation_cushion", DemonicMeditationCushionBlock::new,
                    p -> p.mapColor(MapColor.CRIMSON_NYLIUM)
                            .strength(0.2F).sound(SoundType.WOOL).noOcclusion());
    public static final DeferredItem<?> ITEM =
            ITEMS.registerSimpleBlockItem(BLOCK);

    /** The plain straw cushion. */
    public static final DeferredBlock<DemonicMeditationCushionBlock> STRAW =
            BLOCKS.registerBlock("meditation_cushion", DemonicMeditationCushionBlock::new,
                    p -> p.mapColor(MapColor.COLOR_YELLOW)
                            .strength(0.2F).sound(SoundType.GRASS).noOcclusion());
    public static final DeferredItem<?> STRAW_ITEM =
            ITEMS.registerSimpleBlockItem(STRAW);

    public DemonicMeditationCushionBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Every placed cushion starts unoccupied, and placement only overrides FACING.
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(OCCUPIED, false));
    }

    @Override
    public MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    /**
     * Must receive the mod bus so both deferred registers fire. The tab listener only calls get()
     * when the tab event arrives, which is after registration.
     */
    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        modBus.addListener((BuildCreativeModeTabContentsEvent event) -> {
            if (event.getTabKey() == CreativeModeTabs.FUNCTIONAL_BLOCKS) {
                event.accept(ITEM.get());
                event.accept(STRAW_ITEM.get());
            }
        });
    }

    /**
     * Matches by class, so both registered variants count as seats.
     */
    public static boolean isSeat(BlockState state) {
        return state.getBlock() instanceof DemonicMeditationCushionBlock;
    }

    public static boolean isFree(BlockState state) {
        return isSeat(state) && !state.getValue(OCCUPIED);
    }

    /**
     * Does nothing for a non-seat or an already occupied seat, so repeated claims are harmless;
     * UPDATE_ALL notifies neighbours and sends the change to clients.
     */
    public static void claim(Level level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        if (isSeat(state) && !state.getValue(OCCUPIED)) {
            level.setBlock(pos, state.setValue(OCCUPIED, true), Block.UPDATE_ALL);
        }
    }

    /**
     * The mirror of claim: it only writes when the seat is currently occupied.
     */
    public static void release(Level level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        if (isSeat(state) && state.getValue(OCCUPIED)) {
            level.setBlock(pos, state.setValue(OCCUPIED, false), Block.UPDATE_ALL);
        }
    }

    /** Dense qi when seated on a cushion in the Nether, 1× otherwise. */
    public static float meditationFactor(ServerPlayer player) {
        // Outside the Nether the factor is always 1, even on a cushion.
        if (player.level().dimension() != Level.NETHER) {
            return 1.0F;
        }
        // A cushion at the feet or directly below counts as seated.
        BlockPos at = player.blockPosition();
        if (isSeat(player.level().getBlockState(at)) || isSeat(player.level().getBlockState(at.below()))) {
            return DENSE_QI;
        }
        return 1.0F;
    }

    /** Tell the kneeler what the pressure means while they settle in. */
    public static void hint(ServerPlayer player) {
        // Only fires when meditationFactor returns DENSE_QI, i.e. on a cushion in the Nether.
        if (meditationFactor(player) > 1.0F) {
            player.sendOverlayMessage(Component.translatable(DENSE_QI_KEY));
        }
    }

    public static InteractionResult interact(BlockState state, Level level, BlockPos pos, Player player) {
        // The client reports success without acting so the hand swings; all state changes happen
        // on the server.
        if (level.isClientSide()) {
            return InteractionResult.SUCCESS;
        }
        if (player instanceof ServerPlayer sp) {
            // A second use while meditating ends the session instead of restarting it.
            if (Session.of(sp).meditating()) {
                CultivationLoop.stopMeditation(sp, "murimcraft.meditate.stop");
                return InteractionResult.SUCCESS;
            }
            // In the Nether, seat the player on the cushion with a burst of soul particles.
            if (level.dimension() == Level.NETHER) {
                // Centres the player on the block at y+0.35, just above the 0.3125 top of the pad,
                // keeping their current look direction.
                sp.snapTo(pos.getX() + 0.5, pos.getY() + 0.35, pos.getZ() + 0.5,
                        sp.getYRot(), sp.getXRot());
                sp.setOnGround(true);
                if (level instanceof ServerLevel sl) {
                    // Eight soul particles spread 0.2/0.15/0.2 around a point just above the pad,
                    // at speed 0.01.
                    sl.sendParticles(ParticleTypes.SOUL, pos.getX() + 0.5, pos.getY() + 0.6, pos.getZ() + 0.5,
                            8, 0.2, 0.15, 0.2, 0.01);
                }
            }
            // Outside the Nether meditation still starts, but without repositioning or particles.
            CultivationLoop.startMeditation(sp);
            return InteractionResult.SUCCESS;
        }
        // Reached only by a server-side non-ServerPlayer, leaving the use to other handlers.
        return InteractionResult.PASS;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
            Player player, BlockHitResult hit) {
        return interact(state, level, pos, player);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return SHAPE;
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        // Collision uses the same pad as the outline, which is what lets a player stand on its
        // top.
        return SHAPE;
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Faces the cushion back toward the player who placed it.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // Both properties must be declared here, or the setValue calls in the constructor and in
        // claim would fail.
        builder.add(FACING, OCCUPIED);
    }
}
