package com.syrobex.murimcraft.mixin;

import com.syrobex.murimcraft.tang.TangClan;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * A Tang name also finds its player. The search is additive: it runs only when the vanilla lookup
 * found no online player, so a real player name still resolves untouched.
 */
@Mixin(PlayerList.class)
public abstract class PlayerLookupMixin {

    @Inject(method = "getPlayerByName", at = @At("RETURN"), cancellable = true)
    private void murimcraft$tangName(String name, CallbackInfoReturnable<ServerPlayer> cir) {
        // A real player name always wins over a Tang name.
        if (cir.getReturnValue() != null) {
            return;
        }

        // Searches only players currently online.
        ServerPlayer found = TangClan.bySpokenName(((PlayerList) (Object) this).getPlayers(), name);

        if (found != null) {
            cir.setReturnValue(found);
        }
    }
}
