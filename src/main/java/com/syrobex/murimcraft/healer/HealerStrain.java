package com.syrobex.murimcraft.healer;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.syrobex.murimcraft.stats.HealthClamp;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

/**
 * Exhaustion-path detox strain: the health the purge stripped from
 * a player who could not give it. Lowered as an additive max-health
 * modifier that is removed once the strain runs out.
 */
public record HealerStrain(float penalty, long until) {

	/**
	 * Zero penalty means inactive regardless of the until tick.
	 */
	public static final HealerStrain NONE = new HealerStrain(0.0F, 0L);

	/** The strain penalty never drops the heart pool below this floor. */
	public static final float MIN_HEALTH = 2.0F;

	public static final Identifier MODIFIER =
			Identifier.fromNamespaceAndPath("murimcraft", "healer_strain");

	/**
	 * Absent fields read as zero, so an empty tag decodes to an inactive strain.
	 */
	public static final MapCodec<HealerStrain> MAP_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
			Codec.FLOAT.optionalFieldOf("penalty", 0.0F).forGetter(HealerStrain::penalty),
			Codec.LONG.optionalFieldOf("until", 0L).forGetter(HealerStrain::until)
	).apply(i, HealerStrain::new));

	public static final Codec<HealerStrain> CODEC = MAP_CODEC.codec();

	/**
	 * Both checks are needed: a positive penalty with a past end is finished.
	 */
	public boolean active(long now) {
		return penalty > 0.0F && until > now;
	}

	/**
	 * Apply (stack) a new exhaustion strain: the penalty is capped so the
	 * heart pool never drops below {@link #MIN_HEALTH}, and the finish
	 * time runs out the longer of the running strain and this one.
	 */
	public static HealerStrain apply(ServerPlayer player, HealerStrain current,
			float amount, int durationTicks, long now) {
		// A no-op strain returns the running one unchanged, never null.
		if (amount <= 0.0F || durationTicks <= 0) {
			return current == null ? NONE : current;
		}
		// An expired strain is not stacked on; its penalty is dropped and only the new amount
		// counts.
		boolean running = current != null && current.active(now);
		// Rewriting first puts the running penalty onto max health, so the room below is measured
		// after it.
		if (running) {
			// Reprice against the current max before stacking.
			write(player, current);
		}
		AttributeInstance max = player.getAttribute(Attributes.MAX_HEALTH);
		// Room is how far max health can drop before reaching MIN_HEALTH; with no attribute
		// nothing is granted.
		float room = max == null ? 0.0F
				: (float) max.getValue() - MIN_HEALTH;
		// Example: max 6 after the running penalty, amount 10 gives room 4, so only 4 is added.
		float granted = Math.min(amount, Math.max(0.0F, room));
		if (granted <= 0.0F) {
			return current == null ? NONE : current;
		}
		// Penalties add up while end times take the later of the two, not their sum.
		float total = (running ? current.penalty : 0.0F) + granted;
		long until = Math.max(running ? current.until : 0L, now + durationTicks);
		HealerStrain next = new HealerStrain(total, until);
		write(player, next);
		return next;
	}

	/**
	 * Heal out a finished strain; re-assert the live one so the
	 * modifier holds while the strain lasts.
	 */
	public static void tick(ServerPlayer player, HealerStrain current, long now) {
		// Nothing to do for a player who never had a strain.
		if (current == null || current.penalty <= 0.0F) {
			return;
		}
		// An expired strain removes the modifier and resets the stored strain to NONE.
		if (!current.active(now)) {
			clear(player);
			return;
		}
		AttributeInstance max = player.getAttribute(Attributes.MAX_HEALTH);
		// Transient modifiers are not saved, so after a relog the live strain is put back here.
		if (max != null && max.getModifier(MODIFIER) == null) {
			write(player, current);
		}
	}

	public static void clear(ServerPlayer player) {
		AttributeInstance max = player.getAttribute(Attributes.MAX_HEALTH);
		if (max != null) {
			max.removeModifier(MODIFIER);
		}
		player.setData(HealerAttachments.STRAIN, NONE);
	}

	/**
	 * Removing first keeps one modifier; adding under the same id twice would not replace it.
	 */
	private static void write(ServerPlayer player, HealerStrain strain) {
		AttributeInstance max = player.getAttribute(Attributes.MAX_HEALTH);
		if (max != null) {
			max.removeModifier(MODIFIER);
			max.addTransientModifier(new AttributeModifier(MODIFIER,
					-strain.penalty,
					AttributeModifier.Operation.ADD_VALUE));
			// Current health is clamped after max health drops so it cannot exceed the new
			// maximum.
			HealthClamp.clamp(player);
		}
		player.setData(HealerAttachments.STRAIN, strain);
	}
}
