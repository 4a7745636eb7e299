/*
 * Hooks Player so other code can zero the private sleep counter through SleepCounter, and
 * overrides the flying speed. The override applies only when the player is flying, not riding,
 * under qinggong rules and in a free-flight mode; the value is FlightServer.flySpeed passed
 * through QinggongProfile.flyingAccel.
 */
package com.syrobex.murimcraft.mixin;

import com.syrobex.murimcraft.entity.cart.SleepCounter;
import com.syrobex.murimcraft.qinggong.FlightAttachments;
import com.syrobex.murimcraft.qinggong.FlightServer;
import com.syrobex.murimcraft.qinggong.QinggongProfile;

import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Qinggong flying speed for players, and a way to reset the sleep counter. */
@Mixin(Player.class)
public abstract class FlightSpeedMixin implements SleepCounter {

    @Shadow
    private int sleepCounter;

    @Override
    public void murimcraft$resetSleepCounter() {
        sleepCounter = 0;
    }

    /**
     * Injecting at HEAD with cancellable lets setReturnValue skip vanilla's getFlyingSpeed;
     * returning without setting a value leaves vanilla's result.
     */
    @Inject(method = "getFlyingSpeed", at = @At("HEAD"), cancellable = true)
    private void murimcraft$qinggongSpeed(CallbackInfoReturnable<Float> cir) {
        Player self = (Player) (Object) this;
        if (!self.getAbilities().flying || self.isPassenger() || !FlightServer.qinggongRules(self)) {
            return;
        }
        // Only free flight takes the qinggong speed; other modes keep vanilla's.
        if (!FlightAttachments.get(self).mode().freeFlight()) {
            return;
        }
        cir.setReturnValue(QinggongProfile.flyingAccel(FlightServer.flySpeed(self)));
    }
}
