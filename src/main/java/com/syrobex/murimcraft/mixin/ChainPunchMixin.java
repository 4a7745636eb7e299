package com.syrobex.murimcraft.mixin;

import com.syrobex.murimcraft.combat.chain.AttackChains;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.SwingAnimation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * A player's swing is a punch of the attack chain: the swing the client sends takes its animation from
 * {@link AttackChains#punch}, which presses the chain for a swing at nothing and replays a swing already made this
 * tick (an attack's).
 */
@Mixin(ServerGamePacketListenerImpl.class)
public abstract class ChainPunchMixin {

	@Shadow public ServerPlayer player;

	/**
	 * Each swing packet from the client goes through punch, which either presses the chain or
	 * replays this tick's attack swing.
	 */
	@Redirect(method = "handleAnimate", at = @At(value = "INVOKE",
			target = "Lnet/minecraft/world/item/ItemStack;getAttackAnimation()Lnet/minecraft/world/item/component/SwingAnimation;"))
	private SwingAnimation murimcraft$punch(ItemStack stack) {
		return AttackChains.punch(player, stack);
	}
}
