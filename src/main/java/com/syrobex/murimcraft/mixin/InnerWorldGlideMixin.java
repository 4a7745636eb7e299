/*
 * Makes canGlide return false for any living entity that InnerWorld.noFlight flags, before
 * vanilla's checks run; otherwise vanilla decides.
 */
package com.syrobex.murimcraft.mixin;

import com.syrobex.murimcraft.innerworld.InnerWorld;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** No elytra gliding where the Inner World forbids flight. */
@Mixin(LivingEntity.class)
public abstract class InnerWorldGlideMixin {

    @Inject(method = "canGlide", at = @At("HEAD"), cancellable = true)
    private void murimcraft$noGlideInside(CallbackInfoReturnable<Boolean> cir) {
        // The cast through Object turns the mixin's this into the target LivingEntity, so the
        // check sees the actual entity.
        if (InnerWorld.noFlight((LivingEntity) (Object) this)) {
            cir.setReturnValue(false);
        }
    }
}
