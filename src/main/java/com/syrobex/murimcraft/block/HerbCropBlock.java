/*
 * Crop block whose random tick pays Qi to meditating players nearby, runs the normal crop tick,
 * then may run one or two extra crop ticks when a meditator, a high Wood feng shui roll or a
 * verdant growth zone applies. Bone meal is turned off, and the seed item is set after
 * construction through seed(), which returns the block for chaining.
 */
package com.syrobex.murimcraft.block;

import com.mojang.serialization.MapCodec;
import com.syrobex.murimcraft.cultivation.QiData;
import com.syrobex.murimcraft.fengshui.FengShuiCalculator;
import com.syrobex.murimcraft.fengshui.FengShuiData;
import com.syrobex.murimcraft.formation.FormationManager;
import com.syrobex.murimcraft.registry.HPAttachments;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

public class HerbCropBlock extends CropBlock {
    public static final MapCodec<HerbCropBlock> CODEC = simpleCodec(HerbCropBlock::new);

    /**
     * A 1x1x1 box inflated by 5 covers 11x11x11 blocks around the crop.
     */
    private static final double CULTIVATION_RANGE = 5.0;
    /**
     * Given per random tick of this crop to each meditating player, not per game tick.
     */
    private static final int QI_BONUS_PER_TICK = 2;

    private Supplier<? extends Item> seedSupplier;

    public HerbCropBlock(BlockBehaviour.Properties props) {
        super(props);
    }

    public HerbCropBlock seed(Supplier<? extends Item> seed) {
        this.seedSupplier = seed;
        return this;
    }

    @Override
    public MapCodec<? extends CropBlock> codec() {
        return CODEC;
    }

    @Override
    protected ItemLike getBaseSeedId() {
        // Falls back to the block itself while seed() has not been called.
        return seedSupplier != null ? seedSupplier.get() : this;
    }

    @Override
    public boolean isValidBonemealTarget(LevelReader level, BlockPos pos, BlockState state) {
        return false;
    }

    @Override
    public boolean isBonemealSuccess(Level level, RandomSource random, BlockPos pos, BlockState state) {
        return false;
    }

    @Override
    public void performBonemeal(ServerLevel level, RandomSource random, BlockPos pos, BlockState state) {
        // No-op
    }

    @Override
    protected void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // Avoids reading blocks and entities in unloaded neighbouring chunks.
        if (!level.isAreaLoaded(pos, 1)) return;

        int age = this.getAge(state);
        // Fully grown crops grant no Qi and get no extra ticks.
        if (age >= this.getMaxAge()) return;

        // Check for meditating cultivators nearby
        boolean hasMeditator = false;
        AABB area = new AABB(pos).inflate(CULTIVATION_RANGE);
        List<Player> nearby = level.getEntitiesOfClass(Player.class, area);
        // Each meditator in the box gets the bonus; hasMeditator only records that at least one
        // exists.
        for (Player player : nearby) {
            QiData data = player.getData(HPAttachments.QI_DATA.get());
            if (data.isMeditating()) {
                hasMeditator = true;
                data.addInnerQi(QI_BONUS_PER_TICK);
            }
        }

        // Vanilla growth
        super.randomTick(state, level, pos, random);

        FengShuiData fengShuiData = FengShuiCalculator.getChunkFengShui(level, pos);
        float woodVal = fengShuiData.getWood();
        // Chance is (wood - 60) / 120, capped at 0.5: wood 90 gives 0.25, wood 120 or more gives
        // 0.5; at 60 or below no roll is made.
        boolean fengShuiBoost = woodVal > 60 && random.nextFloat() < Math.min(0.5f, (woodVal - 60) / 120.0f);
        boolean verdantBoost = FormationManager.isInVerdantGrowthZone(level, pos);

        if (hasMeditator || fengShuiBoost || verdantBoost) {
            // Re-reads the state since the first tick may have aged the crop, so no extra tick
            // runs once it is grown.
            if (this.getAge(level.getBlockState(pos)) < this.getMaxAge()) {
                super.randomTick(level.getBlockState(pos), level, pos, random);
                // A second extra tick needs the verdant zone plus another boost, so one random
                // tick runs the crop tick at most three times.
                if (verdantBoost && (hasMeditator || fengShuiBoost) && this.getAge(level.getBlockState(pos)) < this.getMaxAge()) {
                    super.randomTick(level.getBlockState(pos), level, pos, random);
                }
            }
        }
    }
}
