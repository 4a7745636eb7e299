/*
 * Defines the street-plaque block, a thin wooden post one block tall that carries a block entity,
 * together with the deferred registers that create both the block and its block-entity type under
 * the murimcraft namespace. register must be given the mod event bus before BLOCK or TYPE are
 * read, since both are resolved through those registers. The block's only state is a horizontal
 * axis, defaulting to X; newBlockEntity attaches the entity that holds the post's data, while the
 * block itself handles shape and rendering.
 */
package com.syrobex.murimcraft.village.city.names;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** The street post: a plaque block whose block entity records the city and
 *  street it names. */
public final class StreetPlaqueBlock extends BaseEntityBlock {

    /**
     * Built by simpleCodec from the block properties alone, so a plaque needs no other
     * construction data; codec() hands this back.
     */
    public static final MapCodec<StreetPlaqueBlock> CODEC = simpleCodec(StreetPlaqueBlock::new);

    private static final DeferredRegister.Blocks BLOCKS =
            DeferredRegister.createBlocks("murimcraft");
    private static final DeferredRegister<BlockEntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "murimcraft");

    /** The horizontal axis the plaque is set along. */
    public static final EnumProperty<Direction.Axis> AXIS = BlockStateProperties.HORIZONTAL_AXIS;

    /**
     * Registered as street_plaque: black on maps, hardness 2 and blast resistance 6, wood sounds;
     * noLootTable means breaking it drops nothing, and noOcclusion keeps neighbouring faces drawn
     * around the narrow post.
     */
    public static final DeferredBlock<StreetPlaqueBlock> BLOCK = BLOCKS.registerBlock(
            "street_plaque", StreetPlaqueBlock::new,
            p -> p.mapColor(MapColor.COLOR_BLACK).strength(2.0f, 6.0f)
                    .sound(SoundType.WOOD).noLootTable().noOcclusion());

    /**
     * BLOCK.get() can only be called once the block is registered, so the entity type is built
     * inside the supplier; it ties StreetPlaqueBlockEntity to this one block.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<StreetPlaqueBlockEntity>> TYPE =
            ENTITIES.register("street_plaque", () -> new BlockEntityType<>(
                    StreetPlaqueBlockEntity::new, BLOCK.get()));

    /** A thin post, one block tall. */
    private static final VoxelShape POST = Block.box(6.5, 0, 6.5, 9.5, 16, 9.5);

    public StreetPlaqueBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Setting AXIS here works only because createBlockStateDefinition adds the property.
        registerDefaultState(stateDefinition.any().setValue(AXIS, Direction.Axis.X));
    }

    @Override
    public MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ENTITIES.register(modBus);
    }

    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(AXIS);
    }
    @Override public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new StreetPlaqueBlockEntity(pos, state);
    }
    @Override protected RenderShape getRenderShape(BlockState state) { return RenderShape.MODEL; }
    /**
     * Selection and collision use the same centred post, 3 pixels square (6.5 to 9.5) by 16 high,
     * whatever the axis.
     */
    @Override protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos,
                                            CollisionContext ctx) { return POST; }
}
