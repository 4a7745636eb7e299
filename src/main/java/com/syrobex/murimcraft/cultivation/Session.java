package com.syrobex.murimcraft.cultivation;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Per-entity state of the current sitting and everything that rides along with it:
 * the still-player detector, timed effects, kill and blood windows and a pending
 * breakthrough attempt.
 */
public final class Session {

	/**
	 * Sentinel for meditatingSince; meditating() compares against it, and no real game time can
	 * equal Long.MIN_VALUE.
	 */
	static final long NOT_SITTING = Long.MIN_VALUE;

	/** Game time the current sitting began — {@link #NOT_SITTING} when standing. */
	long meditatingSince = NOT_SITTING;

	/** Where the current sitting takes place. */
	Vec3 meditationPos = Vec3.ZERO;

	/** Start of the current budget window. */
	long budgetWindow = Long.MIN_VALUE / 2;

	/** Amount spent in the current budget window. */
	float budgetUsed;

	// --- the still-player detector ------------------------------------------

	float lastYaw;
	float lastPitch;
	Vec3 lastPos = Vec3.ZERO;

	/** Game time the view last moved. */
	long lookChanged = Long.MIN_VALUE / 2;

	/** Game time the position last moved. */
	long moved = Long.MIN_VALUE / 2;

	long intentUntil;

	long domainUntil;

	long flareUntil;

	long paralysedUntil;

	long immuneUntil;

	long crushingUntil;

	float feltPressure;

	long heartImpulseAt;

	boolean suppressing;

	boolean secluding;

	String epiphany;

	long epiphanyAt;

	long epiphanyEnd;

	long nearDeathAt;

	// --- crystallization ----------------------------------------------------

	/** Game times of recent kills. */
	final ArrayDeque<Long> killTicks = new ArrayDeque<>();

	/**
	 * Timestamps start at Long.MIN_VALUE / 2 rather than MIN_VALUE so "now - bloodWindow" stays in
	 * range for any non-negative now; with MIN_VALUE the subtraction would wrap.
	 */
	long bloodWindow = Long.MIN_VALUE / 2;
	float bloodSeconds;
	int bloodFed;

	int bottleneckSeconds;
	int bottleneckFed;

	final Map<UUID, Long> startedOn = new HashMap<>();
	long opposedAt = Long.MIN_VALUE / 2;

	final Map<UUID, Long> plundered = new HashMap<>();

	@Nullable UUID dualPartner;

	// --- breakthrough -------------------------------------------------------

	/** The breakthrough attempt in progress, if any. */
	Breakthrough.Attempt attempt;

	/** An outcome forced for the next attempt, or null to roll for real. */
	Boolean forced;

	public float feltPressure() {
		return feltPressure;
	}

	public Breakthrough.Attempt attempt() {
		return attempt;
	}

	/**
	 * Passing null clears a forced outcome so the next attempt rolls normally.
	 */
	public void force(Boolean outcome) {
		forced = outcome;
	}

	public static Session of(LivingEntity player) {
		return player.getData(MurimAttachments.SESSION);
	}

	public boolean meditating() {
		return meditatingSince != NOT_SITTING;
	}

	/** Move a running sitting's start earlier by the given number of ticks. */
	public void backdateSitting(long ticks) {
		if (meditating()) {
			// Only shifted while sitting, so the NOT_SITTING sentinel is never moved; subtracting
			// from it would wrap to a huge positive time.
			meditatingSince -= ticks;
		}
	}

	/** Whether this player is in seclusion while actually sitting. */
	public boolean secluding() {
		// The raw flag may outlive the sitting; this masks it so standing players never read as
		// secluding.
		return secluding && meditating();
	}

	/** Whether this player is suppressing while actually sitting. */
	public boolean suppressing() {
		return suppressing && meditating();
	}
}
