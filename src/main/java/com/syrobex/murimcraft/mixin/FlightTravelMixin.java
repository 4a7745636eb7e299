/*
 * Takes over LivingEntity travel whenever FlightMotion owns the entity, and implements SwingTicker
 * so other code can advance the private swing state by one tick. For an owned entity vanilla
 * travel is always cancelled, and FlightMotion.move runs only when alreadyMoved reports false.
 */
package com.syrobex.murimcraft.mixin;

import com.syrobex.murimcraft.qinggong.FlightMotion;
import com.syrobex.murimcraft.war.mass.SwingTicker;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Replace the travel step while qinggong owns the movement, and expose a swing tick. */
@Mixin(LivingEntity.class)
public abstract class FlightTravelMixin implements SwingTicker {

    @Shadow
    @Final
    private LivingEntity.SwingState swingState;

    @Override
    public void murimcraft$tickSwing() {
        swingState.tick();
    }

    /**
     * The input vector is not forwarded, so FlightMotion.move gets only the entity; entities it
     * does not own fall through to vanilla travel.
     */
    @Inject(method = "travel", at = @At("HEAD"), cancellable = true)
    private void murimcraft$qinggong(Vec3 input, CallbackInfo ci) {
        LivingEntity self = (LivingEntity) (Object) this;
        if (!FlightMotion.owns(self)) {
            return;
        }

        // Move at most once; vanilla travel is skipped either way.
        if (FlightMotion.alreadyMoved(self)) {
            ci.cancel();
            return;
        }

        FlightMotion.move(self);
        ci.cancel();
    }
}
