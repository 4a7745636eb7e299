/*
 * Liquid block bound to one PotionFluidType that, on the server, gives living entities inside it
 * that type's effect every twentieth entity tick. FluidProximityHandler reads getPotionType to
 * apply the same effect from a distance.
 */
package com.syrobex.murimcraft.alchemy;

import net.minecraft.core.BlockPos;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.InsideBlockEffectApplier;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FlowingFluid;
import net.minecraft.world.level.material.Fluid;

public class PotionFluidBlock extends LiquidBlock {

    private final PotionFluidType potionType;
    private final FlowingFluid ownFluid;

    public PotionFluidBlock(PotionFluidType potionType, FlowingFluid fluid, BlockBehaviour.Properties properties) {
        super(fluid, properties);
        this.potionType = potionType;
        this.ownFluid = fluid;
    }

    /**
     * True only when the incoming fluid is this block's own fluid by Fluid.isSame; that fluid is
     * kept in ownFluid for this comparison.
     */
    protected boolean canBeReplaced(BlockState state, Fluid fluid) {
        return fluid.isSame(ownFluid);
    }

    @Override
    protected void entityInside(BlockState state, Level level, BlockPos pos,
                                Entity entity, InsideBlockEffectApplier effectApplier, boolean isPrecise) {
        // The base behavior runs first on both sides; only the effect code below returns early on
        // the client.
        super.entityInside(state, level, pos, entity, effectApplier, isPrecise);
        if (level.isClientSide() || !(entity instanceof LivingEntity living)) {
            return;
        }
        // Only apply every 20 ticks
        if (entity.tickCount % 20 != 0) {
            return;
        }
        // Twice the proximity durations: 200 ticks for poisons and 100 otherwise, both longer than
        // the 20-tick interval. For poisons the amplifier is tier minus one, so a tier-4 poison
        // such as IMMORTAL_FALLING applies amplifier 3.
        int duration = potionType.isPoison() ? 200 : 100;
        int amplifier = potionType.isPoison()
                ? Math.max(0, potionType.getTier() - 1)
                : 0;
        living.addEffect(new MobEffectInstance(potionType.getEffect(), duration, amplifier));
    }

    public PotionFluidType getPotionType() {
        return potionType;
    }
}
