/*
 * Overrides the local player's item-use movement multiplier. When the item in use passes
 * GuardItems.guards, the result comes from GuardItems.speed for that player and item; any other
 * item keeps vanilla's multiplier.
 */
package com.syrobex.murimcraft.mixin;

import com.syrobex.murimcraft.combat.guard.GuardItems;

import net.minecraft.client.player.LocalPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** While a guard item is in use, move at the guard's own speed multiplier. */
@Mixin(LocalPlayer.class)
public abstract class GuardSpeedMixin {

    /**
     * Because the target is LocalPlayer, this runs only for the client's own player.
     */
    @Inject(method = "itemUseSpeedMultiplier", at = @At("HEAD"), cancellable = true)
    private void murimcraft$guardSpeed(CallbackInfoReturnable<Float> cir) {
        LocalPlayer self = (LocalPlayer) (Object) this;
        if (GuardItems.guards(self.getUseItem())) {
            cir.setReturnValue(GuardItems.speed(self, self.getUseItem()));
        }
    }
}
