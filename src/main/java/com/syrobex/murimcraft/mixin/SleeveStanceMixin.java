/*
 * Hides held items for humanoid models that TangStance.sleeved reports, by cancelling the
 * held-item layer's submit before it queues anything for that entity.
 */
package com.syrobex.murimcraft.mixin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.syrobex.murimcraft.client.tang.TangStance;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.client.renderer.entity.state.ArmedEntityRenderState;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ItemInHandLayer.class)
public abstract class SleeveStanceMixin {
    @Inject(method = "submit", at = @At("HEAD"), cancellable = true)
    private void murimcraft$sleeves(
            PoseStack pose,
            SubmitNodeCollector collector,
            int light, ArmedEntityRenderState state,
            float yRot, float xRot, CallbackInfo ci) {
        // Only humanoid render states are checked; other armed states, and humanoids that are not
        // sleeved, fall through to the layer's normal rendering. Cancelling skips the whole layer
        // for that entity, not a single hand.
        if (state instanceof HumanoidRenderState h
                && TangStance.sleeved(h)) ci.cancel();
    }
}
