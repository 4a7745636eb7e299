package com.syrobex.murimcraft.mission;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;

import net.minecraft.resources.Identifier;

/**
 * A standing <em>hunt</em> order from a sect. Each hostile mob the player brings down ticks a
 * counter, and coming back to the sect master once the target is reached pays emeralds, taels and
 * merit.
 *
 * <p>One order per player at a time, held only for the player's own sect. Orders are sized by realm:
 * the higher the realm, the more kills are asked for.
 */
public record SectMission(Optional<Identifier> sect, int realm, int target, int kills) {

	/** No order. */
	public static final SectMission NONE = new SectMission(Optional.empty(), 0, 0, 0);

	/**
	 * Negative realms and targets are raised to zero, and kills are held within 0..target, so a
	 * decoded record with 25 kills and target 20 reads as 20 kills and is already done.
	 */
	public SectMission {
		realm = Math.max(0, realm);
		target = Math.max(0, target);
		// Math.clamp throws when min exceeds max; target has just been raised to at least zero, so
		// the range 0..target is never inverted.
		kills = Math.clamp(kills, 0, target);
	}

	/**
	 * Missing fields decode as zero and a missing sect as empty, which makes an empty map decode
	 * to a record equal to NONE.
	 */
	public static final MapCodec<SectMission> MAP_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
			Identifier.CODEC
					.optionalFieldOf("sect")
					.forGetter(SectMission::sect),
			Codec.INT.optionalFieldOf("realm", 0).forGetter(SectMission::realm),
			Codec.INT.optionalFieldOf("target", 0).forGetter(SectMission::target),
			Codec.INT.optionalFieldOf("kills", 0).forGetter(SectMission::kills)
	).apply(i, SectMission::new));
	public static final Codec<SectMission> CODEC = MAP_CODEC.codec();

	/** A fresh hunt order from {@code sect} for a player of {@code realm}. */
	public static SectMission hunt(Identifier sect, int realm) {
		// Only the kill target is clamped by realm here; the stored realm is the raw one, and the
		// payout rates clamp it again later.
		return new SectMission(Optional.of(sect), realm, SectMissionMath.target(realm), 0);
	}

	/** Whether this is an open order from the {@code current} sect. */
	public boolean activeFor(Optional<Identifier> current) {
		// A target of zero marks the NONE order, which is inactive for every sect, including an
		// empty current sect.
		return target > 0 && sect.isPresent() && sect.equals(current);
	}

	/** Whether the order can be reported on and paid. */
	public boolean done() {
		// The target check keeps NONE, with kills and target both zero, from counting as finished.
		return target > 0 && kills >= target;
	}

	/** Count one more kill. Call only on an {@link #activeFor active}, undone order. */
	public SectMission withKill() {
		// Past the target the constructor clamps kills back down, so an extra call changes nothing
		// rather than overshooting.
		return new SectMission(sect, realm, target, kills + 1);
	}
}
