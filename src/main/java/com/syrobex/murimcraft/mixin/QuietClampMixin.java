package com.syrobex.murimcraft.mixin;

import com.syrobex.murimcraft.stats.HealthClamp;

import net.minecraft.client.player.LocalPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Health changes that {@link HealthClamp#quiet} deems a mere clamp are applied silently, without the
 * hurt effects of {@code hurtTo}.
 */
@Mixin(LocalPlayer.class)
public abstract class QuietClampMixin {

    @Inject(method = "hurtTo", at = @At("HEAD"), cancellable = true)
    private void murimcraft$quietClamp(float newHealth, CallbackInfo ci) {
        LocalPlayer self = (LocalPlayer) (Object) this;

        // The decision takes old health, max health and the new value; the hurt effects only play
        // when it returns false.
        if (HealthClamp.quiet(self.getHealth(), self.getMaxHealth(), newHealth)) {
            // Health is still applied, so cancelling hides only the effects.
            self.setHealth(newHealth);
            ci.cancel();
        }
    }
}
