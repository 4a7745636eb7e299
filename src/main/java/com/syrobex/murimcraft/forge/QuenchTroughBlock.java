/*
 * Trough block whose state holds a facing, a liquid kind (FILL) and a dip count (USES), all driven
 * by right-clicks. useItemOn handles every held-item action: pouring a water bucket or oil in,
 * scooping a water bucket back out, and dipping a workpiece through Smithing. uses() and
 * withUses() are the only bridge between the two properties and a dip count. An empty trough
 * stores USES at MAX_USES, because the property cannot hold 0, and uses() reports it as 0.
 * Branches that report to the player call sayUses on the state they have just written, so the
 * overlay shows the stored count.
 */
package com.syrobex.murimcraft.forge;

import com.mojang.serialization.MapCodec;

import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Prediction;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/**
 * 淬火槽:盛水或淬火油,把锻件浸进去淬火,与 {@link Smithing#work} 共用锻造流程。
 *
 * <p>水桶注入 {@link #BUCKET_USES} 次(还回空桶),水够时空桶可舀回一桶水;
 * 一瓶油注入 {@link #BOTTLE_USES} 次(还回玻璃瓶);一槽至多 {@link #MAX_USES} 次。</p>
 */
public final class QuenchTroughBlock extends HorizontalDirectionalBlock {
    public static final MapCodec<QuenchTroughBlock> CODEC = simpleCodec(QuenchTroughBlock::new);

    /**
     * The serialized name is the lower-case constant, e.g. WATER → "water". The same string is the
     * block-state value, the suffix of the overlay translation key, and the liquid name passed to
     * Smithing.quench.
     */
    public enum Fill implements StringRepresentable {
        EMPTY, WATER, OIL;
        @Override
        public String getSerializedName() {
            return this.name().toLowerCase(Locale.ROOT);
        }
    }

    public static final EnumProperty<Fill> FILL = EnumProperty.create("fill", Fill.class);
    /** 一槽满载的浸次。 */
    public static final int MAX_USES = 6;
    /** 一桶可供的浸次 — 整 3 次,桶空还回。 */
    public static final int BUCKET_USES = 3;
    /** 一瓶油的浸次。 */
    public static final int BOTTLE_USES = 1;
    /**
     * The range is 1..MAX_USES, so 0 can never be stored; "no dips left" is expressed only by FILL
     * being EMPTY.
     */
    public static final IntegerProperty USES = IntegerProperty.create("uses", 1, MAX_USES);

    // 槽身外形:高 9/16,短边两侧各留 2/16 的缘。朝向决定长轴方向。
    private static final VoxelShape SHAPE_Z = Block.box(2, 0, 0, 14, 9, 16);
    /**
     * Same footprint as SHAPE_Z turned a quarter: the full 16 along X, inset 2 on each side along
     * Z.
     */
    private static final VoxelShape SHAPE_X = Block.box(0, 0, 2, 16, 9, 14);

    public QuenchTroughBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // The default state is empty with USES at MAX_USES, which is exactly what withUses writes
        // when it clears a trough, so an emptied trough equals a freshly placed one.
        this.registerDefaultState(this.stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(FILL, Fill.EMPTY)
                .setValue(USES, MAX_USES));
    }

    @Override
    public MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, FILL, USES);
    }

    @Override
    public @Nullable BlockState getStateForPlacement(BlockPlaceContext ctx) {
        // The opposite of the placer's horizontal direction, so the trough faces the player who
        // placed it.
        return this.defaultBlockState().setValue(FACING, ctx.getHorizontalDirection().getOpposite());
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // FACING is the way the trough faces the placer, so the long axis runs along FACING; a
        // Z-facing trough therefore takes the Z-named box, which spans the full 16 along Z.
        return state.getValue(FACING).getAxis() == Direction.Axis.Z ? SHAPE_Z : SHAPE_X;
    }

    /** 该槽此刻还能淬几次(空槽 0)。 */
    public static int uses(BlockState state) {
        return state.getValue(FILL) == Fill.EMPTY ? 0 : state.getValue(USES);
    }

    /** 按液体与次数写槽:≤0 即清空,超上限夹到满载。 */
    public static BlockState withUses(BlockState state, Fill fill, int uses) {
        // Amounts above the cap are clamped and the excess is lost. Example: 4 dips plus a 3-dip
        // bucket gives 7, which is stored as 6.
        int u = Math.min(MAX_USES, uses);
        // A count of 0 or less resets the liquid to EMPTY. Example: scooping 3 from 3 leaves 0,
        // which is written as FILL EMPTY with USES 6, matching the default state.
        return u <= 0
                ? state.setValue(FILL, Fill.EMPTY).setValue(USES, MAX_USES)
                : state.setValue(FILL, fill).setValue(USES, u);
    }

    /** 浸次播报,显示在 overlay 上。 */
    private static void sayUses(ServerPlayer sp, BlockState state) {
        // For a filled trough the key gains the liquid name, e.g.
        // "murimcraft.smithy.trough_uses.oil", with the current and maximum counts as arguments.
        int u = uses(state);
        sp.sendOverlayMessage(u == 0
                ? Component.translatable("murimcraft.smithy.trough_empty")
                : Component.translatable("murimcraft.smithy.trough_uses."
                        + state.getValue(FILL).getSerializedName(), u, MAX_USES));
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        // The client only acknowledges the click; the overlay message is sent from the server.
        if (level.isClientSide()) return InteractionResult.SUCCESS;
        if (player instanceof ServerPlayer sp) sayUses(sp, state);
        return InteractionResult.SUCCESS;
    }

    @Override
    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                          Player player, InteractionHand hand, BlockHitResult hit) {
        // An empty hand returns TRY_WITH_EMPTY_HAND so the click is handled by useWithoutItem,
        // which only reports the count.
        if (stack.isEmpty()) return InteractionResult.TRY_WITH_EMPTY_HAND;
        if (level.isClientSide()) return InteractionResult.SUCCESS;
        // The later branches need a ServerLevel to set blocks and play sounds, and a ServerPlayer
        // to send overlays.
        if (!(level instanceof ServerLevel sl) || !(player instanceof ServerPlayer sp)) {
            return InteractionResult.PASS;
        }
        Fill fill = state.getValue(FILL);
        int uses = uses(state);
        // Players with infinite materials keep their held item in every branch, but the trough
        // state still changes.
        boolean cheat = player.hasInfiniteMaterials();

        boolean water = stack.is(Items.WATER_BUCKET);
        boolean oil = stack.is(SmithyBlocks.QUENCH_OIL.get());
        // 注液:槽须为空或同种液体,不混灌
        if (water || oil) {
            // Pouring into a trough of the other liquid is refused, and the returned SUCCESS stops
            // the click there.
            if (fill != Fill.EMPTY && fill != (water ? Fill.WATER : Fill.OIL)) {
                sp.sendOverlayMessage(Component.translatable("murimcraft.smithy.trough_other"));
                return InteractionResult.SUCCESS;
            }
            // Only a completely full trough refuses. A trough at 5 still takes a bucket and is
            // clamped to 6 by withUses.
            if (uses >= MAX_USES) {
                sp.sendOverlayMessage(Component.translatable("murimcraft.smithy.trough_full"));
                return InteractionResult.SUCCESS;
            }
        }
        if (water) {
            BlockState filled = withUses(state, Fill.WATER, uses + BUCKET_USES);
            sl.setBlock(pos, filled, Block.UPDATE_ALL);
            // The hand's stack is replaced outright by one empty bucket rather than shrunk.
            if (!cheat) player.setItemInHand(hand, new ItemStack(Items.BUCKET));
            sl.playSound(null, pos, SoundEvents.BUCKET_EMPTY, SoundSource.BLOCKS, 0.8F, 1.0F);
            sayUses(sp, filled);
            return InteractionResult.SUCCESS;
        }
        // Scooping needs a water trough with at least a full bucket's worth. Example: 2 water
        // dips, or any oil, skips this branch, and the empty bucket continues to the dip check
        // below.
        if (stack.is(Items.BUCKET) && fill == Fill.WATER && uses >= BUCKET_USES) {
            sl.setBlock(pos, withUses(state, Fill.WATER, uses - BUCKET_USES), Block.UPDATE_ALL);
            if (!cheat) {
                stack.shrink(1);
                ItemStack bucket = new ItemStack(Items.WATER_BUCKET);
                // When the bucket was the last one in the stack, the water bucket takes its hand
                // slot. Otherwise it goes to the inventory, or is dropped when the inventory is
                // full.
                if (stack.isEmpty()) {
                    player.setItemInHand(hand, bucket);
                } else if (!player.getInventory().add(bucket)) {
                    player.drop(bucket, false, Prediction.PREDICTED);
                }
            }
            sl.playSound(null, pos, SoundEvents.BUCKET_FILL, SoundSource.BLOCKS, 0.8F, 1.0F);
            return InteractionResult.SUCCESS;
        }
        if (oil) {
            // One oil item adds BOTTLE_USES (1) dip. It must be checked after the water branches
            // because both pours share the refusal checks above.
            BlockState filled = withUses(state, Fill.OIL, uses + BOTTLE_USES);
            sl.setBlock(pos, filled, Block.UPDATE_ALL);
            if (!cheat) {
                stack.shrink(1);
                ItemStack bottle = new ItemStack(Items.GLASS_BOTTLE);
                // The empty bottle goes to the inventory, or is dropped at the player when the
                // inventory is full.
                if (!player.getInventory().add(bottle)) player.drop(bottle, false, Prediction.PREDICTED);
            }
            sl.playSound(null, pos, SoundEvents.HONEY_DRINK.value(), SoundSource.BLOCKS, 0.7F, 0.7F);
            sayUses(sp, filled);
            return InteractionResult.SUCCESS;
        }

        // 浸淬:共用锻造流程
        if (Smithing.work(stack) == null) return InteractionResult.TRY_WITH_EMPTY_HAND;
        // A workpiece dipped into an empty trough is refused without calling Smithing.quench.
        if (uses <= 0) {
            sp.sendOverlayMessage(Component.translatable("murimcraft.smithy.trough_empty"));
            return InteractionResult.SUCCESS;
        }
        // The "dips left" message is built before the outcome is known, as uses - 1, the count
        // that remains if the dip is consumed.
        ForgeSequence.Outcome out = Smithing.quench(sl, pos, sp, stack, fill.getSerializedName(),
                Component.translatable("murimcraft.smithy.trough_left", uses - 1));
        // NOT_NOW 时不消耗浸次
        if (out != ForgeSequence.Outcome.NOT_NOW) {
            // Consumes one dip. Example: the last dip (1 → 0) makes withUses empty the trough.
            sl.setBlock(pos, withUses(state, fill, uses - 1), Block.UPDATE_ALL);
        }
        return InteractionResult.SUCCESS;
    }
}
