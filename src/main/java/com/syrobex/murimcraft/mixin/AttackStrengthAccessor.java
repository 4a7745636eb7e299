/*
 * Mixin adds this setter to every living entity; cast one to this interface to overwrite the
 * field.
 */
package com.syrobex.murimcraft.mixin;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Writes a living entity's attack-strength ticker. */
@Mixin(LivingEntity.class)
public interface AttackStrengthAccessor {

	/**
	 * The string must match the field's name in LivingEntity.
	 */
	@Accessor("attackStrengthTicker")
	void murimcraft$setAttackStrengthTicker(int ticks);
}
