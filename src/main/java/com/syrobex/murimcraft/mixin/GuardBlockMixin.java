package com.syrobex.murimcraft.mixin;

import com.syrobex.murimcraft.combat.guard.GuardItems;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * A raised guard blocks as a shield does: while {@link GuardItems#guarding} holds, the guard item is the item the
 * entity blocks with, so its hits reach the shield-block event that {@code Guard} decides.
 */
@Mixin(LivingEntity.class)
public abstract class GuardBlockMixin {

	@Inject(method = "getItemBlockingWith", at = @At("HEAD"), cancellable = true)
	private void murimcraft$guardBlocks(CallbackInfoReturnable<ItemStack> cir) {
		LivingEntity self = (LivingEntity) (Object) this;
		// Outside a raised guard, vanilla decides what the entity blocks with.
		if (GuardItems.guarding(self)) {
			// The item in use stands in as the blocking item, so a guard item must be in use while
			// guarding holds.
			cir.setReturnValue(self.getUseItem());
		}
	}
}
