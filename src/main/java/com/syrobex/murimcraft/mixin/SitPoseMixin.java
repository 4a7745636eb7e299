/*
 * Keeps a client-side player's forced pose in step with sitting: at the start of each pose update
 * it pins SITTING as the forced pose while the pose is SITTING, and clears a forced SITTING once
 * the pose is anything else.
 */
package com.syrobex.murimcraft.mixin;

import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Player.class)
public abstract class SitPoseMixin {
    @Inject(method = "updatePlayerPose", at = @At("HEAD"))
    private void murimcraft$keepSitting(CallbackInfo ci) {
        Player self = (Player) (Object) this;
        // Server-side players, riders and sleepers are left alone, so their forced pose is never
        // touched here.
        if (!self.level().isClientSide() || self.isPassenger() || self.isSleeping()) return;
        if (self.getPose() == Pose.SITTING) {
            if (self.getForcedPose() != Pose.SITTING) self.setForcedPose(Pose.SITTING);
        } else if (self.getForcedPose() == Pose.SITTING) self.setForcedPose(null);
    }
}
