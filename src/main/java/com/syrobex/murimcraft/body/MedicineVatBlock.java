/*
 * Defines the medicine vat block. Each part of the multi-block tub carries water, brewed and tint
 * flags plus its Tub part, and only the centre part holds a MedicineVatBlockEntity. A water bucket
 * fills every part; bath ingredients then go into the centre's block entity, up to the limit set
 * by the player's bath rules. The server ticker runs only while the centre holds water and is not
 * yet brewed. Shape, placement, neighbour updates and breaking are handed to Tub helpers. Using
 * the vat with an empty hand tries to enter the bath, and brewed parts give off smoke, bubbles and
 * now and then a sound on the client.
 */
package com.syrobex.murimcraft.body;

import com.mojang.serialization.MapCodec;

import java.util.Locale;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUtils;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/**
 * The medicine vat: a multi-block tub (see {@link Tub}) that is filled with a
 * water bucket, takes bath ingredients and brews them. Only the centre part
 * has a block entity.
 */
public final class MedicineVatBlock extends BaseEntityBlock {
    public static final MapCodec<MedicineVatBlock> CODEC = simpleCodec(MedicineVatBlock::new);

    /**
     * Serialized names are the lower-case constant names, for example FIRE becomes "fire", and are
     * used as the tint property values.
     */
    public enum Tint implements StringRepresentable {
        WATER, WOOD, FIRE, EARTH, METAL, BLOOD;
        public String getSerializedName() { return name().toLowerCase(Locale.ROOT); }
    }

    public static final BooleanProperty WATER = BooleanProperty.create("water");
    public static final BooleanProperty BREWED = BooleanProperty.create("brewed");
    public static final EnumProperty<Tint> TINT = EnumProperty.create("tint", Tint.class);

    /**
     * Built once and looked up by part in getShape.
     */
    private static final Map<Tub.Part, VoxelShape> SHAPES = Tub.shapes(1, 1, 3, 15);

    public MedicineVatBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // A new state starts as an empty, unbrewed centre part with the WATER tint.
        registerDefaultState(stateDefinition.any().setValue(WATER, false).setValue(BREWED, false)
                .setValue(TINT, Tint.WATER).setValue(Tub.PART, Tub.Part.CENTER));
    }

    @Override
    public MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(WATER, BREWED, TINT, Tub.PART);
    }

    @Override
    public @Nullable BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Outer parts get no block entity. Every interaction and the ticker therefore go through
        // the centre, found with Tub.center.
        return state.getValue(Tub.PART) == Tub.Part.CENTER ? new MedicineVatBlockEntity(pos, state) : null;
    }

    @Override
    public @Nullable BlockState getStateForPlacement(BlockPlaceContext context) {
        // Returning null cancels placement when the whole tub does not fit.
        return Tub.fits(context) ? defaultBlockState() : null;
    }

    // Places the remaining parts of the tub around the placed block.
    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // The other parts are placed only on the server, after the base placement has finished.
        if (!level.isClientSide()) Tub.placeParts(level, pos, state);
    }

    @Override
    protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess ticks, BlockPos pos,
            Direction direction, BlockPos neighbourPos, BlockState neighbourState, RandomSource random) {
        return Tub.updateShape(state, direction, neighbourState);
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        // Tub handles the drop before the base class breaks the block.
        Tub.preventDropFromCenter(level, pos, state, player);
        return super.playerWillDestroy(level, pos, state, player);
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        // The part turns with the structure so each part keeps its position relative to the
        // centre.
        return state.setValue(Tub.PART, state.getValue(Tub.PART).rotate(rotation));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        return state.setValue(Tub.PART, state.getValue(Tub.PART).mirror(mirror));
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) { return RenderShape.MODEL; }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter getter, BlockPos pos, CollisionContext context) {
        return SHAPES.get(state.getValue(Tub.PART));
    }

    @Override
    public <T extends BlockEntity> @Nullable BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Returns null except on the server for a filled, unbrewed centre part, so the block
        // entity ticks only between filling and brewing.
        return !level.isClientSide() && state.getValue(Tub.PART) == Tub.Part.CENTER && state.getValue(WATER)
                && !state.getValue(BREWED)
                ? createTickerHelper(type, BodyBlocks.VAT_TYPE.get(), MedicineVatBlockEntity::serverTick) : null;
    }

    @Override
    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
            Player player, InteractionHand hand, BlockHitResult hit) {
        // A click on any part is routed to the centre.
        BlockPos centre = Tub.center(state, pos);
        if (stack.is(Items.WATER_BUCKET)) {
            // A tub that already has water passes, so the bucket is not emptied.
            if (state.getValue(WATER)) return InteractionResult.PASS;
            if (level.isClientSide()) return InteractionResult.SUCCESS;
            // Swaps the water bucket for an empty bucket by way of ItemUtils.createFilledResult.
            player.setItemInHand(hand, ItemUtils.createFilledResult(stack, player, new ItemStack(Items.BUCKET)));
            // Water is set on every part of the tub, not just the one clicked.
            Tub.setAll(level, centre, s -> s.setValue(WATER, true));
            level.playSound(null, centre, SoundEvents.BUCKET_EMPTY, SoundSource.BLOCKS, 1, 1);
            return InteractionResult.SUCCESS;
        }
        // Items without a bath nature hand the click on to the empty-hand use, so the player can
        // still enter the bath while holding them.
        if (BodyNature.of(stack.getItem()).flatMap(BodyNature::bath).isEmpty())
            return InteractionResult.TRY_WITH_EMPTY_HAND;
        if (level.isClientSide()) return InteractionResult.SUCCESS;
        if (!(player instanceof ServerPlayer sp) || !(level.getBlockEntity(centre) instanceof MedicineVatBlockEntity vat))
            return InteractionResult.PASS;

        BodyRules.Bath r = Bodies.rules(sp).training().bath();
        // The first matching refusal wins, in this order: no water, already brewed, then full at
        // maxItems.
        String refusal = !state.getValue(WATER) ? "murimcraft.body.vat.no_water"
                : state.getValue(BREWED) ? "murimcraft.body.vat.brewed"
                : vat.items() >= r.maxItems() ? "murimcraft.body.vat.full" : null;
        if (refusal != null) {
            // The true flag shows the refusal on the action bar instead of in chat.
            sp.sendSystemMessage(Component.translatable(refusal), true);
            return InteractionResult.FAIL;
        }
        // The ingredient is added before the held stack loses one item.
        vat.add(stack, r.maxItems());
        stack.consume(1, player);
        level.playSound(null, centre, SoundEvents.GENERIC_SPLASH, SoundSource.BLOCKS, 0.5F, 1.2F);
        // The key depends on whether Baths finds the centre heated. Both keys show the item count
        // and the limit.
        sp.sendSystemMessage(Component.translatable(Baths.heated(sp.level(), centre)
                ? "murimcraft.body.vat.added" : "murimcraft.body.vat.cold",
                vat.items(), r.maxItems()), true);
        return InteractionResult.SUCCESS;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
            Player player, BlockHitResult hit) {
        if (level.isClientSide()) return InteractionResult.SUCCESS;
        // Enters the bath at the centre, and passes when Baths.enter refuses.
        return player instanceof ServerPlayer sp && Baths.enter(sp, Tub.center(state, pos))
                ? InteractionResult.SUCCESS : InteractionResult.PASS;
    }

    @Override
    public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random) {
        // Only brewed parts animate.
        if (!state.getValue(BREWED)) return;
        // About 1 tick in 4 adds smoke near the middle of the block.
        if (random.nextInt(4) == 0) {
            level.addParticle(ParticleTypes.WHITE_SMOKE,
                    pos.getX() + 0.25 + random.nextDouble() * 0.5, pos.getY() + 0.8,
                    pos.getZ() + 0.25 + random.nextDouble() * 0.5, 0, 0.03 + random.nextDouble() * 0.02, 0);
        }
        // About 1 tick in 8 adds a bubble pop.
        if (random.nextInt(8) == 0) {
            level.addParticle(ParticleTypes.BUBBLE_POP,
                    pos.getX() + 0.3 + random.nextDouble() * 0.4, pos.getY() + 0.8,
                    pos.getZ() + 0.3 + random.nextDouble() * 0.4, 0, 0.02, 0);
        }
        // The sound plays only from the centre, about 1 tick in 60, so a tub makes one sound
        // source rather than one per part.
        if (state.getValue(Tub.PART) == Tub.Part.CENTER && random.nextInt(60) == 0) {
            level.playLocalSound(pos, SoundEvents.BUBBLE_COLUMN_UPWARDS_AMBIENT, SoundSource.BLOCKS,
                    0.4F, 0.8F + random.nextFloat() * 0.2F, false);
        }
    }
}
