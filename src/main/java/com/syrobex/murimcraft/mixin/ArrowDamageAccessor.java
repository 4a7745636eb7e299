/*
 * Mixin adds this interface to the arrow class, so casting an arrow to it exposes the field.
 */
package com.syrobex.murimcraft.mixin;

import net.minecraft.world.entity.projectile.arrow.AbstractArrow;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Reads an arrow's base damage. */
@Mixin(AbstractArrow.class)
public interface ArrowDamageAccessor {

	/**
	 * The string must match the field's name in AbstractArrow.
	 */
	@Accessor("baseDamage")
	double murimcraft$baseDamage();
}
