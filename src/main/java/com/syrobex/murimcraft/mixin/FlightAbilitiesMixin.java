package com.syrobex.murimcraft.mixin;

import net.minecraft.network.protocol.game.ServerboundPlayerAbilitiesPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * When the client asks to fly and the server does not let it, send the abilities back so the
 * client stops flying too.
 */
@Mixin(ServerGamePacketListenerImpl.class)
public abstract class FlightAbilitiesMixin {

    @Shadow
    public ServerPlayer player;

    /**
     * At TAIL the server has already applied or refused the request, so the player's flying flag
     * holds the final decision.
     */
    @Inject(method = "handlePlayerAbilities", at = @At("TAIL"))
    private void murimcraft$answerRefusedFlight(ServerboundPlayerAbilitiesPacket packet, CallbackInfo ci) {
        // Only a refused request to start flying is answered; a request to stop, or one the server
        // granted, sends nothing extra.
        if (packet.isFlying() && !player.getAbilities().flying) {
            // Resends the server's abilities, overwriting the flying state the client set on its
            // own.
            player.onUpdateAbilities();
        }
    }
}
