package com.syrobex.murimcraft.combat;

import net.minecraft.world.entity.LivingEntity;

/// A fraction of max health, spent and not refunded - the price a technique can charge
/// besides its other costs.
///
/// [FLOOR] is half a heart: paying a price never takes health below it.
public final class HealthPrice {

	/// Half a heart - the least health a price leaves behind.
	public static final float FLOOR = 1f;

	private HealthPrice() {}

	/// Health left after paying `fraction` of max as a price. Clamped to the pool and to
	/// FLOOR: this pays what is owed, it does not kill. A health already below the floor
	/// pays nothing. Pure arithmetic, so the rule is tested without an entity.
	public static float after(float health, float maxHealth, float fraction) {
		// A non-finite health is treated as empty, so the result stays finite.
		if (!Float.isFinite(health))
			health = 0f;
		// With no usable pool there is nothing to charge against; health is only kept
		// non-negative.
		if (!Float.isFinite(maxHealth) || maxHealth <= 0f)
			return Math.max(0f, health);
		health = Math.clamp(health, 0f, maxHealth);
		if (fraction <= 0f || !Float.isFinite(fraction))
			return health;
		// Health under the floor makes the floor equal health, so nothing above it remains to pay.
		float floor = Math.min(FLOOR, health);
		float paid = Math.max(0f, health - floor);
		// Never more than lies above the floor.
		float due = Math.min(paid, maxHealth * fraction);
		return health - due;
	}

	/// Pays it onto an entity, and returns what actually left. Zero means the floor stopped
	/// the payment (or the entity was missing or dead).
	public static float apply(LivingEntity entity, float fraction) {
		if (entity == null || !entity.isAlive())
			return 0f;
		float before = entity.getHealth();
		float next = after(before, entity.getMaxHealth(), fraction);
		// Only lowers health; a result equal to the current value writes nothing.
		if (next < before)
			entity.setHealth(next);
		// Measured from the live health after the write, so what is returned is what actually
		// left.
		return Math.max(0f, before - entity.getHealth());
	}
}
