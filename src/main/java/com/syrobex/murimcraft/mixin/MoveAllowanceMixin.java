package com.syrobex.murimcraft.mixin;

import com.syrobex.murimcraft.stats.Stats;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

/**
 * Realm speed does not desync movement: the server's "moved too quickly" allowance is scaled for the
 * player instead of using vanilla's fixed value.
 */
@Mixin(ServerGamePacketListenerImpl.class)
public abstract class MoveAllowanceMixin {

    @Shadow public ServerPlayer player;

    /**
     * Swaps the constant 100 in the movement check for a per-player value; the vanilla value is
     * passed along as the base.
     */
    @ModifyConstant(method = "handlePlayerPositionChange", constant = @Constant(floatValue = 100))
    private float murimcraft$realmSpeedAllowance(float vanilla) {
        return Stats.moveAllowance(player, vanilla);
    }
}
