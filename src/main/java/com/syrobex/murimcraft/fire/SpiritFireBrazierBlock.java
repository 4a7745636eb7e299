/*
 * Implements the brazier block: LIT and ELEMENT live in the block state, while remaining burn time
 * lives in the block entity as an absolute game-time deadline. Using a beast core calls feed,
 * which extends the deadline, lights the block and schedules a tick; a herb on a lit brazier calls
 * attune to recolor it. With an empty hand, a fire-element player of high enough realm who is not
 * deviating spends qi to light it, and anyone else is told the time left. The scheduled tick
 * compares against the deadline and either reschedules or extinguishes, resetting ELEMENT. State
 * changes happen only on the server; animateTick only draws client effects from the state.
 */
package com.syrobex.murimcraft.fire;

import com.mojang.serialization.MapCodec;
import com.syrobex.murimcraft.alchemy.Herbs;
import com.syrobex.murimcraft.combat.CombatDamage;
import com.syrobex.murimcraft.cultivation.Circulation;
import com.syrobex.murimcraft.cultivation.Cultivation;
import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.data.ElementTable;
import com.syrobex.murimcraft.item.MurimItems;
import com.syrobex.murimcraft.world.BeastCoreItem;

import java.util.Locale;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ColorParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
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
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/**
 * 灵火炉 · 兽核续燃(按品质加时);燃着时手持草药按其五行为火染色;
 * 火属性且达境界者可空手以内气点炉,否则空手查看余下燃烧时间。
 */
public final class SpiritFireBrazierBlock extends BaseEntityBlock {

    public static final MapCodec<SpiritFireBrazierBlock> CODEC = simpleCodec(SpiritFireBrazierBlock::new);

    /**
     * The vanilla LIT property is reused so the LIT check in HeatSource.of applies to this block.
     */
    public static final BooleanProperty LIT = BlockStateProperties.LIT;
    /** 火的五行属性 · 草药染色或真气点炉写入,熄灭时复位。 */
    public static final EnumProperty<FireElement> ELEMENT = EnumProperty.create("element", FireElement.class);

    /** 一枚兽核的基础燃烧刻数(按品质倍增)。 */
    public static final int CORE_TICKS = 120 * 15;
    /** 排队上限(30 分钟)。 */
    public static final int MAX_TICKS = 36000;
    /** 以真气点炉所需的最低境界。 */
    public static final int QI_LIGHT_REALM = 5;
    /** 真气点炉一次的燃烧刻数。 */
    public static final int QI_LIGHT_TICKS = 40 * 60;
    /** 真气点炉耗费内气上限的比例。 */
    public static final float QI_LIGHT_SHARE = 0.03f;

    /** 碰撞/选取形状 · 四边各收 1 像素,高 12 像素。 */
    private static final VoxelShape SHAPE = Block.box(1, 0, 1, 15, 12, 15);

    public SpiritFireBrazierBlock(Properties props) {
        super(props);
        // A placed brazier starts cold and untinted.
        registerDefaultState(stateDefinition.any()
                .setValue(LIT, false).setValue(ELEMENT, FireElement.NONE));
    }

    @Override
    public MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(LIT, ELEMENT);
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new SpiritFireBrazierBlockEntity(pos, state);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return SHAPE;
    }

    /** 在快捷栏上方给玩家显示提示。 */
    private static void say(Player player, String key, Object... args) {
        player.sendOverlayMessage(Component.translatable(key, args));
    }

    @Override
    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                          Player player, InteractionHand hand, BlockHitResult hit) {
        // An empty hand falls through to useWithoutItem.
        if (stack.isEmpty()) return InteractionResult.TRY_WITH_EMPTY_HAND;
        boolean core = stack.is(MurimItems.BEAST_CORE.get());
        // A herb counts only on a lit brazier, so holding a herb at a cold one falls through to
        // the empty-hand path, which may qi-light it or report it cold.
        boolean herb = !core && state.getValue(LIT)
                && Herbs.of(level.registryAccess(), stack.getItem()).isPresent();
        if (!core && !herb) return InteractionResult.TRY_WITH_EMPTY_HAND;

        if (level instanceof ServerLevel sl) {
            if (core) {
                // Each quality step adds one more CORE_TICKS: quality 2 gives 1800 * 3 = 5400
                // ticks, and a negative quality is clamped to give 1800.
                feed(sl, pos, CORE_TICKS * (1 + Math.max(0, BeastCoreItem.quality(stack))), Optional.empty());
                say(player, "murimcraft.brazier.fed", burnSeconds(sl, pos));
            } else {
                // The lookup is repeated here; it is present because herb was true.
                ElementTable.Element e = Herbs.of(level.registryAccess(), stack.getItem()).get().element();
                attune(sl, pos, FireElement.of(Optional.of(e)));
                say(player, "murimcraft.brazier.attuned",
                        Component.translatable("element.murimcraft." + e.name().toLowerCase(Locale.ROOT)));
            }
            // One item is consumed unless the player has infinite materials.
            if (!player.hasInfiniteMaterials()) stack.shrink(1);
            return InteractionResult.SUCCESS;
        }
        // On the client the interaction reports success without touching state; the server side
        // does the work.
        return InteractionResult.SUCCESS;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        if (level instanceof ServerLevel sl && player instanceof ServerPlayer sp) {
            Cultivation c = MurimAttachments.get(sp);
            // True only when the player's resolved element is FIRE; an empty result counts as not
            // fire.
            boolean fire = CombatDamage.element(CombatDamage.elements(sl), sp)
                    .filter(e -> e == ElementTable.Element.FIRE).isPresent();
            // 火属性、达境界且未走火:耗内气点炉。
            if (c.realm() >= QI_LIGHT_REALM && fire && !c.deviating(sl.getGameTime())) {
                float cost = c.innerQi() * QI_LIGHT_SHARE;
                // If the circulation check returns false, no qi is spent and nothing is lit.
                if (!Circulation.require(sp, Circulation.Use.BRAZIER)) return InteractionResult.SUCCESS;
                // A zero or negative cost, as with innerQi 0, is refused just like too little qi.
                if (c.qi() < cost || cost <= 0f) {
                    say(sp, "murimcraft.brazier.qi_empty");
                } else {
                    // Qi is deducted before feeding, and the qi lighting forces the FIRE tint.
                    MurimAttachments.update(sp, x -> x.withQi(x.qi() - cost));
                    feed(sl, pos, QI_LIGHT_TICKS, Optional.of(FireElement.FIRE));
                    say(sp, "murimcraft.brazier.qi_lit", burnSeconds(sl, pos));
                    return InteractionResult.SUCCESS;
                }
            } else if (state.getValue(LIT)) {
                say(sp, "murimcraft.brazier.burning", burnSeconds(sl, pos));
            } else {
                say(sp, "murimcraft.brazier.cold");
            }
            return InteractionResult.SUCCESS;
        }
        return InteractionResult.SUCCESS;
    }

    /**
     * Integer division rounds down: 5399 ticks left shows as 269 seconds; with no brazier entity
     * it shows 0.
     */
    private static int burnSeconds(ServerLevel level, BlockPos pos) {
        return level.getBlockEntity(pos) instanceof SpiritFireBrazierBlockEntity be
                ? be.ticksLeft(level.getGameTime()) / 20 : 0;
    }

    /** 加排队(封顶 {@link #MAX_TICKS})+ 上 LIT + 定时下线。*/
    public static void feed(ServerLevel level, BlockPos pos, int ticks, Optional<FireElement> element) {
        BlockState state = level.getBlockState(pos);
        // Both the block and its entity must be present, or nothing changes.
        if (!(state.getBlock() instanceof SpiritFireBrazierBlock)
                || !(level.getBlockEntity(pos) instanceof SpiritFireBrazierBlockEntity be)) return;
        long now = level.getGameTime();
        // left is the time remaining after the cap, not the amount added.
        int left = be.extend(now, ticks, MAX_TICKS);
        BlockState next = state.setValue(LIT, true);
        if (element.isPresent()) next = next.setValue(ELEMENT, element.get());
        else if (!state.getValue(LIT)) next = next.setValue(ELEMENT, FireElement.NONE); // 冷炉点燃复位;燃着时沿用染色
        // Block states are shared instances, so the reference comparison skips the block update
        // when nothing changed.
        if (next != state) level.setBlock(pos, next, Block.UPDATE_ALL);
        // tick rechecks the deadline, so an early tick only reschedules; the floor of 1 keeps a
        // valid delay when nothing is left.
        level.scheduleTick(pos, state.getBlock(), Math.max(1, left));
        // The sound is chosen from the old state: one for refuelling a lit brazier, another for
        // lighting a cold one.
        level.playSound(null, pos, state.getValue(LIT) ? SoundEvents.FIRECHARGE_USE : SoundEvents.BLAZE_SHOOT,
                SoundSource.BLOCKS, 0.7f, 0.8f);
    }

    /** 为火染色 · 只在燃着且属性不同时改。*/
    public static void attune(ServerLevel level, BlockPos pos, FireElement element) {
        BlockState state = level.getBlockState(pos);
        // Nothing happens on a cold brazier or when the tint already matches.
        if (!state.getValue(LIT) || state.getValue(ELEMENT) == element) return;
        level.setBlock(pos, state.setValue(ELEMENT, element), Block.UPDATE_ALL);
        level.playSound(null, pos, SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.BLOCKS, 0.8f, 1.3f);
        // The color is given full alpha for the particle.
        level.sendParticles(ColorParticleOption.create(ParticleTypes.ENTITY_EFFECT,
                        0xFF000000 | element.color), pos.getX() + 0.5, pos.getY() + 1, pos.getZ() + 0.5,
                24, 0.3, 0.4, 0.3, 0.05);
    }

    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // Ticks that arrive after the brazier has gone cold are ignored.
        if (!state.getValue(LIT)) return;
        if (!(level.getBlockEntity(pos) instanceof SpiritFireBrazierBlockEntity be)) return;
        int left = be.ticksLeft(level.getGameTime());
        if (left > 0) { // 尚未燃尽(期间又续过),到期再查
            level.scheduleTick(pos, this, left);
            return;
        }
        // Going out clears the tint, so the next lighting starts from NONE unless an element is
        // given.
        level.setBlock(pos, state.setValue(LIT, false).setValue(ELEMENT, FireElement.NONE), Block.UPDATE_ALL);
        level.playSound(null, pos, SoundEvents.FIRE_EXTINGUISH, SoundSource.BLOCKS, 0.6f, 0.9f);
    }

    @Override
    public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource rng) {
        if (!state.getValue(LIT)) return;
        // The tint color is shared by the dust and the ring particles below.
        int color = state.getValue(ELEMENT).color;
        double cx = pos.getX() + 0.5, cy = pos.getY() + 0.8, cz = pos.getZ() + 0.5;
        // 内焰:属色细粒上涌
        for (int i = 0; i < 3; i++) {
            double ox = (rng.nextDouble() - 0.5) * 0.4;
            double oz = (rng.nextDouble() - 0.5) * 0.4;
            level.addParticle(new DustParticleOptions(color, 1.6f),
                    cx + ox, cy + rng.nextDouble() * 0.3, cz + oz, 0, 0.08, 0);
        }
        // WATER and METAL tints use the soul flame; every other tint uses the normal flame.
        level.addParticle(state.getValue(ELEMENT) == FireElement.WATER || state.getValue(ELEMENT) == FireElement.METAL
                        ? ParticleTypes.SOUL_FIRE_FLAME : ParticleTypes.FLAME,
                cx + (rng.nextDouble() - 0.5) * 0.3, cy + 0.1, cz + (rng.nextDouble() - 0.5) * 0.3, 0, 0.03, 0);
        // 双旋环:两粒相位相反的属色粒子绕炉旋转,每 40 刻一圈。
        double a = (level.getGameTime() % 40) / 40.0 * Math.PI * 2 + rng.nextDouble() * 0.3;
        // The two particles are half a turn apart, on a circle of radius 0.55 around the center.
        for (int k = 0; k < 2; k++) {
            double ang = a + k * Math.PI;
            level.addParticle(ColorParticleOption.create(ParticleTypes.ENTITY_EFFECT, 0xFF000000 | color),
                    cx + Math.cos(ang) * 0.55, cy + 0.2 + rng.nextDouble() * 0.6, cz + Math.sin(ang) * 0.55,
                    0, 0.04, 0);
        }
        // Roughly one call in ten plays the ambient fire sound.
        if (rng.nextInt(10) == 0) {
            level.playLocalSound(pos, SoundEvents.FIRE_AMBIENT, SoundSource.BLOCKS,
                    0.6f, 1.2f, false);
        }
    }
}
