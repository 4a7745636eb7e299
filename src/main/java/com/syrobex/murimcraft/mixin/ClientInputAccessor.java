/*
 * Mixin adds this setter to the client input; casting an input to it replaces its move vector.
 */
package com.syrobex.murimcraft.mixin;

import net.minecraft.client.player.ClientInput;
import net.minecraft.world.phys.Vec2;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Writes the client input's move vector. */
@Mixin(ClientInput.class)
public interface ClientInputAccessor {

	/**
	 * The string must match the field's name in ClientInput.
	 */
	@Accessor("moveVector")
	void murimcraft$setMoveVector(Vec2 vec);
}
