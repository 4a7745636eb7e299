/*
 * Adds a sky-colour layer and a fog-colour layer to a client level's environment attributes, only
 * for the Inner World dimension; each layer passes the incoming colour to InnerWorldSkyClient and
 * uses what it returns.
 */
package com.syrobex.murimcraft.mixin;

import com.syrobex.murimcraft.client.innerworld.InnerWorldSkyClient;
import com.syrobex.murimcraft.innerworld.InnerWorld;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.attribute.EnvironmentAttributeSystem;
import net.minecraft.world.attribute.EnvironmentAttributes;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Gives the Inner World its own sky and fog colours on the client, layered over the ones the
 * level already has.
 */
@Mixin(ClientLevel.class)
public abstract class ClientLevelSkyMixin {

    /**
     * At RETURN the method has already added its own layers, so these two go onto the same builder
     * after them.
     */
    @Inject(method = "addEnvironmentAttributeLayers", at = @At("RETURN"))
    private void murimcraft$innerWorldSky(
            EnvironmentAttributeSystem.Builder builder, CallbackInfoReturnable<EnvironmentAttributeSystem.Builder> cir) {
        if (((ClientLevel) (Object) this).dimension() != InnerWorld.LEVEL) {
            return;
        }
        // The tick is ignored, so although the layer is time-based, its result depends only on the
        // colour it receives.
        builder.addTimeBasedLayer(EnvironmentAttributes.SKY_COLOR,
                (colour, tick) -> InnerWorldSkyClient.sky(colour));
        builder.addTimeBasedLayer(EnvironmentAttributes.FOG_COLOR,
                (colour, tick) -> InnerWorldSkyClient.fog(colour));
    }
}
