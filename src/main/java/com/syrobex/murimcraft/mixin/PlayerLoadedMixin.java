/*
 * Hooks the server's handler for the client's player-loaded packet and, after vanilla has handled
 * it, passes this connection's player to HeartDemonTrial.clientLoaded.
 */
package com.syrobex.murimcraft.mixin;

import com.syrobex.murimcraft.cultivation.HeartDemonTrial;

import net.minecraft.network.protocol.game.ServerboundPlayerLoadedPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Tells the heart demon trial once the player's client reports that its world has loaded.
 */
@Mixin(ServerGamePacketListenerImpl.class)
public abstract class PlayerLoadedMixin {

    /**
     * The player bound to this connection, which is the one passed to the trial.
     */
    @Shadow public ServerPlayer player;

    /**
     * TAIL injects only before the handler's final return, so a path that returns earlier inside
     * the handler does not notify the trial.
     */
    @Inject(method = "handleAcceptPlayerLoad", at = @At("TAIL"))
    private void murimcraft$clientLoaded(ServerboundPlayerLoadedPacket packet, CallbackInfo ci) {
        HeartDemonTrial.clientLoaded(player);
    }
}
