package com.syrobex.murimcraft.combat.motion;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.enchantment.ConditionalEffect;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentEffectComponents;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.item.enchantment.effects.AllOf;
import net.minecraft.world.item.enchantment.effects.ApplyEntityImpulse;
import net.minecraft.world.item.enchantment.effects.EnchantmentEntityEffect;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;
import org.jspecify.annotations.Nullable;

/**
 * Reads the vanilla Lunge enchantment's impulse effect for technique lunges,
 * with local fallbacks when the enchantment or its impulse is missing.
 */
public final class Lunge {

	/**
	 * Fallback impulse magnitude per level when the vanilla impulse is missing.
	 */
	public static final double PER_LEVEL = 0.458;

	/** The highest lunge level a realm maps to. */
	public static final int MAX_LEVEL = 3;

	/**
	 * Fallback impulse direction in the entity's look frame: straight ahead
	 * along +Z.
	 */
	public static final Vec3 DIRECTION = new Vec3(0, 0, 1);

	/**
	 * Fallback coordinate scale: X and Z survive, Y is dropped.
	 */
	public static final Vec3 COORDINATE_SCALE = new Vec3(1, 0, 1);

	private Lunge() {
	}

	/** The enchantment level this realm's motion reads as. */
	public static int level(int realm) {
		// Realm 0 reads as level 1, realm 1 as 2, realm 2 and above as 3.
		return Mth.clamp(realm + 1, 1, MAX_LEVEL);
	}

	/** The impulse among the Lunge enchantment's post-piercing effects, searched
	 *  through nested effect lists, or null. */
	public static @Nullable ApplyEntityImpulse vanilla(net.minecraft.core.RegistryAccess access) {
		Holder<Enchantment> lunge = access.lookup(Registries.ENCHANTMENT)
				.flatMap(r -> r.get(Enchantments.LUNGE))
				.orElse(null);
		if (lunge == null) {
			return null;
		}
		// The first impulse found wins; later effects are not read.
		for (ConditionalEffect<EnchantmentEntityEffect> c :
				lunge.value().getEffects(EnchantmentEffectComponents.POST_PIERCING_ATTACK)) {
			ApplyEntityImpulse found = find(c.effect());
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static @Nullable ApplyEntityImpulse find(EnchantmentEntityEffect effect) {
		if (effect instanceof ApplyEntityImpulse impulse) {
			return impulse;
		}
		// Only AllOf lists are searched into; other wrapping effects end the search.
		if (effect instanceof AllOf.EntityEffects all) {
			for (EnchantmentEntityEffect e : all.effects()) {
				ApplyEntityImpulse found = find(e);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * The impulse magnitude for {@code level}. Falls back to {@link #PER_LEVEL}
	 * per level when the vanilla impulse is missing.
	 */
	public static double magnitude(net.minecraft.core.RegistryAccess access, int level) {
		ApplyEntityImpulse v = vanilla(access);
		// Fallback at level 3 is 0.458 × 3 = 1.374.
		return v != null ? v.magnitude().calculate(level) : PER_LEVEL * level;
	}

	/**
	 * The magnitude at {@link #MAX_LEVEL}, the denominator of {@link #share}.
	 */
	public static double reference(net.minecraft.core.RegistryAccess access) {
		return magnitude(access, MAX_LEVEL);
	}

	/**
	 * A realm's magnitude as a share of {@link #reference}; 0 when the reference
	 * is not positive.
	 */
	public static double share(net.minecraft.core.RegistryAccess access, int realm) {
		double ref = reference(access);
		// Share is level over max level for the fallback: realm 0 gives 1/3.
		return ref <= 0 ? 0 : magnitude(access, level(realm)) / ref;
	}

	/**
	 * The impulse heading: the effect's direction rotated by the entity's look
	 * quaternion, then scaled per axis. Uses {@link #DIRECTION} and
	 * {@link #COORDINATE_SCALE} when the vanilla impulse is missing.
	 */
	public static Vec3 direction(LivingEntity e, net.minecraft.core.RegistryAccess access) {
		ApplyEntityImpulse v = vanilla(access);
		Vec3 dir = v != null ? v.direction() : DIRECTION;
		Vec3 scale = v != null ? v.coordinateScale() : COORDINATE_SCALE;
		// Rotated first, then scaled, so the fallback scale of Y = 0 flattens any pitch of the
		// look.
		Vector3d d = e.getLookQuaternion().transform(dir.x, dir.y, dir.z, new Vector3d())
				.mul(scale.x, scale.y, scale.z);
		return new Vec3(d.x, d.y, d.z);
	}

	/** Plays the lunge sound for the level, unless the entity is silent. */
	public static void sound(ServerLevel level, LivingEntity e, int lungeLevel) {
		if (e.isSilent()) {
			return;
		}
		List<Holder<SoundEvent>> sounds = List.of(
				SoundEvents.LUNGE_1, SoundEvents.LUNGE_2, SoundEvents.LUNGE_3);
		// Levels below 1 play the first sound and above 3 the last.
		Holder<SoundEvent> s = sounds.get(Mth.clamp(lungeLevel - 1, 0, sounds.size() - 1));
		// A null player plays the sound to everyone nearby, the entity included.
		level.playSound(null, e.getX(), e.getY(), e.getZ(), s, e.getSoundSource(), 1f, 1f);
	}
}
