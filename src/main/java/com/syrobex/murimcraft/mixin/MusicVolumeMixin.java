/*
 * Mutes the client's music by overriding the return value of Minecraft's music volume getter with
 * zero whenever RegionMusicClient reports a fade.
 */
package com.syrobex.murimcraft.mixin;

import com.syrobex.murimcraft.client.sound.RegionMusicClient;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Minecraft.class)
public abstract class MusicVolumeMixin {

    @Inject(method = "getMusicVolume", at = @At("RETURN"), cancellable = true)
    private void murimcraft$regionFade(CallbackInfoReturnable<Float> cir) {
        // Outside a fade, vanilla's volume passes through unchanged.
        if (RegionMusicClient.fading()) {
            cir.setReturnValue(0f);
        }
    }
}
