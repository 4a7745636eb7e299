package com.syrobex.murimcraft.mixin;

import com.syrobex.murimcraft.stats.Stats;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.food.FoodData;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Keep the food level from dropping below a floor by holding exhaustion at the drain threshold. */
@Mixin(FoodData.class)
public abstract class FoodFloorMixin {

    @Shadow
    private int foodLevel;

    @Shadow
    private float saturationLevel;

    @Shadow
    private float exhaustionLevel;

    /**
     * Runs before vanilla's tick, so the exhaustion set here is what that tick reads.
     */
    @Inject(method = "tick", at = @At("HEAD"))
    private void murimcraft$foodFloor(ServerPlayer player, CallbackInfo ci) {
        // Only when this tick would take food: exhaustion past the threshold and no saturation left.
        if (exhaustionLevel <= 4.0F || saturationLevel > 0.0F) {
            return;
        }

        // A floor of zero or below turns this off; food above the floor drains normally.
        int floor = Stats.foodFloor(player);
        if (floor <= 0 || foodLevel > floor) {
            return;
        }

        // Setting exactly 4.0 makes the vanilla check, which needs more than 4.0, take no food
        // this tick; exhaustion still builds from 4.0.
        exhaustionLevel = 4.0F;
    }
}
