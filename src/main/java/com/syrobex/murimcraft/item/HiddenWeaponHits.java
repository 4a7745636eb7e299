package com.syrobex.murimcraft.item;

import com.syrobex.murimcraft.alchemy.Coating;
import com.syrobex.murimcraft.alchemy.Poisons;
import com.syrobex.murimcraft.combat.PathSignature;
import com.syrobex.murimcraft.tang.TangThrow;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * What a hidden weapon does to whatever it struck: damage from the stack's stats, a Tang interrupt or
 * headshot check against living targets, and the coating's poison when the blow lands on a living target.
 */
public final class HiddenWeaponHits {

	private HiddenWeaponHits() {
	}

	public static void hit(ServerLevel level, Projectile projectile, @Nullable Entity owner, Entity target, ItemStack stack) {
		// With no impact point and aimed false, the target's position stands in and no headshot is
		// weighed.
		hit(level, projectile, owner, target, stack, target.position(), false);
	}

	/**
	 * The aimed overload: {@code at} is the point of impact, and {@code aimed} lets TangThrow weigh a headshot.
	 */
	public static void hit(ServerLevel level, Projectile projectile, @Nullable Entity owner, Entity target,
			ItemStack stack, Vec3 at, boolean aimed) {
		HiddenWeaponStats stats = stack.get(MurimItems.HIDDEN_WEAPON.get());
		// Stacks without hidden-weapon stats, or with zero damage, do nothing at all: no interrupt
		// check, no damage, no poison.
		if (stats == null || stats.damage() <= 0) {
			return;
		}
		// Read before the interrupt check so TangThrow sees whether the target was holding a
		// shield up when struck.
		boolean blocked = target instanceof LivingEntity living && living.isBlocking();
		// TangThrow decides whether the throw is interrupted; if so, nothing else happens
		if (target instanceof LivingEntity living && TangThrow.interrupt(level, living, stack, blocked)) {
			return;
		}
		// Only living targets can take the headshot bonus; anything else takes the stack's flat
		// damage.
		float damage = target instanceof LivingEntity living
				? TangThrow.headshot(aimed, living, at, stats.damage()) : stats.damage();
		boolean hurt = target.hurtServer(level, level.damageSources().thrown(projectile, owner), damage);
		Coating coating = stack.get(MurimItems.COATING.get());
		// Poison needs the blow to have landed and the target to survive it; a killing or refused
		// hit leaves the coating unused.
		if (hurt && coating != null && target instanceof LivingEntity living && living.isAlive()) {
			Poisons.afflict(living, coating, owner, PathSignature.coatingFactor(owner, stack));
		}
	}
}
