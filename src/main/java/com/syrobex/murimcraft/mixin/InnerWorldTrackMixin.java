package com.syrobex.murimcraft.mixin;

import com.syrobex.murimcraft.innerworld.InnerWorld;

import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Hide a player from a viewer whenever the Inner World says the viewer may not see them. */
@Mixin(ServerPlayer.class)
public abstract class InnerWorldTrackMixin {

    /**
     * Only narrows visibility: a false from the Inner World hides the player, otherwise vanilla's
     * answer stands.
     */
    @Inject(method = "broadcastToPlayer", at = @At("HEAD"), cancellable = true)
    private void murimcraft$innerWorldAlone(ServerPlayer viewer, CallbackInfoReturnable<Boolean> cir) {
        // Each pair of players is checked this way, with this player as the one being shown and
        // viewer as the watcher.
        if (!InnerWorld.mayShow((ServerPlayer) (Object) this, viewer)) {
            cir.setReturnValue(false);
        }
    }
}
