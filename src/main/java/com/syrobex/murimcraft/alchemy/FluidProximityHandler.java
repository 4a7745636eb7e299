/*
 * Every 40 ticks on the server, searches around each living entity for potion fluid blocks. It
 * gives the entity the effect of the first block found whose tier range reaches it. Tiers come
 * from PotionFluidType and ranges from MurimcraftConfig.
 */
package com.syrobex.murimcraft.alchemy;

import com.syrobex.murimcraft.config.MurimcraftConfig;

import net.minecraft.core.BlockPos;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

@EventBusSubscriber(modid = "murimcraft")
public final class FluidProximityHandler {

    private FluidProximityHandler() {}

    @SubscribeEvent
    public static void onEntityTick(EntityTickEvent.Post event) {
        Entity raw = event.getEntity();
        if (!(raw instanceof LivingEntity entity)) {
            return;
        }
        if (entity.level().isClientSide()) {
            return;
        }
        // Only check every 40 ticks
        if (entity.tickCount % 40 != 0) {
            return;
        }

        Level level = entity.level();
        BlockPos center = entity.blockPosition();
        // The search box uses the legendary range for every tier, so a tier-2 or tier-3 range set
        // above it is cut off at the box edge.
        int maxRange = MurimcraftConfig.FLUID_PROXIMITY_RANGE_LEGENDARY.get();

        // Only two blocks above and below are searched; with maxRange 5 the box is 11 by 5 by 11,
        // or 605 block reads per check.
        for (BlockPos pos : BlockPos.betweenClosed(
                center.offset(-maxRange, -2, -maxRange),
                center.offset(maxRange, 2, maxRange))) {

            BlockState state = level.getBlockState(pos);
            if (!(state.getBlock() instanceof PotionFluidBlock potionBlock)) {
                continue;
            }

            PotionFluidType type = potionBlock.getPotionType();
            int range = getProximityRange(type.getTier());
            if (range <= 0) {
                continue;
            }

            // A block offset by (3, 1, 2) gives distSqr 14 and a distance of about 3.74, so it
            // applies at range 4 but not at range 3.
            double dist = Math.sqrt(center.distSqr(pos));
            if (dist > range) {
                continue;
            }

            int duration = type.isPoison() ? 120 : 60;
            // Poisons scale with tier, so tier 4 gives amplifier 3, while other types stay at 0.
            // Both durations outlast the 40-tick interval, so an entity that stays in range gets
            // the effect again before it ends.
            int amplifier = type.isPoison() ? Math.max(0, type.getTier() - 1) : 0;
            entity.addEffect(new MobEffectInstance(type.getEffect(), duration, amplifier));
            // The first block in the box's iteration order, which is not necessarily the nearest
            // block or the highest tier.
            break; // only apply the first found
        }
    }

    private static int getProximityRange(int tier) {
        return switch (tier) {
            case 1 -> 0;  // tier 1 has no proximity
            case 2 -> MurimcraftConfig.FLUID_PROXIMITY_RANGE_TIER2.get();
            case 3 -> MurimcraftConfig.FLUID_PROXIMITY_RANGE_TIER3.get();
            // Tier 4, and any tier outside 1 to 3, uses the legendary range.
            default -> MurimcraftConfig.FLUID_PROXIMITY_RANGE_LEGENDARY.get();
        };
    }
}
